package com.cynovo.mina2.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;

/**
 * Welcome dialog with no arguments and no host callback. Both buttons close it, and one of them
 * also opens the help page.
 */
public class DialogFragmentBienvenido extends DialogFragment {

    Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View view = inflater.inflate(R.layout.dialogfragment_bienvenido, null);
        builder.setView(view);

        Button btnMasInfo = (Button) view.findViewById(R.id.dialogfragment_bienvenida_btn_mas_info);
        Button btnEmpezar = (Button) view.findViewById(R.id.dialogfragment_bienvenida_btn_empezar);

        btnMasInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap before the window is gone finds the dialog already dismissed.
                if (dialog == null) return;
                // The dialog is closed first. The help URL from url_ayuda then opens in whatever
                // activity handles ACTION_VIEW.
                dialog.dismiss();
                dialog = null;

                String url = getResources().getString(R.string.url_ayuda);
                // The URL is used exactly as stored in resources. If no installed app handles it,
                // startActivity throws ActivityNotFoundException.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });

        btnEmpezar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog == null) return;
                dialog.dismiss();
                dialog = null;
            }
        });

        // Analytics
        Utilities.trackAnalytics(getActivity(), R.string.TrackDialogFragmentBienvenido);

        // Kept in a field for the button handlers. Each teardown callback clears it.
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
