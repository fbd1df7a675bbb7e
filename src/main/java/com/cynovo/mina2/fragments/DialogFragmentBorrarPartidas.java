package com.cynovo.mina2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;

/**
 * Confirmation before deleting partidas. It takes no arguments, and the deletion itself is left to
 * the host through the listener.
 */
public class DialogFragmentBorrarPartidas extends DialogFragment {

    // The activity that creates an instance of this dialog fragment must
    // implement this interface in order to receive event callbacks.
    public interface DialogFragmentBorrarPartidasListener {
        void onBorrarPartidasConfirmacionClick();
    }

    // Use this instance of the interface to deliver action events
    DialogFragmentBorrarPartidasListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View view = inflater.inflate(R.layout.dialogfragment_borrar_partidas, null);
        builder.setView(view);

        // Inicializamos el botón Cancelar/Si
        Button btnCancelar = (Button) view.findViewById(R.id.dialogfragment_borrar_partidas_btn_cancelar);
        Button btnSi = (Button) view.findViewById(R.id.dialogfragment_borrar_partidas_btn_usar);

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; the host gets no callback in that case.
                getDialog().dismiss();
            }
        });

        btnSi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap before the window is gone finds the dialog already dismissed.
                if (!getDialog().isShowing()) return;
                // The host is notified before the dialog closes. getDialog() is used, so no dialog
                // reference is kept.
                mListener.onBorrarPartidasConfirmacionClick();
                getDialog().dismiss();
            }
        });

        // Analytics
        Utilities.trackAnalytics(getActivity(), R.string.TrackDialogFragmentBorrarPartidas);

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must implement DialogFragmentBorrarPartidasListener. A missing implementation
        // fails with ClassCastException when the fragment attaches.
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DialogFragmentBorrarPartidasListener so we can send events to the host
            mListener = (DialogFragmentBorrarPartidasListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement DialogFragmentBorrarPartidasListener");
        }
    }
}
