/*
 * Parses a JSON object holding two arrays, Sugeridos and Recientes, into two lists of
 * UsuarioInformacionBasica that keep the array order.
 */
package com.cynovo.mina2.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EstructuraOponentes {

	List<UsuarioInformacionBasica> sugeridos, recientes;

	public EstructuraOponentes(JSONObject json)
		throws JSONException {
		// A null argument leaves both lists null, so the getters return null rather than empty
		// lists.
		if (json != null) {

			// getJSONArray throws JSONException when the key is missing or not an array, so both
			// keys are required.
			JSONArray sugerenciaJSON = json.getJSONArray("Sugeridos");
			this.sugeridos = new ArrayList<UsuarioInformacionBasica>();
			for (int i = 0; i < sugerenciaJSON.length(); i++) {
				// Each element must be a JSON object, or getJSONObject throws and construction
				// fails.
				JSONObject sugerido = sugerenciaJSON.getJSONObject(i);
				this.sugeridos.add(new UsuarioInformacionBasica(sugerido));
			}

			JSONArray recientesJSON = json.getJSONArray("Recientes");
			this.recientes = new ArrayList<UsuarioInformacionBasica>();
			for (int i = 0; i < recientesJSON.length(); i++) {
				JSONObject reciente = recientesJSON.getJSONObject(i);
				this.recientes.add(new UsuarioInformacionBasica(reciente));
			}
		}
	}

	public List<UsuarioInformacionBasica> getSugeridos() {

		return this.sugeridos;
	}

	public List<UsuarioInformacionBasica> getRecientes() {

		return this.recientes;
	}
}
