/*
 * Carries the part of a match that the server sends after a move: mine and bomb counts, a board
 * change, turn, status, coins and the last-move time. It is parsed from JSON and then handed to
 * Partida.actualizarFromPartidaDiferencial, which copies these fields and applies the board change
 * to the full board. Player ids, names and flags other than Aceptada and Finalizada are not part
 * of it.
 */
package com.cynovo.mina2.entities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PartidaDiferencial {
    String IdPartida;
    int Usuario1_Minas;
    int Usuario1_Bombas;
    int Usuario2_Minas;
    int Usuario2_Bombas;
    /**
     * Not a whole board but a "position-text" patch; an empty string means no board change.
     */
    String Tablero;
    int Minas;
    int Turno;
    boolean Aceptada;
    boolean Finalizada;
    Integer UltimaTirada;
    Date FechaUltimoMovimiento;
    int MisMonedas;
    int MisMonedasPartida;
    int EstadoConexion;

    /**
     * An empty board string here makes Partida treat the update as a saved life and leave its
     * board untouched.
     */
    public PartidaDiferencial() {
        setTablero("");
    }

    /**
     * The id key is "Id" here, not "ID" as in the full Partida JSON. All keys except UT, MM, MMP
     * and EC are required and throw JSONException if missing; a null object leaves every field at
     * its Java default.
     */
    public PartidaDiferencial(JSONObject jsonPartida) throws JSONException, ParseException {
        if (jsonPartida != null) {
            this.setIdPartida(jsonPartida.getString("Id"));
            this.setUsuario1_Minas(jsonPartida.getInt("U1M"));
            this.setUsuario1_Bombas(jsonPartida.getInt("U1B"));
            this.setUsuario2_Minas(jsonPartida.getInt("U2M"));
            this.setUsuario2_Bombas(jsonPartida.getInt("U2B"));
            this.setTablero(jsonPartida.getString("T"));
            this.setMinas(jsonPartida.getInt("M"));
            this.setTurno(jsonPartida.getInt("Turno"));
            // A missing UT becomes -1 rather than null and is copied as is into Partida.
            this.setUltimaTirada(jsonPartida.optInt("UT", -1));

            // A missing MM or MMP stays 0, which Partida reads as "not sent" and so keeps its own
            // coin values.
            this.setMisMonedas(jsonPartida.optInt("MM", 0));
            this.setMisMonedasPartida(jsonPartida.optInt("MMP", 0));
            this.setEstadoConexion(jsonPartida.optInt("EC", 0));

            // An empty or "null" FUM leaves the date null; Partida copies that null over its own
            // date. Other values must be minute-precision UTC timestamps such as
            // "2020-05-01T13:45", or ParseException is thrown.
            String fecha = jsonPartida.getString("FUM");
            if (!fecha.equals("") && !fecha.equals("null")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                this.setFechaUltimoMovimiento(sdf.parse(fecha));
            }

            this.setAceptada(jsonPartida.getBoolean("A"));
            this.setFinalizada(jsonPartida.getBoolean("F"));
        }
    }

    public void setIdPartida(String value) {
        IdPartida = value;
    }

    public String getIdPartida() {
        return IdPartida;
    }

    public void setUsuario1_Minas(int value) {
        Usuario1_Minas = value;
    }

    public int getUsuario1_Minas() {
        return Usuario1_Minas;
    }

    public void setUsuario1_Bombas(int value) {
        Usuario1_Bombas = value;
    }

    public int getUsuario1_Bombas() {
        return Usuario1_Bombas;
    }

    public void setUsuario2_Minas(int value) {
        Usuario2_Minas = value;
    }

    public int getUsuario2_Minas() {
        return Usuario2_Minas;
    }

    public void setUsuario2_Bombas(int value) {
        Usuario2_Bombas = value;
    }

    public int getUsuario2_Bombas() {
        return Usuario2_Bombas;
    }

    public void setTablero(String value) {
        Tablero = value;
    }

    public String getTablero() {
        return Tablero;
    }

    public void setMinas(int value) {
        Minas = value;
    }

    public int getMinas() {
        return Minas;
    }

    public void setTurno(int value) {
        Turno = value;
    }

    public int getTurno() {
        return Turno;
    }

    public void setUltimaTirada(Integer value) {
        UltimaTirada = value;
    }

    public Integer getUltimaTirada() {
        return UltimaTirada;
    }

    public void setFechaUltimoMovimiento(Date value) {
        FechaUltimoMovimiento = value;
    }

    public Date getFechaUltimoMovimiento() {
        return FechaUltimoMovimiento;
    }

    public void setAceptada(boolean value) {
        Aceptada = value;
    }

    public boolean getAceptada() {
        return Aceptada;
    }

    public void setFinalizada(boolean value) {
        Finalizada = value;
    }

    public boolean getFinalizada() {
        return Finalizada;
    }

    public void setMisMonedas(int mm) {
        MisMonedas = mm;
    }

    public int getMisMonedas() {
        return MisMonedas;
    }

    public void setMisMonedasPartida(int vale) {
        MisMonedasPartida = vale;
    }

    public int getMisMonedasPartida() {
        return MisMonedasPartida;
    }

    public void setEstadoConexion(int vale) {
        EstadoConexion = vale;
    }

    public int getEstadoConexion() {
        return EstadoConexion;
    }
}
