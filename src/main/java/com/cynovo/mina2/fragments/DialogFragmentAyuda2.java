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
 * Confirmation dialog for buying Ayuda2. It has the same contract as Ayuda1: the arguments
 * "idPartida", "saldo" and "precio" must be set by the creator.
 */
public class DialogFragmentAyuda2 extends DialogFragment {

    Dialog dialog;
    String idPartida;
    int saldo;
    int precio;

    DialogFragmentAyuda2Listener mListener;

    // The activity that creates an instance of this dialog fragment must
    // implement this interface in order to receive event callbacks.
    public interface DialogFragmentAyuda2Listener {
        void onComprarAyuda2Click(String idPartida, int precio);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Absent int arguments default to 0, so a missing "precio" makes any non-negative saldo
        // pass the balance check.
        idPartida = getArguments().getString("idPartida");
        saldo = getArguments().getInt("saldo");
        precio = getArguments().getInt("precio");

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View view = inflater.inflate(R.layout.dialogfragment_partida_ayuda2, null);

        builder.setView(view);

        // Cancelar
        Button btnCancelar = (Button) view.findViewById(R.id.dialogfragment_partida_ayuda2_btn_cancelar);
        Button btnUsar = (Button) view.findViewById(R.id.dialogfragment_partida_ayuda2_btn_usar);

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
                // If saldo is below precio, nothing happens and the dialog remains shown. An equal
                // balance, for example 3 and 3, is enough.
                if (saldo >= precio) {
                    // The callback goes to the host before dismissal, with the price taken from
                    // the arguments.
                    mListener.onComprarAyuda2Click(idPartida, precio);
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

        TextView tvSaldo = (TextView) view.findViewById(R.id.dialogfragment_partida_ayuda2_tv_saldo);
        TextView tvPrecio = (TextView) view.findViewById(R.id.dialogfragment_partida_ayuda2_tv_precio);

        tvSaldo.setText(Integer.toString(saldo));
        tvPrecio.setText(Integer.toString(precio));

        // Analytics
        Utilities.trackAnalytics(getActivity(), R.string.TrackDialogFragmentAyuda2);

        // Stored so the click handlers can dismiss it. It is nulled in onDestroyView, onDestroy
        // and onDetach.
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
        // The host activity must implement DialogFragmentAyuda2Listener. Otherwise attaching
        // throws ClassCastException with the activity named.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DialogFragmentAyuda2Listener so we can send events to the host
            mListener = (DialogFragmentAyuda2Listener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement DialogFragmentAyuda2Listener");
        }
    }
}
