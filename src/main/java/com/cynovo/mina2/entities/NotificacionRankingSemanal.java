/*
 * Holds a weekly ranking result: coins, ranking points, ranking position and a notified flag. It
 * is read from a JSON response or restored from a Parcel. JSON keys are M, N, RS and P. The Parcel
 * order is coins, position, points, then the flag as a one-element boolean array, and it must
 * match writeToParcel.
 */
package com.cynovo.mina2.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificacionRankingSemanal implements Parcelable {
	int monedas, puntosRanking, posicionRanking;

	boolean notificado;

	public NotificacionRankingSemanal(JSONObject respuesta)
		throws JSONException, ParseException {
		// A null response leaves the ints at 0 and the flag false.
		if (respuesta != null) {
			// All four keys are required; getInt and getBoolean throw JSONException when one is
			// missing or of the wrong type.
			setMonedas(respuesta.getInt("M"));
			setNotificado(respuesta.getBoolean("N"));
			setPosicionRanking(respuesta.getInt("RS"));
			setPuntosRanking(respuesta.getInt("P"));
		}
	}

	public NotificacionRankingSemanal(Parcel pc) {
		setMonedas(pc.readInt());
		setPosicionRanking(pc.readInt());
		setPuntosRanking(pc.readInt());

		// The length-one array matches the single-element array written in writeToParcel.
		boolean[] bools = new boolean[1];
		pc.readBooleanArray(bools);
		setNotificado(bools[0]);
	}

	public void setMonedas(int value) {

		this.monedas = value;
	}

	public int getMonedas() {

		return this.monedas;
	}

	public void setNotificado(boolean value) {

		this.notificado = value;
	}

	public boolean getNotificado() {

		return this.notificado;
	}

	public void setPuntosRanking(int value) {

		this.puntosRanking = value;
	}

	public int getPuntosRanking() {

		return this.puntosRanking;
	}

	public void setPosicionRanking(int value) {

		this.posicionRanking = value;
	}

	public int getPosicionRanking() {

		return this.posicionRanking;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order here must mirror the Parcel constructor, which differs from the JSON key order.
		dest.writeInt(this.getMonedas());
		dest.writeInt(this.getPosicionRanking());
		dest.writeInt(this.getPuntosRanking());

		dest.writeBooleanArray(new boolean[] { this.getNotificado() });
	}

	public static final Parcelable.Creator<NotificacionRankingSemanal> CREATOR = new Parcelable.Creator<NotificacionRankingSemanal>() {
		@Override
		public NotificacionRankingSemanal createFromParcel(Parcel pc) {
			return new NotificacionRankingSemanal(pc);
		}

		@Override
		public NotificacionRankingSemanal[] newArray(int size) {
			return new NotificacionRankingSemanal[size];
		}
	};

}
