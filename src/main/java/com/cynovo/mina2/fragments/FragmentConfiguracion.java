/*
 * Runs the settings screen: it inflates a form, copies the saved sound and notification
 * preferences into switches, and writes each switch change straight back to AppConfig. The chat
 * switch is instead kept in step with the server through two AsyncTasks that use a ChatService
 * built from the stored token. Password and name changes are checked locally and then handed to
 * the host activity through OnConfiguracionClickRequestedListener. The activity reports back
 * through cargarPerfil, respustaCambioNombreUsuario and respustaCambioPassword. The cerrando flag
 * and the cached chat state are shared between UI callbacks and the tasks, and onDestroyView sets
 * the flag, cancels the tasks and drops view references.
 */
package com.cynovo.mina2.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynovo.mina2.AppConfig;
import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;
import com.cynovo.mina2.controls.SlipButton;
import com.cynovo.mina2.entities.UsuarioPerfil;
import com.cynovo.mina2.services.ChatService;
import com.cynovo.mina2.services.TokenService;

public class FragmentConfiguracion extends Fragment {
    /**
     * Set in onAttach by casting the host activity. onCreateView and every button handler call
     * through it, and Android runs onAttach before onCreateView, so it is non-null there.
     */
    protected OnConfiguracionClickRequestedListener mListener = null;

    TextView tvErrorCambioPassword;
    TextView tvCambioPasswordOK;
    EditText etPasswordActual;
    EditText etPasswordNuevo;
    EditText etPasswordConfirmacion;
    EditText etNombreUsuario;

    TextView tvErrorCambioNombreUsuario;
    TextView tvCambioNombreUsuarioOK;

    /**
     * Last profile passed to cargarPerfil; null until the host supplies one.
     */
    UsuarioPerfil perfil = null;

    SlipButton chatHabilitado;
    /**
     * Chat state as last confirmed by the server. The get task sets it, and the set task flips it
     * only on success. The switch listener compares against it, so a toggle that already matches
     * it sends nothing.
     */
    boolean estadoChatHabilitado;
    ProgressBar pbChat;
    /**
     * True from onDestroyView onward; each task callback checks it before touching pbChat or
     * chatHabilitado.
     */
    boolean cerrando = false;

    String token;
    ChatService chatService;

