/*
 * Holds one entry of a ranking list: the user's id, name and Facebook id, position in the ranking,
 * ranking value and connection state. It is built from a server JSON object, or sent through
 * Android's Parcelable mechanism. writeToParcel and the Parcel constructor use the same field
 * order, and CREATOR lets Android rebuild entries from a Parcel.
 */
package com.cynovo.mina2.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class UsuarioRanking implements Parcelable {

    String idUsuario;
    String idFacebook;
    String nombre;
    int posicionRanking;
    int valorRanking;
    int estadoConexion;

    /**
     * NO, ID, IF, PR and VR are required and throw JSONException when missing. EC defaults to 0. A
     * null item leaves every field at its default.
     */
    public UsuarioRanking(JSONObject item) throws JSONException, ParseException {
        super();

        if (item != null) {

            setNombre(item.getString("NO"));
            // The user id comes from key ID here, not IU as in the other user entities.
            setIdUsuario(item.getString("ID"));
            setIdFacebook(item.getString("IF"));
            setPosicionRanking(item.getInt("PR"));
            setValorRanking(item.getInt("VR"));
            setEstadoConexion(item.optInt("EC", 0));
        }
    }

    /**
     * Reads id, name, Facebook id, position, value and connection state, in the same order that
     * writeToParcel writes them.
     */
    public UsuarioRanking(Parcel pc){
        setIdUsuario(pc.readString());
        setNombre(pc.readString());
        setIdFacebook(pc.readString());
        setPosicionRanking(pc.readInt());
        setValorRanking(pc.readInt());
        setEstadoConexion(pc.readInt());
    }

    public void setNombre(String value){
        this.nombre = value;
    }
    public String getNombre(){
        return this.nombre;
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

    public void setValorRanking(int value){
        this.valorRanking = value;
    }
    public int getValorRanking(){
        return valorRanking;
    }

    public void setPosicionRanking(int value){
        this.posicionRanking = value;
    }
    public int getPosicionRanking(){
        return posicionRanking;
    }

    public void setEstadoConexion(int value){
        this.estadoConexion = value;
    }
    public int getEstadoConexion(){
        return this.estadoConexion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the Parcel constructor, because values are read
        // back purely by position.
        dest.writeString(this.getIdUsuario());
        dest.writeString(this.getNombre());
        dest.writeString(this.getIdFacebook());
        dest.writeInt(this.getPosicionRanking());
        dest.writeInt(this.getValorRanking());
        dest.writeInt(this.getEstadoConexion());
    }

    // Creator
    public static final Parcelable.Creator<UsuarioRanking> CREATOR = new Parcelable.Creator<UsuarioRanking>() {

        @Override
        public UsuarioRanking createFromParcel(Parcel source) {
            return new UsuarioRanking(source);
        }

        @Override
        public UsuarioRanking[] newArray(int size) {
            return new UsuarioRanking[size];
        }
    };
}
