package com.cynovo.mina2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;

/**
 * Asks to block or unblock chat with one user. The "bloquear" argument selects the title, icon and
 * question text, and both outcomes use the same callback.
 */
public class DialogFragmentBloquearChatEspecifico extends DialogFragment {

    DialogFragmentBloquearChatListener mListener;
    String _idUsuarioDestino;
    String nombreUsuarioDestino;
    boolean bloquear;

    public interface DialogFragmentBloquearChatListener {
        void onConfirmarToggleBloquearChat();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View view = inflater.inflate(R.layout.dialogfragment_bloquear_chat_especifico, null);
        builder.setView(view);

        _idUsuarioDestino = getArguments().getString("idUsuarioDestino");
        nombreUsuarioDestino = getArguments().getString("nombreUsuarioDestino");
        // A missing "bloquear" key reads as false, so the unblock wording and icon are shown.
        bloquear = getArguments().getBoolean("bloquear");

        // Inicializamos el botón Cancelar/Si
        Button btnCancelar = (Button) view.findViewById(R.id.dialogfragment_bloquear_chat_especifico_btn_cancelar);
        Button btnSi = (Button) view.findViewById(R.id.dialogfragment_bloquear_chat_especifico_btn_usar);

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses getDialog() instead of a stored field, so there is no reference to clear in
                // teardown.
                getDialog().dismiss();
            }
        });

        btnSi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap before the window is gone finds the dialog already dismissed.
                if (!getDialog().isShowing()) return;
                // The callback carries no arguments. The host must already know which user is
                // meant and whether this blocks or unblocks.
                mListener.onConfirmarToggleBloquearChat();
                getDialog().dismiss();
            }
        });

        // Textos
        TextView tvTitulo = (TextView) view.findViewById(R.id.dialogfragment_bloquear_chat_especifico_tv_titulo);
        TextView tvPregunta = (TextView) view.findViewById(R.id.dialogfragment_bloquear_chat_especifico_tv_pregunta);
        ImageView icono = (ImageView) view.findViewById(R.id.dialogfragment_bloquear_chat_especifico_icono);

        // Title, icon and question always change together. Both format strings take the user name
        // as their argument.
        if (bloquear) {
            tvTitulo.setText(R.string.bloquear);
            icono.setImageResource(R.drawable.ic_block);
            tvPregunta.setText(String.format(getResources().getString(R.string.pregunta_bloquear_chat), nombreUsuarioDestino));
        } else {
            tvTitulo.setText(R.string.desbloquear);
            icono.setImageResource(R.drawable.ic_unblock);
            tvPregunta.setText(String.format(getResources().getString(R.string.pregunta_desbloquear_chat), nombreUsuarioDestino));
        }


        // Analytics
        Utilities.trackAnalytics(getActivity(), R.string.TrackDialogFragmentBloquearChat);

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        // Attaching to an activity that does not implement DialogFragmentBloquearChatListener
        // throws ClassCastException immediately.
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DialogFragmentBloquearChatListener so we can send events to the host
            mListener = (DialogFragmentBloquearChatListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement DialogFragmentBloquearChatListener");
        }
    }
}
