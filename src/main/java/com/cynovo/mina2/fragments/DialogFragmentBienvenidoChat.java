package com.cynovo.mina2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;
import com.cynovo.mina2.services.ChatService;
import com.cynovo.mina2.services.TokenService;

/**
 * Offers to enable chat. Choosing Habilitar starts a background unlock and closes the dialog
 * without waiting for the result.
 */
public class DialogFragmentBienvenidoChat extends DialogFragment {

    // Variables globales
    Dialog dialog;
    ChatService chatService;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View view = inflater.inflate(R.layout.dialogfragment_bienvenido_chat, null);
        builder.setView(view);

        // Botones
        Button btnNo = (Button) view.findViewById(R.id.dialogfragment_bienvenida_chat_btn_no);
        Button btnHabilitar = (Button) view.findViewById(R.id.dialogfragment_bienvenida_chat_btn_habilitar);

        // Listeners
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap before the window is gone finds the dialog already dismissed.
                if (dialog == null) return;
                dialog.dismiss();
                dialog = null;
            }
        });

        btnHabilitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog == null) return;
                // Desbloqueamos el chat
                SetChatHabilitadoAsync accion = new SetChatHabilitadoAsync();
                // The task runs off the main thread and the dialog is dismissed right away. Its
                // Boolean result is never shown to the user.
                accion.execute();

                dialog.dismiss();
                dialog = null;
            }
        });

        // Analytics
        Utilities.trackAnalytics(getActivity(), R.string.TrackDialogFragmentBienvenidoChat);

        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialog = null;
        // chatService is cleared along with the dialog; a task already made keeps its own.
        chatService = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dialog = null;
        chatService = null;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        dialog = null;
        chatService = null;
    }

    @Override
    public void onAttach(Activity activity) {
        // Inicializamos el servicio de Token
        TokenService tokenService = new TokenService(activity);
        String userToken = tokenService.getToken();
        // The ChatService is built from the stored user token before super.onAttach. It lives
        // until one of the teardown callbacks nulls it.
        this.chatService = new ChatService(userToken);

        super.onAttach(activity);
    }

    /**
     * Inner class taking the enclosing fragment's chatService when it is made, on the UI thread, so
     * the dismissal that clears that field right after does not stop it.
     */
    public class SetChatHabilitadoAsync extends AsyncTask<Boolean, Integer, Boolean> {
        final ChatService servicio = chatService;

        @Override
        protected Boolean doInBackground(Boolean... booleans) {

            if (servicio != null) {
                return servicio.DesbloquearChats();
            } else {
                return false;
            }
        }
    }
}
