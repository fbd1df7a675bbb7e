package com.cynovo.mina2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;

/**
 * Asks before playing a video. The coin count in the message is queried from the host rather than
 * passed as an argument.
 */
public class DialogFragmentConfirmacionVideo extends DialogFragment {

    Dialog dialog;

    // The activity that creates an instance of this dialog fragment must
    // implement this interface in order to receive event callbacks.
    public interface DialogFragmentConfirmacionVideoListener {
        void onVerVideoClick();
        int onCantidadMonedas();
    }

    // Use this instance of the interface to deliver action events
    DialogFragmentConfirmacionVideoListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View view = inflater.inflate(R.layout.dialogfragment_confirmacion_video, null);
        builder.setView(view);

        // Cancelar
        Button btnCancelar = (Button) view.findViewById(R.id.dialogfragment_confirmacion_video_btn_cancelar);
        Button btnUsar = (Button) view.findViewById(R.id.dialogfragment_confirmacion_video_btn_ver_video);

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap before the window is gone finds the dialog already dismissed.
                if (dialog == null) return;
                dialog.dismiss();
                dialog = null;
            }
        });

        btnUsar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog == null) return;
                // The host is told to start the video before this dialog is dismissed.
                mListener.onVerVideoClick();
                dialog.dismiss();
                dialog = null;
            }
        });

        TextView tvTexto = (TextView) view.findViewById(R.id.dialogfragment_confirmacion_video_texto);

        // This needs mListener, which onAttach sets before onCreateDialog runs. The host's count
        // picks the text: 3 gives the plural form, 1 the singular, and 0 or less the generic text
        // with no number.
        int monedas = mListener.onCantidadMonedas();

        if (monedas > 1) {
            tvTexto.setText(String.format(getString(R.string.texto_confirmacion_video_monedas), monedas));
        } else if (monedas == 1) {
            tvTexto.setText(String.format(getString(R.string.texto_confirmacion_video_moneda), monedas));
        } else {
            tvTexto.setText(getString(R.string.texto_confirmacion_video_monedas_indefinido));
        }

        // Analytics
        Utilities.trackAnalytics(getActivity(), R.string.TrackDialogFragmentConfirmacionVerVideo);

        // Stored so the handlers can dismiss it. The destroy and detach callbacks null it.
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialog = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dialog = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dialog = null;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast must succeed, since onCantidadMonedas is called while the dialog is being
        // built. A host without DialogFragmentConfirmacionVideoListener fails on attach.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DialogFragmentConfirmacionVideoListener so we can send events to the host
            mListener = (DialogFragmentConfirmacionVideoListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement DialogFragmentConfirmacionVideoListener");
        }
    }
}
