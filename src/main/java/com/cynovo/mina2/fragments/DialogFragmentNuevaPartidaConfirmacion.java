/*
 * Asks the user to confirm starting a new game with another user, showing that user's profile
 * picture and name from the fragment arguments. onAttach binds the host activity as the listener,
 * and onCreateDialog builds the view and keeps the created dialog in a field. Each button reports
 * a yes or no answer to the host and then dismisses the dialog. The teardown callbacks clear that
 * field, so a tap arriving afterwards does nothing.
 */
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
import com.cynovo.mina2.controls.ProfilePictureView;

public class DialogFragmentNuevaPartidaConfirmacion extends DialogFragment  {

    OnDialogFragmentNuevaPartidaConfirmacionListener mListener;
    /**
     * Set when the dialog is built; cleared by a button tap and by the view, fragment and detach
     * teardown.
     */
    Dialog dialog;

    String _idUsuarioDestino;
    String _idUsuarioFacebook;
    String nombreUsuarioDestino;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Read from the arguments the caller supplied; a missing key leaves the field null.
        _idUsuarioDestino = getArguments().getString("idUsuarioDestino");
        _idUsuarioFacebook = getArguments().getString("idUsuarioFacebook");
        nombreUsuarioDestino = getArguments().getString("nombreUsuarioDestino");

        View view = inflater.inflate(R.layout.dialogfragment_nuevapartida_confirmacion, null);

        builder.setView(view);

        TextView pregunta = (TextView)view.findViewById(R.id.dialogfragment_nuevapartida_confirmacion_pregunta);

        ProfilePictureView foto = (ProfilePictureView)view.findViewById(R.id.dialogfragment_nuevapartida_confirmacion_foto);
        // The picture control takes the Facebook id, not the destination id read above.
        foto.setProfileId(_idUsuarioFacebook);

        // The question template takes the destination user's name as its only argument.
        pregunta.setText(String.format(getResources().getString(R.string.pregunta_iniciar_partida),nombreUsuarioDestino));

        Button btnNo = (Button)view.findViewById(R.id.dialogfragment_nuevapartida_confirmacion_btn_no);
        Button btnSi = (Button)view.findViewById(R.id.dialogfragment_nuevapartida_confirmacion_btn_si);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap before the window is gone finds the dialog already dismissed.
                if (dialog == null) return;
                // The choice reaches the host before dismissing.
                mListener.onConfirmarNuevaPartidaChat(false);
                dialog.dismiss();
                dialog = null;
            }
        });

        // Mirrors the No button with true, so the host gets at most one answer per shown dialog.
        btnSi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog == null) return;
                mListener.onConfirmarNuevaPartidaChat(true);
                dialog.dismiss();
                dialog = null;
            }
        });

        Utilities.trackAnalytics(getActivity(), R.string.TrackDialogFragmentConfirmarNuevaPartida);

        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference here and in onDestroy and onDetach keeps the fragment from
        // dismissing a dialog it no longer owns.
        this.dialog = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.dialog = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.dialog = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DialogFragmentListener so we can send events to the host
            mListener = (OnDialogFragmentNuevaPartidaConfirmacionListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement DialogFragmentNuevaPartidaConfirmacionListener");
        }
    }


    /**
     * The boolean is true for the Yes button and false for No.
     */
    public interface OnDialogFragmentNuevaPartidaConfirmacionListener {
        void onConfirmarNuevaPartidaChat(boolean confirmado);
    }
}
