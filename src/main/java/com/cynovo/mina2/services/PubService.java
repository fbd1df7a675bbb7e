/*
 * Fetches the advertising state from an endpoint called without an Authorization header, using a
 * new DefaultHttpClient on each call, and wraps the JSON object body in EstadoPublicidad. On any
 * failure it returns an EstadoPublicidad built from null. The finally block always passes the
 * entity to Utilities.FinishConnection, even when it is still null.
 */
package com.cynovo.mina2.services;

import android.util.Log;

import com.cynovo.mina2.Utilities;
import com.cynovo.mina2.entities.EstadoPublicidad;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class PubService {

	private static final String URL_SERVICIO="https://game-server.example/api/pub/";

	public static EstadoPublicidad GetEstadoPublicidad()
	{
		HttpEntity entityReponse=null;	

		// Built up front so that a non-200 status, a null entity or any exception still returns a
		// non-null object.
		EstadoPublicidad estado=new EstadoPublicidad(null);

		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(URL_SERVICIO+"estado");

			HttpResponse response = httpclient.execute(httpGet);

			entityReponse = response.getEntity();

			if (entityReponse != null) {

				if(response.getStatusLine().getStatusCode()==200)
				{
					String result=Utilities.convertStreamToString(entityReponse.getContent());
					JSONObject jsonRespuesta=new JSONObject(result);
					estado=new EstadoPublicidad(jsonRespuesta);    
				}
				else
				{		    	
					Log.d("EstadoPublicidad-error",response.getStatusLine().getReasonPhrase());
				}
			}


		} catch (Exception e) {
			String error=e.getMessage();
			Log.d("EstadoPublicidad", String.valueOf(error));
		}
		finally
		{
			// Runs on both the success and failure paths, unlike ChatService, which finishes the
			// entity only on error statuses.
			Utilities.FinishConnection(entityReponse);
		}

		return estado;
	}

}
