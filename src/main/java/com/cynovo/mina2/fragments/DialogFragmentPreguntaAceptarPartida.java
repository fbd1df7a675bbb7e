/*
 * Asks whether to accept a game another user proposed, identified by a game id in the arguments
 * and shown with that user's profile picture and name. onAttach binds the host activity as the
 * listener before onCreateDialog builds the view and stores the created dialog. Each button sends
 * the game id with the answer to the host, then dismisses the dialog and clears the field. The
 * teardown callbacks clear the field as well, so a tap after either finds nothing to act on.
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

public class DialogFragmentPreguntaAceptarPartida extends DialogFragment {

    DialogFragmentPreguntaAceptarPartidaListener mListener;
    Dialog dialog;

    /**
     * Game id from the arguments, handed back unchanged with the answer so the host knows which
     * game it concerns.
     */
    String _idPartida;
    String _idUsuarioFacebook;
    String nombreUsuarioDestino;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        _idPartida = getArguments().getString("idPartida");
        _idUsuarioFacebook = getArguments().getString("idUsuarioFacebook");
        nombreUsuarioDestino = getArguments().getString("nombreUsuarioDestino");

        View view = inflater.inflate(R.layout.dialogfragment_pregunta_aceptar_partida, null);

        builder.setView(view);

        TextView pregunta = (TextView)view.findViewById(R.id.dialogfragment_pregunta_aceptar_partida_pregunta);

        ProfilePictureView foto = (ProfilePictureView)view.findViewById(R.id.dialogfragment_pregunta_aceptar_partida_foto);
        // The profile picture is looked up by the Facebook id from the arguments.
        foto.setProfileId(_idUsuarioFacebook);

        // The name is substituted into the question template as its only argument.
        pregunta.setText(String.format(getResources().getString(R.string.pregunta_aceptar_partida),nombreUsuarioDestino));

        Button btnNo = (Button)view.findViewById(R.id.dialogfragment_pregunta_aceptar_partida_btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap before the window is gone finds the dialog already dismissed.
                if (dialog == null) return;
                // The host gets the game id and the answer before dismissing.
                mListener.onAceptarPartida(_idPartida, false);
                dialog.dismiss();
                dialog = null;
            }
        });

        Button btnSi = (Button)view.findViewById(R.id.dialogfragment_pregunta_aceptar_partida_btn_si);
        // Same as No but with acceptance true.
        btnSi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog == null) return;
                mListener.onAceptarPartida(_idPartida, true);
                dialog.dismiss();
                dialog = null;
            }
        });

        Utilities.trackAnalytics(getActivity(), R.string.TrackDialogFragmentPreguntaAceptarPartida);

        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Also cleared in onDestroy and onDetach, so whichever teardown step runs first leaves the
        // buttons with nothing to dismiss.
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
            mListener = (DialogFragmentPreguntaAceptarPartidaListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnDialogFragmentPreguntaAceptarPartidaListener");
        }
    }

    /**
     * One call per answered dialog, carrying the game id and whether it was accepted.
     */
    public interface DialogFragmentPreguntaAceptarPartidaListener {
        void onAceptarPartida(String idPartida, boolean aceptar);
    }
}
