/*
 * Holds the state of a two-player match: both players' ids, names, mine and bomb counts, the board
 * as a string, the turn, status flags, coins and the time of the last move. It can be built three
 * ways: from a server JSON object with short keys, from a Parcel, or blank with a board of spaces.
 * The JSON form loads it in full, and actualizarFromPartidaDiferencial then applies a
 * PartidaDiferencial update in place. writeToParcel and the Parcel constructor must keep the same
 * field order so the object can travel between Android components.
 */
package com.cynovo.mina2.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Partida implements Parcelable {
    String IdPartida;
    String IdUsuario1;
    String Usuario1_Nombre;
    String Usuario1_IdFacebook;
    int Usuario1_Minas;
    int Usuario1_Bombas;
    boolean Usuario1_Bombas_Permiso;
    String IdUsuario2;
    String Usuario2_Nombre;
    String Usuario2_IdFacebook;
    int Usuario2_Minas;
    int Usuario2_Bombas;
    boolean Usuario2_Bombas_Permiso;
    String Tablero;
    String UltimoTableroDiferencial;
    int Minas;
    int Turno;
    boolean Aceptada;
    boolean Finalizada;
    boolean Ayuda1;
    boolean Ayuda2;
    boolean VidaSalvada;
    Integer UltimaTirada;
    Date FechaUltimoMovimiento;
    int Mensajes;
    int MisMonedas;
    int MisMonedasPartida;
    int EstadoConexion;

    /**
     * Starts a blank match: the board is a run of spaces and every other field keeps its Java
     * default.
     */
    public Partida() {
        this.setVidaSalvada(false);

        // Tablero inicial en blanco
        this.setTablero("                                                                                                                                                                                                                                                                ");
    }

    /**
     * Required keys (ID, U1M, U1B, U1BP, U2M, U2B, U2BP, T, M, Turno, FUM, A, F) throw
     * JSONException if missing or of the wrong type; the optional ones fall back to empty strings,
     * 0 or false. A null object leaves every field at its Java default.
     */
    public Partida(JSONObject jsonPartida) throws JSONException, ParseException {
        if (jsonPartida != null) {
            this.setVidaSalvada(false);

            this.setIdPartida(jsonPartida.getString("ID"));
            this.setIdUsuario1(jsonPartida.optString("IU1", ""));
            this.setUsuario1_Nombre(jsonPartida.optString("U1N", ""));
            this.setUsuario1_IdFacebook(jsonPartida.optString("U1F", ""));
            this.setUsuario1_Minas(jsonPartida.getInt("U1M"));
            this.setUsuario1_Bombas(jsonPartida.getInt("U1B"));
            this.setUsuario1_Bombas_Permiso(jsonPartida.getBoolean("U1BP"));
            this.setIdUsuario2(jsonPartida.optString("IU2", ""));
            this.setUsuario2_Nombre(jsonPartida.optString("U2N", ""));
            this.setUsuario2_IdFacebook(jsonPartida.optString("U2F", ""));
            this.setUsuario2_Minas(jsonPartida.getInt("U2M"));
            this.setUsuario2_Bombas(jsonPartida.getInt("U2B"));
            this.setUsuario2_Bombas_Permiso(jsonPartida.getBoolean("U2BP"));
            this.setTablero(jsonPartida.getString("T"));
            this.setMinas(jsonPartida.getInt("M"));
            this.setTurno(jsonPartida.getInt("Turno"));
            this.setMensajes(jsonPartida.optInt("ME", 0));
            // A missing UT is stored as -1, not null. writeToParcel also writes -1 for null, so
            // both cases read back as null after a parcel round trip.
            this.setUltimaTirada(jsonPartida.optInt("UT", -1));

            // FUM must be present, but an empty string or the text "null" means no move yet and
            // leaves the date null. Any other value must match minute precision in UTC, e.g.
            // "2020-05-01T13:45", or ParseException is thrown.
            String fecha = jsonPartida.getString("FUM");
            if (!fecha.equals("") && !fecha.equals("null") && !fecha.equals(null)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                this.setFechaUltimoMovimiento(sdf.parse(fecha));
            } else {
                this.setFechaUltimoMovimiento(null);
            }

            this.setAceptada(jsonPartida.getBoolean("A"));
            this.setFinalizada(jsonPartida.getBoolean("F"));
            this.setAyuda1(jsonPartida.optBoolean("A1", false));
            this.setAyuda2(jsonPartida.optBoolean("A2", false));
            this.setMisMonedas(jsonPartida.optInt("MM", 0));
            this.setMisMonedasPartida(jsonPartida.optInt("MMP", 0));
            this.setEstadoConexion(jsonPartida.optInt("EC", 0));
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value. UltimoTableroDiferencial is not in the parcel, so it comes
     * back null.
     */
    public Partida(Parcel pc) {
        this.setIdPartida(pc.readString());
        this.setIdUsuario1(pc.readString());
        this.setUsuario1_Nombre(pc.readString());
        this.setUsuario1_IdFacebook(pc.readString());
        this.setUsuario1_Minas(pc.readInt());
        this.setUsuario1_Bombas(pc.readInt());
        this.setIdUsuario2(pc.readString());
        this.setUsuario2_Nombre(pc.readString());
        this.setUsuario2_IdFacebook(pc.readString());
        this.setUsuario2_Minas(pc.readInt());
        this.setUsuario2_Bombas(pc.readInt());
        this.setTablero(pc.readString());
        this.setMinas(pc.readInt());
        this.setTurno(pc.readInt());
        // -1 is the marker for no last move, so the field stays null instead of holding -1.
        int ult = pc.readInt();
        if (ult != -1)
            this.setUltimaTirada(ult);
        // 0 is the marker for no date, so a date at the epoch instant itself would also come back
        // null.
        long fechaL = pc.readLong();
        if (fechaL != 0)
            this.setFechaUltimoMovimiento(new Date(fechaL));
        this.setMensajes(pc.readInt());
        this.setMisMonedas(pc.readInt());
        this.setMisMonedasPartida(pc.readInt());
        this.setEstadoConexion(pc.readInt());
        // The seven flags travel as a single array; the index order here must match the one built
        // in writeToParcel.
        boolean[] bb = new boolean[7];
        pc.readBooleanArray(bb);
        this.setUsuario1_Bombas_Permiso(bb[0]);
        this.setUsuario2_Bombas_Permiso(bb[1]);
        this.setAceptada(bb[2]);
        this.setFinalizada(bb[3]);
        this.setAyuda1(bb[4]);
        this.setAyuda2(bb[5]);
        this.setVidaSalvada(bb[6]);
    }

    public void setIdPartida(String value) {
        IdPartida = value;
    }

    public String getIdPartida() {
        return IdPartida;
    }

    public void setIdUsuario1(String value) {
        IdUsuario1 = value;
    }

    public String getIdUsuario1() {
        return IdUsuario1;
    }

    public void setUsuario1_IdFacebook(String value) {
        Usuario1_IdFacebook = value;
    }

    public String getUsuario1_IdFacebook() {
        return Usuario1_IdFacebook;
    }

    public void setUsuario1_Nombre(String value) {
        Usuario1_Nombre = value;
    }

    public String getUsuario1_Nombre() {
        return Usuario1_Nombre;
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

    public void setUsuario1_Bombas_Permiso(boolean value) {
        Usuario1_Bombas_Permiso = value;
    }

    public boolean getUsuario1_Bombas_Permiso() {
        return Usuario1_Bombas_Permiso;
    }

    public void setIdUsuario2(String value) {
        IdUsuario2 = value;
    }

    public String getIdUsuario2() {
        return IdUsuario2;
    }

    public void setUsuario2_IdFacebook(String value) {
        Usuario2_IdFacebook = value;
    }

    public String getUsuario2_IdFacebook() {
        return Usuario2_IdFacebook;
    }

    public void setUsuario2_Nombre(String value) {
        Usuario2_Nombre = value;
    }

    public String getUsuario2_Nombre() {
        return Usuario2_Nombre;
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

    public void setUsuario2_Bombas_Permiso(boolean value) {
        Usuario2_Bombas_Permiso = value;
    }

    public boolean getUsuario2_Bombas_Permiso() {
        return Usuario2_Bombas_Permiso;
    }

    public void setTablero(String value) {
        Tablero = value;
    }

    public String getTablero() {
        return Tablero;
    }

    public void setUltimoTableroDiferencial(String value) {
        UltimoTableroDiferencial = value;
    }

    public String getUltimoTableroDiferencial() {
        return UltimoTableroDiferencial;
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

    public void setAyuda1(boolean value) {
        Ayuda1 = value;
    }

    public boolean getAyuda1() {
        return Ayuda1;
    }

    public void setAyuda2(boolean value) {
        Ayuda2 = value;
    }

    public boolean getAyuda2() {
        return Ayuda2;
    }

    public void setVidaSalvada(boolean value) {
        VidaSalvada = value;
    }

    public boolean getVidaSalvada() {
        return VidaSalvada;
    }

    public void setMensajes(int value) {
        Mensajes = value;
    }

    public int getMensajes() {
        return Mensajes;
    }

    public void setMisMonedas(int value) {
        MisMonedas = value;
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

    /**
     * Decides whether idJugador has won. If either player holds more than 25 mines, the player
     * with strictly more mines wins, e.g. 26 against 20 wins for user 1, and a tie is a win for no
     * one. Otherwise the player wins unless Turno points at them (1 is user 1, 2 is user 2). For
     * example, with 10 against 12 and Turno 2, user 1 gets true and user 2 gets false. Both ids
     * must be non-null, since equals is called on them.
     */
    public boolean getGanada(String idJugador) {
        boolean ganado = false;
        if (getUsuario1_Minas() > 25 || getUsuario2_Minas() > 25) {
            if (getIdUsuario1().equals(idJugador) && getUsuario1_Minas() > getUsuario2_Minas()) {
                ganado = true;
            } else if (getIdUsuario2().equals(idJugador) && getUsuario1_Minas() < getUsuario2_Minas()) {
                ganado = true;
            }
        } else {
            if ((getIdUsuario1().equals(idJugador) && getTurno() == 1) || (getIdUsuario2().equals(idJugador) && getTurno() == 2)) {
                ganado = false;
            } else {
                ganado = true;
            }
        }
        return ganado;
    }

    /**
     * Merges a partial server update into this match. Counts, turn, status and date are copied,
     * and the board is patched rather than replaced. Bomb permission goes to whichever player has
     * strictly fewer mines, so with equal counts neither player has it.
     */
    public void actualizarFromPartidaDiferencial(PartidaDiferencial partidaDif) {
        setUsuario1_Minas(partidaDif.getUsuario1_Minas());
        setUsuario1_Bombas(partidaDif.getUsuario1_Bombas());
        setUsuario1_Bombas_Permiso(partidaDif.getUsuario1_Minas() < partidaDif.getUsuario2_Minas());
        setUsuario2_Minas(partidaDif.getUsuario2_Minas());
        setUsuario2_Bombas(partidaDif.getUsuario2_Bombas());
        setUsuario2_Bombas_Permiso(partidaDif.getUsuario2_Minas() < partidaDif.getUsuario1_Minas());
        String tableroDiferencial = partidaDif.getTablero();
        // The diff has the form "position-text": the text overwrites the board starting at that
        // position. For example, board "abcdefgh" with diff "3-XY" gives "abc" + "XY" + "fgh" =
        // "abcXYfgh". Any string that does not split into exactly two parts, including one whose
        // text contains '-', leaves the board unchanged.
        String[] aux = tableroDiferencial.split("-");
        if (aux.length == 2) {
            // A non-numeric position throws NumberFormatException, and a position plus length past
            // the board end throws StringIndexOutOfBoundsException, leaving the fields set so far
            // already updated.
            int pos = Integer.parseInt(aux[0]);   //Posicion
            int len = aux[1].length();           //Longitud
            String cadena = "";
            if (pos > 0)
                cadena = getTablero().substring(0, pos);
            cadena = cadena + aux[1];
            cadena = cadena + Tablero.substring(pos + len);
            this.setTablero(cadena);
        }
        setUltimoTableroDiferencial(tableroDiferencial);

        // An empty diff, which is also the default from the no-arg PartidaDiferencial constructor,
        // marks the life as saved; any non-empty diff clears that mark.
        if (tableroDiferencial.length() == 0) {
            this.setVidaSalvada(true);
        } else {
            this.setVidaSalvada(false);
        }
        setMinas(partidaDif.getMinas());

        // Compare before setTurno overwrites the old value: the help flags are cleared only when
        // the turn actually changes hands.
        if (this.getTurno() != partidaDif.getTurno()) {
            this.setAyuda1(false);
            this.setAyuda2(false);
        }
        this.setTurno(partidaDif.getTurno());
        this.setUltimaTirada(partidaDif.getUltimaTirada());
        this.setFechaUltimoMovimiento(partidaDif.getFechaUltimoMovimiento());
        this.setAceptada(partidaDif.getAceptada());
        this.setFinalizada(partidaDif.getFinalizada());
        // The update uses 0 to mean the coin count was not sent, so a zero here keeps the previous
        // value instead of wiping it.
        if (partidaDif.getMisMonedas() != 0) {
            this.setMisMonedas(partidaDif.getMisMonedas());
        }
        if (partidaDif.getMisMonedasPartida() != 0) {
            this.setMisMonedasPartida(partidaDif.getMisMonedasPartida());
        }
        this.setEstadoConexion(partidaDif.getEstadoConexion());
    }

    /**
     * No file descriptors are written, so the content mask is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getIdPartida());
        dest.writeString(this.getIdUsuario1());
        dest.writeString(this.getUsuario1_Nombre());
        dest.writeString(this.getUsuario1_IdFacebook());
        dest.writeInt(this.getUsuario1_Minas());
        dest.writeInt(this.getUsuario1_Bombas());
        dest.writeString(this.getIdUsuario2());
        dest.writeString(this.getUsuario2_Nombre());
        dest.writeString(this.getUsuario2_IdFacebook());
        dest.writeInt(this.getUsuario2_Minas());
        dest.writeInt(this.getUsuario2_Bombas());
        dest.writeString(this.getTablero());
        dest.writeInt(this.getMinas());
        dest.writeInt(this.getTurno());
        Integer aux = this.getUltimaTirada();
        if (aux != null) {
            dest.writeInt(this.getUltimaTirada());
        } else {
            dest.writeInt(-1);
        }

        // Mismo orden que en Partida(Parcel)
        Date fecha = this.getFechaUltimoMovimiento();
        if (fecha != null) {
            dest.writeLong(this.getFechaUltimoMovimiento().getTime());
        } else {
            dest.writeLong(0);
        }
        dest.writeInt(this.getMensajes());
        dest.writeInt(this.getMisMonedas());
        dest.writeInt(this.getMisMonedasPartida());
        dest.writeInt(this.getEstadoConexion());

        boolean[] bb = new boolean[7];
        bb[0] = getUsuario1_Bombas_Permiso();
        bb[1] = getUsuario2_Bombas_Permiso();
        bb[2] = getAceptada();
        bb[3] = getFinalizada();
        bb[4] = getAyuda1();
        bb[5] = getAyuda2();
        bb[6] = getVidaSalvada();
        dest.writeBooleanArray(bb);
    }

    /**
     * Android uses this static creator to rebuild single objects and arrays from a Parcel; it
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<Partida> CREATOR = new Parcelable.Creator<Partida>() {
        @Override
        public Partida createFromParcel(Parcel pc) {
            return new Partida(pc);
        }

        @Override
        public Partida[] newArray(int size) {
            return new Partida[size];
        }
    };
}
