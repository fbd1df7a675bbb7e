/*
 * Shows a weekly ranking notification as a dialog built from a NotificacionRankingSemanal passed
 * in the arguments under "notificacion". onAttach takes the host activity as the listener before
 * onCreateDialog fills the layout, so the host must implement the nested interface or attaching
 * fails. The created dialog is kept in a field that both buttons use to dismiss it and that every
 * teardown callback clears. When the dialog is dismissed, onDismiss tells the host the
 * notification was seen and then drops the listener, so that report goes out at most once per
 * attach.
 */
package com.cynovo.mina2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;
import com.cynovo.mina2.entities.NotificacionRankingSemanal;

public class DialogFragmentNotificacionRankingSemanal extends DialogFragment {

    /**
     * Host activity set in onAttach; onDismiss sets it to null after reporting the notification as
     * seen.
     */
    DialogFragmentNotificacionRankingSemanalListener mListener;

    /**
     * The dialog returned by onCreateDialog; it becomes null once a button dismisses it or the
     * view, fragment or attachment is torn down.
     */
    Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The arguments must hold this parcelable; without it the calls on notificacion below
        // throw.
        NotificacionRankingSemanal notificacion = getArguments().getParcelable("notificacion");
        View view = inflater.inflate(R.layout.dialogfragment_notificacion_ranking_semanal, null);
        builder.setView(view);

        TextView tvTextoPosicion = (TextView)view.findViewById(R.id.dialogfragment_notificacion_ranking_semanal_tv_texto_posicion);
        TextView tvTextoRecompensa = (TextView)view.findViewById(R.id.dialogfragment_notificacion_ranking_semanal_tv_texto_recompensa);
        TextView tvMonedas =  (TextView)view.findViewById(R.id.dialogfragment_notificacion_ranking_semanal_tv_monedas);

        LinearLayout llZonaRecompensa = (LinearLayout)view.findViewById(R.id.dialogfragment_notificacion_ranking_semanal_ll_zona_recompensa);
        
        ImageView ivMedalla = (ImageView)view.findViewById(R.id.dialogfragment_notificacion_ranking_semanal_iv_medalla);

        //Rellenamos el panel de recompensa (si es posible):
        if(notificacion.getMonedas() > 0){
            llZonaRecompensa.setVisibility(View.VISIBLE);
            llZonaRecompensa.setVisibility(View.VISIBLE);
            tvMonedas.setText(Integer.toString(notificacion.getMonedas()));

            // Only the top three get a medal, so position 5 hides it; a position of 0 or below
            // also enters this branch but matches no image.
            if(notificacion.getPosicionRanking() <= 3){
                ivMedalla.setVisibility(View.VISIBLE);
                if(notificacion.getPosicionRanking() == 1)
                    ivMedalla.setImageResource(R.drawable.ic_perfil_ranking1);
                else if(notificacion.getPosicionRanking() == 2)
                    ivMedalla.setImageResource(R.drawable.ic_perfil_ranking2);
                else if(notificacion.getPosicionRanking() == 3)
                    ivMedalla.setImageResource(R.drawable.ic_perfil_ranking3);
            } else {
                ivMedalla.setVisibility(View.GONE);
            }
        }
        else{
            tvTextoRecompensa.setVisibility(View.GONE);
            llZonaRecompensa.setVisibility(View.GONE);
        }

        //Rellenamos el mensaje de posicion en el ranking:
        String textoFinal = String.format(getActivity().getString(R.string.text_notificacion_ranking_semanal), notificacion.getPosicionRanking());
        tvTextoPosicion.setText(textoFinal);

        //Cerramos dialogo y abrimos vista de Ranking:
        Button btnCerrar = (Button)view.findViewById(R.id.dialogfragment_notificacion_ranking_semanal_btn_cerrar);
        // Closing only dismisses and does not call the ranking callback, though onDismiss still
        // reports the notification as seen.
        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog != null)
                    dialog.dismiss();

                dialog = null;
            }
        });

        Button btnAbrirRanking = (Button)view.findViewById(R.id.dialogfragment_notificacion_ranking_semanal_btn_ver_ranking);
        btnAbrirRanking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap before the window is gone finds the dialog already dismissed.
                if (dialog == null) return;
                // The host is asked to open the ranking while the dialog is still shown, and only
                // then is the dialog dismissed.
                mListener.onNotificacionRankingSemanalVerRankingClick();
                if(dialog != null)
                    dialog.dismiss();

                dialog = null;
            }
        });

        Utilities.trackAnalytics(getActivity(), R.string.TrackDialogFragmentNotificacionRankingSemanal);

        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {

        if(mListener != null)
            mListener.onNotificacionRankingSemanalNotificarVisto();

        mListener = null;
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        // Clearing the field here and in onDestroy and onDetach means a button tap arriving after
        // teardown finds no dialog to dismiss.
        super.onDestroyView();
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
        // Runs before onCreateDialog, so mListener is set by the time the buttons can be tapped.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DialogFragmentListener so we can send events to the host
            mListener = (DialogFragmentNotificacionRankingSemanalListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement DialogFragmentNotificacionRankingSemanalListener");
        }
    }

    /**
     * Implemented by the host activity: one call when the user asks to see the ranking, one when
     * the notification has been dismissed.
     */
    public interface DialogFragmentNotificacionRankingSemanalListener {
        void onNotificacionRankingSemanalVerRankingClick();
        void onNotificacionRankingSemanalNotificarVisto();
    }
}
