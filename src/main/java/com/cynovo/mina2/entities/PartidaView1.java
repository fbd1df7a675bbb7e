/*
 * Holds one row of a player's list of matches, seen from the viewing user's side: the opponent's
 * id, name and Facebook id, both scores, turn, acceptance and finish flags. A row is filled in one
 * of three ways: from a server JSON object with short keys, rebuilt from a full Partida for a
 * given viewer, or copied from another row. getEstado folds the flags into one EstadoPartida value
 * for display. Fields are package-visible and have no checks, so any caller in the package can
 * change them directly.
 */
package com.cynovo.mina2.entities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PartidaView1 {

    String IdPartida;
    String IdUsuario;
    String IdFacebook;
    String Nombre;
    int EstadoConexion;
    boolean EsMiTurno;
    Date FechaUltimoMovimiento;
    int MiPuntuacion;
    int SuPuntuacion;
    boolean Aceptada;
    boolean MostrarAceptar;
    boolean Finalizada;
    int Mensajes;
    int IdTorneo;

    public PartidaView1(){
        super();
    }

    /**
     * Reads the short JSON keys. ID, IU, IF, MT, MP, SP, A, MA, F and NO are required, and
     * getString, getBoolean or getInt throws JSONException if one is missing. FUM, ME, IT and EC
     * are optional. A null item leaves every field at its Java default (null, 0 or false).
     */
    public PartidaView1(JSONObject item) throws JSONException, ParseException {

        if (item != null) {
            String strDateJs1;

            setIdPartida(item.getString("ID"));
            setIdUsuario(item.getString("IU"));
            setIdFacebook(item.getString("IF"));
            setEsMiTurno(item.getBoolean("MT"));

            // FUM may be absent. The empty string and the text "null" both mean there is no last
            // move, so the date stays null.
            strDateJs1 = item.optString("FUM", "");
            if (strDateJs1.equals("") || strDateJs1.equals("null") || strDateJs1.equals(null)){
                setFechaUltimoMovimiento(null);
            } else {
                // La fecha llega en UTC
                SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
                // parse(String) reads from the start of the text and ignores anything after the
                // minutes, such as seconds. Text that does not match the pattern throws
                // ParseException, which aborts the whole constructor.
                setFechaUltimoMovimiento(dateFormat1.parse(strDateJs1));
            }

            setMiPuntuacion(item.getInt("MP"));
            setSuPuntuacion(item.getInt("SP"));
            setAceptada(item.getBoolean("A"));
            setMostrarAceptar(item.getBoolean("MA"));
            setFinalizada(item.getBoolean("F"));
            setNombre(item.getString("NO"));
            // A missing ME, IT or EC becomes 0. An IT of 0 makes EsTorneo false.
            setMensajes(item.optInt("ME", 0));
            setIdTorneo(item.optInt("IT", 0));
            setEstadoConexion(item.optInt("EC", 0));
        }
    }

    public void setIdPartida(String value){
        this.IdPartida = value;
    }
    public String getIdPartida(){
        return IdPartida;
    }

    public void setIdUsuario(String value){
        this.IdUsuario = value;
    }
    public String getIdUsuario(){
        return IdUsuario;
    }

    public void setIdFacebook(String value){
        this.IdFacebook = value;
    }
    public String getIdFacebook(){
        return IdFacebook;
    }

    public void setNombre(String value){
        this.Nombre = value;
    }
    public String getNombre(){
        return Nombre;
    }

    public void setEsMiTurno(boolean value){
        this.EsMiTurno = value;
    }
    public boolean getEsMiTurno(){
        return EsMiTurno;
    }

    public void setMiPuntuacion(int value){
        this.MiPuntuacion = value;
    }
    public int getMiPuntuacion(){
        return MiPuntuacion;
    }

    public void setSuPuntuacion(int value){
        this.SuPuntuacion = value;
    }
    public int getSuPuntuacion(){
        return SuPuntuacion;
    }

    public void setAceptada(boolean value){
        this.Aceptada = value;
    }
    public boolean getAceptada(){
        return Aceptada;
    }

    public void setMostrarAceptar(boolean value){
        this.MostrarAceptar = value;
    }
    public boolean getMostrarAceptar(){
        return MostrarAceptar;
    }

    public void setFinalizada(boolean value) { this.Finalizada = value; }
    public boolean getFinalizada(){
        return Finalizada;
    }

    public void setFechaUltimoMovimiento(Date value){
        this.FechaUltimoMovimiento = value;
    }
    public Date getFechaUltimoMovimiento(){
        return FechaUltimoMovimiento;
    }

    public void setIdTorneo(int value){ this.IdTorneo = value; }
    public int getIdTorneo(){
        return IdTorneo;
    }

    public void setEstadoConexion(int value){ this.EstadoConexion = value; }
    public int getEstadoConexion(){
        return EstadoConexion;
    }

    public void setMensajes(int value){ this.Mensajes = value; }
    public int getMensajes(){
        return Mensajes;
    }

    /**
     * True only for a positive tournament id. Both 0, which is the default when IT is absent, and
     * negative ids count as no tournament.
     */
    public boolean EsTorneo(){
        return (getIdTorneo() > 0);
    }

    /**
     * Rebuilds this view for the viewer idUsuario from a full Partida. IdUsuario becomes the
     * opponent's id; Mensajes and IdTorneo are left as they were, and MostrarAceptar is always cleared.
     */
    public void actualizarFromPartida(Partida aPartida, String idUsuario){
        boolean esMiTurno;

        setIdPartida(aPartida.getIdPartida());
        // It is the viewer's turn only when the viewer's slot matches Turno. For example, a viewer
        // equal to IdUsuario1 with Turno 2 gives false, while the same viewer with Turno 1 gives
        // true. Any other Turno value gives false for both slots.
        esMiTurno = ((aPartida.getIdUsuario1().equals(idUsuario)) && (aPartida.Turno == 1)) ||
                      ((aPartida.getIdUsuario2().equals(idUsuario)) && (aPartida.Turno == 2));
        setEsMiTurno(esMiTurno);
        setFechaUltimoMovimiento(aPartida.getFechaUltimoMovimiento());
        setFinalizada(aPartida.getFinalizada());
        setAceptada(aPartida.getAceptada());
        setMostrarAceptar(false);
        // Any idUsuario other than user 1 is treated as user 2. The opponent's id, name and
        // Facebook id are stored, and the scores are the Minas counts.
        if (idUsuario.equals(aPartida.getIdUsuario1())){
            setIdUsuario(aPartida.getIdUsuario2());
            setIdFacebook(aPartida.getUsuario2_IdFacebook());
            setMiPuntuacion(aPartida.getUsuario1_Minas());
            setSuPuntuacion(aPartida.getUsuario2_Minas());
            setNombre(aPartida.getUsuario2_Nombre());
        } else {
            setIdUsuario(aPartida.getIdUsuario1());
            setIdFacebook(aPartida.getUsuario1_IdFacebook());
            setMiPuntuacion(aPartida.getUsuario2_Minas());
            setSuPuntuacion(aPartida.getUsuario1_Minas());
            setNombre(aPartida.getUsuario1_Nombre());
        }
        // The connection state comes from the Partida as a whole, not from the opponent's slot.
        setEstadoConexion(aPartida.getEstadoConexion());
    }

    /**
     * Copies every field of the other row except IdTorneo, which keeps this object's current
     * value. A null argument changes nothing.
     */
    public void actualizarFromPartidaView1(PartidaView1 partidaView){

        if (partidaView != null) {
            setIdPartida(partidaView.getIdPartida());
            setIdUsuario(partidaView.getIdUsuario());
            setIdFacebook(partidaView.getIdFacebook());
            setEsMiTurno(partidaView.getEsMiTurno());
            setFechaUltimoMovimiento(partidaView.getFechaUltimoMovimiento());
            setMiPuntuacion(partidaView.getMiPuntuacion());
            setSuPuntuacion(partidaView.getSuPuntuacion());
            setAceptada(partidaView.getAceptada());
            setMostrarAceptar(partidaView.getMostrarAceptar());
            setFinalizada(partidaView.getFinalizada());
            setNombre(partidaView.getNombre());
            setMensajes(partidaView.getMensajes());
            setEstadoConexion(partidaView.getEstadoConexion());
        }
    }

    /**
     * The checks run in priority order, so a finished match reports FINALIZADA even when EsMiTurno
     * is still true. If it is not finished and is my turn, the result is MI_TURNO. If it is not my
     * turn and the match is accepted, the result is SU_TURNO. If it is not my turn and not
     * accepted, the result is ESPERANDO_APROBACION.
     */
    public EstadoPartida getEstado(){
        // Devuelvo el estado de la partida

        if (getFinalizada())
            return EstadoPartida.FINALIZADA;
        else if (getEsMiTurno())
            return EstadoPartida.MI_TURNO;
        else if (!getEsMiTurno() && getAceptada())
            return EstadoPartida.SU_TURNO;
        else
            return EstadoPartida.ESPERANDO_APROBACION;
    }

}
