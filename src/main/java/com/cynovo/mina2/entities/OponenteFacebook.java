/*
 * Represents a social-network opponent read from JSON, with a required name and id. The login
 * falls back to the id, and the validado flag comes from an optional installed field. It can also
 * be written to and restored from a Parcel, in the order login, name, id, flag.
 */
package com.cynovo.mina2.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class OponenteFacebook implements Parcelable {

	String nombre, login, idFacebook;
	boolean validado;

	public OponenteFacebook(JSONObject json)
		throws JSONException {
		if (json != null) {
			// The id must be set before the next line reads it back through getIdFacebook.
			setNombre(json.getString("name"));
			setIdFacebook(json.getString("id"));
			// With no username key the id becomes the login; for example, {"name":"A","id":"123"}
			// yields login 123.
			setLogin(json.optString("username", getIdFacebook()));
			// A missing installed key counts as not validado.
			setValidado(json.optBoolean("installed", false));
		}
	}

	public OponenteFacebook(Parcel pc) {
		// Reads in the order writeToParcel writes, login first, which differs from the JSON order.
		setLogin(pc.readString());
		setNombre(pc.readString());
		setIdFacebook(pc.readString());
		boolean[] bools = new boolean[1];
		// The flag travels as a one-element boolean array, so the reading array has length 1.
		pc.readBooleanArray(bools);
		setValidado(bools[0]);
	}

	public void setNombre(String value) {

		this.nombre = value;
	}

	public String getNombre() {

		return this.nombre;
	}

	public void setLogin(String value) {

		this.login = value;
	}

	public String getLogin() {

		return this.login;
	}

	public void setIdFacebook(String value) {

		this.idFacebook = value;
	}

	public String getIdFacebook() {

		return this.idFacebook;
	}

	public void setValidado(boolean value) {

		this.validado = value;
	}

	public boolean getValidado() {

		return this.validado;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.getLogin());
		dest.writeString(this.getNombre());
		dest.writeString(this.getIdFacebook());

		dest.writeBooleanArray(new boolean[] { this.getValidado() });
	}

	public static final Parcelable.Creator<OponenteFacebook> CREATOR = new Parcelable.Creator<OponenteFacebook>() {
		@Override
		public OponenteFacebook createFromParcel(Parcel pc) {
			return new OponenteFacebook(pc);
		}

		@Override
		public OponenteFacebook[] newArray(int size) {
			return new OponenteFacebook[size];
		}
	};

}