    SetChatHabilitadoAsync accionSetChatHabilitado;
    GetChatHabilitadoAsync accionGetChatHabilitado;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configuracion, container, false);
        // The token is read once per view creation; each task captures the ChatService built from
        // it when the task is constructed.
        TokenService tokenService = new TokenService(this.getActivity());
        this.token = tokenService.getToken();
        chatService = new ChatService(token);
        final AppConfig config = new AppConfig(getActivity());
        // Uses mListener, so it depends on onAttach having run first.
        mListener.refreshActionBar(R.color.titulo_partidas_esperando, false, true, R.string.ajustes);

        this.chatHabilitado = (SlipButton) view.findViewById(R.id.fragment_configuracion_sw_chat);
        SlipButton sonido = (SlipButton) view.findViewById(R.id.fragment_configuracion_sw_sonido);
        SlipButton notificaciones = (SlipButton) view.findViewById(R.id.fragment_configuracion_sw_notificaciones);
        SlipButton notificacionesVibracion = (SlipButton) view.findViewById(R.id.fragment_configuracion_sw_notificaciones_vibracion);
        SlipButton notificacionesSonido = (SlipButton) view.findViewById(R.id.fragment_configuracion_sw_notificaciones_sonido);
        this.pbChat = (ProgressBar) view.findViewById(R.id.fragment_configuracion_pb_chat);

        final Button btnCambiarPassword = (Button) view.findViewById(R.id.fragment_configuracion_bt_cambiar_password);
        final Button btnCambiarPasswordConfirmacion = (Button) view.findViewById(R.id.fragment_configuracion_bt_cambiar_password_confirmacion);
        this.etPasswordActual = (EditText) view.findViewById(R.id.fragment_configuracion_et_password_actual);
        this.etPasswordNuevo = (EditText) view.findViewById(R.id.fragment_configuracion_et_password_nuevo);
        this.etPasswordConfirmacion = (EditText) view.findViewById(R.id.fragment_configuracion_et_password_confirmacion);
        this.tvErrorCambioPassword = (TextView) view.findViewById(R.id.fragment_configuracion_tv_cambiar_password_error);
        this.tvCambioPasswordOK = (TextView) view.findViewById(R.id.fragment_configuracion_tv_cambiar_password_ok);
        final LinearLayout llZonaPassword = (LinearLayout) view.findViewById(R.id.fragment_configuracion_ll_cambiar_password);

        final Button btnCambiarNombreUsuario = (Button) view.findViewById(R.id.fragment_configuracion_bt_cambiar_nombre);
        final Button btnCambiarNombreUsuarioConfirmacion = (Button) view.findViewById(R.id.fragment_configuracion_bt_cambiar_nombre_usuario_confirmacion);
        this.etNombreUsuario = (EditText) view.findViewById(R.id.fragment_configuracion_et_nombre_usuario);
        this.tvErrorCambioNombreUsuario = (TextView) view.findViewById(R.id.fragment_configuracion_tv_cambiar_nombre_usuario_error);
        this.tvCambioNombreUsuarioOK = (TextView) view.findViewById(R.id.fragment_configuracion_tv_cambiar_nombre_usuario_ok);
        final LinearLayout llZonaNombreUsuario = (LinearLayout) view.findViewById(R.id.fragment_configuracion_ll_cambiar_nombre);

        // Switches get their saved values before any listener is attached, so these initial values
        // are not written back to AppConfig.
        sonido.setCheck(config.getSonido());
        notificaciones.setCheck(config.getNotificaciones());
        notificacionesVibracion.setCheck(config.getVibracionNotificacion());
        notificacionesSonido.setCheck(config.getSonidoNotificacion());
        sonido.SetOnChangedListener(new SlipButton.OnChangedListener() {
            @Override
            public void OnChanged(boolean CheckState) {
                config.setSonido(CheckState);

            }
        });
        notificaciones.SetOnChangedListener(new SlipButton.OnChangedListener() {
            @Override
            public void OnChanged(boolean CheckState) {
                config.setNotificaciones(CheckState);
            }
        });
        notificacionesSonido.SetOnChangedListener(new SlipButton.OnChangedListener() {
            @Override
            public void OnChanged(boolean CheckState) {
                config.setSonidoNotificacion(CheckState);
            }
        });
        notificacionesVibracion.SetOnChangedListener(new SlipButton.OnChangedListener() {
            @Override
            public void OnChanged(boolean CheckState) {
                config.setVibracionNotificacion(CheckState);
            }
        });

        chatHabilitado.SetOnChangedListener(new SlipButton.OnChangedListener() {
            @Override
            public void OnChanged(boolean CheckState) {
                // Example: the cached state is false and the user turns the switch on, so
                // CheckState is true. The task runs with !true = false, which makes doInBackground
                // call DesbloquearChats.
                if (estadoChatHabilitado != CheckState) {
                    accionSetChatHabilitado = new SetChatHabilitadoAsync();
                    accionSetChatHabilitado.execute(!CheckState);
                }
            }
        });

        // Only login type 2 shows the password and name buttons; for any other type both stay
        // hidden, and their zones cannot be opened.
        if (tokenService.getTipoLogin() == 2) {
            btnCambiarPassword.setVisibility(View.VISIBLE);
            btnCambiarNombreUsuario.setVisibility(View.VISIBLE);
        } else {
            btnCambiarPassword.setVisibility(View.GONE);
            btnCambiarNombreUsuario.setVisibility(View.GONE);
        }

        btnCambiarPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the button for the input zone; nothing hides the zone again here.
                btnCambiarPassword.setVisibility(View.GONE);
                llZonaPassword.setVisibility(View.VISIBLE);
            }
        });

        btnCambiarPasswordConfirmacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passwordActual = etPasswordActual.getText().toString();
                String passwordNuevo = etPasswordNuevo.getText().toString();
                String passwordConfirmacion = etPasswordConfirmacion.getText().toString();
                boolean error = false;
                Resources res = getResources();
                // New and confirmation passwords are both checked before they are compared, so
                // both empty-field errors can show at once. The current password is not checked
                // and is sent as typed, even if empty.
                if (TextUtils.isEmpty(passwordNuevo)) {
                    etPasswordNuevo.setError(res.getText(R.string.password_nuevo_requerido));
                    error = true;
                }
                if (TextUtils.isEmpty(passwordConfirmacion)) {
                    etPasswordConfirmacion.setError(res.getText(R.string.password_confirmacion_requerido));
                    error = true;
                }
                if (!error) {
                    // Example: new "abc" with confirmation "abd" puts the mismatch error on the
                    // confirmation field, and no request goes to the listener.
                    if (!passwordConfirmacion.equals(passwordNuevo)) {
                        etPasswordConfirmacion.setError(res.getText(R.string.password_no_coinciden));
                    } else {
                        // Earlier OK and error messages are hidden before the request, so only the
                        // reply shown by respustaCambioPassword stays visible.
                        ocultarMensajesPassword();
                        mListener.cambiarPasswordClick(passwordActual, passwordNuevo);
                    }
                }
            }
        });

        btnCambiarNombreUsuario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile is requested from the host; the reply arrives through cargarPerfil,
                // which fills the name field.
                mListener.configuracionGetPerfilClick();
                btnCambiarNombreUsuario.setVisibility(View.GONE);
                llZonaNombreUsuario.setVisibility(View.VISIBLE);
            }
        });

        btnCambiarNombreUsuarioConfirmacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nombreUsuario = etNombreUsuario.getText().toString();
                Resources res = getResources();
                if (TextUtils.isEmpty(nombreUsuario)) {
                    etNombreUsuario.setError(res.getText(R.string.nombre_usuario_requerido));
                } else {
                    ocultarMensajesNombreUsuario();
                    mListener.cambiarNombreClick(nombreUsuario);
                }
            }
        });

        // Cleared for a view made again after onDestroyView, before the tasks that check it.
        cerrando = false;
        // The server state is fetched each time the view is created; the progress bar shows until
        // it returns.
        accionGetChatHabilitado = new GetChatHabilitadoAsync();
        accionGetChatHabilitado.execute();

        Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentConfiguracion);
        return view;
    }

    private void ocultarMensajesNombreUsuario() {
        tvCambioNombreUsuarioOK.setVisibility(View.GONE);
        tvErrorCambioNombreUsuario.setVisibility(View.GONE);
    }

    private void ocultarMensajesPassword() {
        tvCambioPasswordOK.setVisibility(View.GONE);
        tvErrorCambioPassword.setVisibility(View.GONE);
    }

    /**
     * A null profile still replaces the stored one but leaves the name field's text unchanged.
     */
    public void cargarPerfil(UsuarioPerfil perfilCargado) {
        perfil = perfilCargado;
        if (perfil != null) {
            etNombreUsuario.setText(perfil.getNombre());
        }
    }

    /**
     * Makes only one of the two messages visible and does not hide the other;
     * ocultarMensajesNombreUsuario does that before each request.
     */
    public void respustaCambioNombreUsuario(boolean cambiado) {
        if (cambiado) {
            tvCambioNombreUsuarioOK.setVisibility(View.VISIBLE);
        } else {
            tvErrorCambioNombreUsuario.setVisibility(View.VISIBLE);
            tvErrorCambioNombreUsuario.setText(getResources().getText(R.string.nombre_usuario_error_no_cambiado));
        }
    }

    /**
     * Codes 0 to 3 are handled; any other value changes nothing. Only code 0 clears the three
     * password fields, and code 2 reuses the "new password required" text.
     */
    public void respustaCambioPassword(int respuesta) {
        switch (respuesta) {
            case 0: //Password bien
                etPasswordActual.setText("");
                etPasswordConfirmacion.setText("");
                etPasswordNuevo.setText("");
                tvCambioPasswordOK.setVisibility(View.VISIBLE);
                break;
            case 1: //Failed
                tvErrorCambioPassword.setVisibility(View.VISIBLE);
                tvErrorCambioPassword.setText(getResources().getText(R.string.password_password_actual_incorrecto));
                break;
            case 2: //newpasswordFailed
                tvErrorCambioPassword.setVisibility(View.VISIBLE);
                tvErrorCambioPassword.setText(getResources().getText(R.string.password_nuevo_requerido));
                break;
            case 3: //NotChanged
                tvErrorCambioPassword.setVisibility(View.VISIBLE);
                tvErrorCambioPassword.setText(getResources().getText(R.string.password_error_no_cambiado));
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // The flag is set before the tasks are cancelled. cancel(true) interrupts a running
        // doInBackground, and AsyncTask then calls onCancelled instead of onPostExecute.
        cerrando = true;
        if (accionSetChatHabilitado != null)
            accionSetChatHabilitado.cancel(true);
        if (accionGetChatHabilitado != null)
            accionGetChatHabilitado.cancel(true);
        tvErrorCambioPassword = null;
        tvCambioPasswordOK = null;
        etPasswordActual = null;
        etPasswordNuevo = null;
        etPasswordConfirmacion = null;
        chatHabilitado = null;
        chatService = null;
        pbChat = null;

        // The superclass call comes last, after this fragment's references are cleared.
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        try {
            // A host that does not implement the interface fails here, with the activity named in
            // the message.
            mListener = (OnConfiguracionClickRequestedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implemenet FragmentConfiguracion.OnConfiguracionClickRequestedListener");
        }
    }

    /**
     * Interfaz para definir el comportamiento cuando se pulsa cualquier
     * botón/enlace de la actividad, indicando la acción correspondiente
     */
    public interface OnConfiguracionClickRequestedListener extends FragmentRequestedListener {
        /**
         * Called with the current and new passwords once the new one is non-empty and matches its
         * confirmation; the result comes back through respustaCambioPassword.
         */
        public void cambiarPasswordClick(String oldPassword, String newPassword);

        public void cambiarNombreClick(String nombre);

        /**
         * Asks the host for the profile; the host answers through cargarPerfil.
         */
        public void configuracionGetPerfilClick();
    }

    /**
     * Takes one Boolean parameter. True blocks chats and false unblocks them, and the result says
     * whether the server call succeeded.
     */
    public class SetChatHabilitadoAsync extends AsyncTask<Boolean, Integer, Boolean> {
        // Taken on the UI thread, since onDestroyView clears the field while the task may run.
        final ChatService servicio = chatService;

        @Override
        protected void onPreExecute() {
            if (!cerrando)
                pbChat.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            if (!cerrando) {
                Boolean bloquear = params[0];
                // A null parameter returns false, as closing does, so the cached state is not
                // flipped.
                if (bloquear != null) {
                    return bloquear ? servicio.BloquearChats() : servicio.DesbloquearChats();
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            if (!cerrando) {
                // Flips the cached state only when the server accepted the change.
                if (resultado != null && resultado) {
                    // Example: the cached state is false, the user enables chat and
                    // DesbloquearChats returns true, so the cached state becomes true and matches
                    // the switch.
                    estadoChatHabilitado = !estadoChatHabilitado;
                }
                // The progress bar is hidden whether or not the server accepted the change.
                pbChat.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads whether the user is blocked and inverts it, so the result means "chat enabled".
     */
    public class GetChatHabilitadoAsync extends AsyncTask<Void, Integer, Boolean> {
        final ChatService servicio = chatService;

        @Override
        protected void onPreExecute() {
            if (!cerrando)
                pbChat.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns null while closing, and onPostExecute then leaves the switch and the cached
            // state alone.
            if (!cerrando)
                return !servicio.GetUsuarioBloqueado();
            else
                return null;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            if (!cerrando) {
                // A null result skips the switch update but still hides the progress bar.
                if (resultado != null) {
                    chatHabilitado.setCheck(resultado);
                    chatHabilitado.invalidate();
                    // The switch is updated first and the cached state after it, so both match the
                    // server's answer.
                    estadoChatHabilitado = resultado;
                }
                pbChat.setVisibility(View.GONE);
            }
        }
    }
}
