/*
 * Represents a contact that can be invited, read from JSON: a required name and id, plus an
 * optional photo URL nested under picture.data.url. The Parcel order is name, id, URL, matching
 * writeToParcel.
 */
package com.cynovo.mina2.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class OponenteFacebookInvitar implements Parcelable {

	String nombre, id, urlFoto;

	public OponenteFacebookInvitar(JSONObject json)
		throws JSONException {
		if (json != null) {
			setNombre(json.getString("name"));
			setId(json.getString("id"));
			// A missing picture or data object simply leaves urlFoto null instead of throwing.
			JSONObject picture = json.optJSONObject("picture");
			if (picture != null) {
				JSONObject data = picture.optJSONObject("data");
				if (data != null) {
					// A null fallback means a data object without url also leaves urlFoto null.
					setUrlFoto(data.optString("url", null));
				}
			}
		}
	}

	public OponenteFacebookInvitar(Parcel pc) {
		setNombre(pc.readString());
		setId(pc.readString());
		// A null URL written by writeString is read back as null, so entries without a photo
		// survive the round trip.
		setUrlFoto(pc.readString());
	}

	public void setNombre(String value) {

		this.nombre = value;
	}

	public String getNombre() {

		return this.nombre;
	}

	public void setUrlFoto(String value) {

		this.urlFoto = value;
	}

	public String getUrlFoto() {

		return this.urlFoto;
	}

	public void setId(String value) {

		this.id = value;
	}

	public String getId() {

		return this.id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.getNombre());
		dest.writeString(this.getId());
		dest.writeString(this.getUrlFoto());
	}

	public static final Parcelable.Creator<OponenteFacebookInvitar> CREATOR = new Parcelable.Creator<OponenteFacebookInvitar>() {
		@Override
		public OponenteFacebookInvitar createFromParcel(Parcel pc) {
			return new OponenteFacebookInvitar(pc);
		}

		@Override
		public OponenteFacebookInvitar[] newArray(int size) {
			return new OponenteFacebookInvitar[size];
		}
	};

}
