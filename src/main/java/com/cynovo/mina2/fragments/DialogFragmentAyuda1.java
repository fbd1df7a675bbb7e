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
 * Confirmation dialog for buying Ayuda1 in a partida. The creator must set the arguments
 * "idPartida", "saldo" and "precio" before it is shown.
 */
public class DialogFragmentAyuda1 extends DialogFragment {

    Dialog dialog;
    String idPartida;
    int saldo;
    int precio;

    DialogFragmentAyuda1Listener mListener;

    // The activity that creates an instance of this dialog fragment must
    // implement this interface in order to receive event callbacks.
    public interface DialogFragmentAyuda1Listener {
        void onComprarAyuda1Click(String idPartida, int precio);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // getArguments() must not be null. A missing int key reads as 0, so if both saldo and
        // precio are absent, 0 >= 0 lets the purchase through.
        idPartida = getArguments().getString("idPartida");
        saldo = getArguments().getInt("saldo");
        precio = getArguments().getInt("precio");

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View view = inflater.inflate(R.layout.dialogfragment_partida_ayuda1, null);
        builder.setView(view);

        // Cancelar
        Button btnCancelar = (Button) view.findViewById(R.id.dialogfragment_partida_ayuda1_btn_cancelar);
        Button btnUsar = (Button) view.findViewById(R.id.dialogfragment_partida_ayuda1_btn_usar);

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
                // The purchase fires only when the balance covers the price. For example, saldo 5
                // with precio 5 passes, but saldo 4 does not. Otherwise the click is ignored and
                // the dialog stays open.
                if (saldo >= precio) {
                    // The host is told about the purchase before the dialog closes. The price sent
                    // is the one read from the arguments.
                    mListener.onComprarAyuda1Click(idPartida, precio);
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

        TextView tvSaldo = (TextView) view.findViewById(R.id.dialogfragment_partida_ayuda1_tv_saldo);
        TextView tvPrecio = (TextView) view.findViewById(R.id.dialogfragment_partida_ayuda1_tv_precio);

        tvSaldo.setText(Integer.toString(saldo));
        tvPrecio.setText(Integer.toString(precio));

        // Analytics
        Utilities.trackAnalytics(getActivity(), R.string.TrackDialogFragmentAyuda1);

        // Kept in a field so the button handlers can dismiss it. Every teardown callback clears
        // it, so the fragment stops referencing the dialog.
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
        // super runs first, then the cast. A host that lacks the listener fails here at attach
        // time rather than on the first click.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DialogFragmentAyuda1Listener so we can send events to the host
            mListener = (DialogFragmentAyuda1Listener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement DialogFragmentAyuda1Listener");
        }
    }
}
