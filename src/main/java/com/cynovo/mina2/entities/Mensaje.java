/*
 * Represents a chat message built from server JSON, restored from a Parcel, or holding only a user
 * id. It stores a timestamp plus a local copy shifted by the default time zone's offset. It
 * formats the hour, month and day of that local copy. writeToParcel and the Parcel constructor
 * must keep the same field order.
 */
package com.cynovo.mina2.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Mensaje implements Parcelable {
    String idUsuario, mensaje;
    Date fechaUtc, fechaLocal;
    Integer idMensaje;
    Boolean esMio;

    public Mensaje(String idUsuario, JSONObject json) throws JSONException, ParseException {
        // A null object leaves every field except none set, all staying null.
        if (json != null) {
            setIdUsuario(idUsuario);
            // Keys I, M, F and Y are required; getInt, getString and getBoolean throw
            // JSONException when one is missing.
            setIdMensaje(json.getInt("I"));
            setMensaje(json.getString("M"));

            String dateTimeJSON = json.getString("F");

            // An empty string, or the text "null" that getString returns for a JSON null, leaves
            // the message without a timestamp.
            if (dateTimeJSON.equals("") || dateTimeJSON.equals("null") || dateTimeJSON.equals(null)) {
                setFechaUTC(null);
            } else {
                // Reads minute precision in the device's default time zone. parse throws
                // ParseException if the start of the text does not match the pattern.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                setFechaUTC(dateFormat.parse(dateTimeJSON));
            }

            setEsMio(json.getBoolean("Y"));
        }
    }

    public Mensaje(Parcel pc) {
        setIdUsuario(pc.readString());
        setMensaje(pc.readString());
        setIdMensaje(pc.readInt());
        // Zero is the marker writeToParcel uses for a missing timestamp, so it leaves both dates
        // null.
        long dateTimeMillis = pc.readLong();
        if (dateTimeMillis != 0)
            setFechaUTC(new Date(dateTimeMillis));

        // The flag was written as a one-element boolean array; reading needs an array of the same
        // length.
        boolean[] bools = new boolean[1];
        pc.readBooleanArray(bools);
        setEsMio(bools[0]);
    }

    /**
     * Sets only the user id; the id, text, dates and flag stay null.
     */
    public Mensaje(String idUsuario) {

        setIdUsuario(idUsuario);
    }

    public void setIdUsuario(String value) {
        this.idUsuario = value;
    }

    public String getIdUsuario() {
        return this.idUsuario;
    }

    public void setIdMensaje(Integer value) {
        this.idMensaje = value;
    }

    public Integer getIdMensaje() {
        return this.idMensaje;
    }

    public void setMensaje(String value) {
        this.mensaje = value;
    }

    public String getMensaje() {
        return this.mensaje;
    }

    public void setEsMio(Boolean value) {
        this.esMio = value;
    }

    public Boolean getEsMio() {
        return this.esMio;
    }

    public Date getFechaLocal() {
        return this.fechaLocal;
    }

    public String getHoraLocal() {

        // Returns null when there is no local date, instead of formatting.
        String hora = null;

        if (getFechaLocal() != null) {

            DateFormat df = new SimpleDateFormat("HH:mm");
            df.setLenient(false);

            hora = df.format(this.getFechaLocal());
        }

        return hora;
    }

    /**
     * Unlike getHoraLocal this has no null check, so a local date must exist first. It gives the
     * full month name in the default locale.
     */
    public String getMesLocal() {

        SimpleDateFormat month_date = new SimpleDateFormat("MMMM");

        String month_name = month_date.format(this.getFechaLocal());

        return month_name;
    }

    public String getDiaLocal() {

        // Pattern d gives the day of month without a leading zero, so 5 rather than 05.
        SimpleDateFormat day_date = new SimpleDateFormat("d");

        String day_number = day_date.format(this.getFechaLocal());

        return day_number;
    }

    public void setFechaUTC(Date value) {
        this.fechaUtc = value;
        if (fechaUtc != null) {
            Calendar cal = Calendar.getInstance();
            TimeZone z = TimeZone.getDefault();
            cal.setTime(fechaUtc);
            // The offset is taken at that instant, so daylight saving applies. For example, a zone
            // at UTC+1 adds 3,600,000 ms, turning 14:05 into 15:05.
            int offset = z.getOffset(cal.getTimeInMillis());
            cal.add(Calendar.MILLISECOND, offset);
            this.fechaLocal = cal.getTime();
        } else {
            this.fechaLocal = null;
        }
    }

    public Date getFechaUtc() {
        return this.fechaUtc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Order must match the Parcel constructor: user id, text, message id, timestamp millis,
        // flag array.
        dest.writeString(this.getIdUsuario());
        dest.writeString(this.getMensaje());
        // Both idMensaje here and esMio below are unboxed, so both must be non-null before
        // writing.
        dest.writeInt(this.getIdMensaje());
        if (this.getFechaUtc() != null)
            dest.writeLong(this.getFechaUtc().getTime());
        else
            dest.writeLong(0);

        dest.writeBooleanArray(new boolean[] { this.getEsMio() });
    }

    public static final Parcelable.Creator<Mensaje> CREATOR = new Parcelable.Creator<Mensaje>() {
        @Override
        public Mensaje createFromParcel(Parcel pc) {
            return new Mensaje(pc);
        }

        @Override
        public Mensaje[] newArray(int size) {
            return new Mensaje[size];
        }
    };
}
