/*
 * Carries a user's basic identity for lists and screen transfers: id, display name, Facebook id, a
 * validated flag and a connection state. It is built from a server JSON object, or rebuilt through
 * Android's Parcelable mechanism. writeToParcel and the Parcel constructor must keep the same
 * field order and types, since Parcel data has no field names. CREATOR is the hook that Android
 * uses to recreate instances from a Parcel.
 */
package com.cynovo.mina2.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UsuarioInformacionBasica implements Parcelable {

    String idUsuario;
    String idFacebook;
    String nombre;
    boolean validado;
    int estadoConexion;

    /**
     * NO, IU, IF and V are required and throw JSONException when missing. EC defaults to 0. A null
     * item leaves all fields at their defaults.
     */
    public UsuarioInformacionBasica(JSONObject item) throws JSONException {
        super();

        if (item != null) {

            setNombre(item.getString("NO"));
            setIdUsuario(item.getString("IU"));
            setIdFacebook(item.getString("IF"));
            setValidado(item.getBoolean("V"));
            setEstadoConexion(item.optInt("EC", 0));
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, name, Facebook id, connection state,
     * then a one-element boolean array.
     */
    public UsuarioInformacionBasica(Parcel pc){
        boolean[] myBooleanArray;

        setIdUsuario(pc.readString());
        setNombre(pc.readString());
        setIdFacebook(pc.readString());
        setEstadoConexion(pc.readInt());

        // The array length must match the single element that writeToParcel wrote, or the read
        // fails.
        myBooleanArray = new boolean[1];
        pc.readBooleanArray(myBooleanArray);
        setValidado(myBooleanArray[0]);
    }

    public void setNombre(String value){
        this.nombre = value;
    }
    public String getNombre(){
        return this.nombre;
    }

    public void setEstadoConexion(int value){ this.estadoConexion = value; }
    public int getEstadoConexion(){
        return estadoConexion;
    }

    public void setIdUsuario(String value){
        this.idUsuario = value;
    }
    public String getIdUsuario(){
        return this.idUsuario;
    }

    public void setIdFacebook(String value){
        this.idFacebook = value;
    }
    public String getIdFacebook(){
        return this.idFacebook;
    }

    public void setValidado(boolean value){
        this.validado = value;
    }
    public boolean getValidado(){
        return this.validado;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        boolean[] myBooleanArray;

        dest.writeString(this.getIdUsuario());
        dest.writeString(this.getNombre());
        dest.writeString(this.getIdFacebook());
        dest.writeInt(this.getEstadoConexion());

        myBooleanArray = new boolean[1];
        myBooleanArray[0] = this.getValidado();
        dest.writeBooleanArray(myBooleanArray);
    }

    // Creator
    public static final Parcelable.Creator<UsuarioInformacionBasica> CREATOR = new Parcelable.Creator<UsuarioInformacionBasica>() {

        @Override
        public UsuarioInformacionBasica createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, so any change to the field order happens there
            // and in writeToParcel only.
            return new UsuarioInformacionBasica(source);
        }

        @Override
        public UsuarioInformacionBasica[] newArray(int size) {
            return new UsuarioInformacionBasica[size];
        }
    };
}
