package com.cynovo.mina2.fragments;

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
 * Tells the player that help 2 saved a life on the last move. No arguments and no host
 * callback; its one button closes it.
 */
public class DialogFragmentAyuda2Accion extends DialogFragment {

    Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View view = inflater.inflate(R.layout.dialogfragment_partida_ayuda2_accion, null);
        builder.setView(view);

        Button btnAceptar = (Button) view.findViewById(R.id.dialogfragment_partida_ayuda2_accion_btn_aceptar);

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap before the window is gone finds the dialog already dismissed.
                if (dialog == null) return;
                dialog.dismiss();
                dialog = null;
            }
        });

        // Analytics
        Utilities.trackAnalytics(getActivity(), R.string.TrackDialogFragmentAyuda2Accion);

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
}
