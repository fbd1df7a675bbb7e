/*
 * Wraps the chat endpoints of one REST base URL. Each public method builds a GET or POST under
 * that base, adds a bearer Authorization header from the token given at construction, runs it on
 * one lazily created shared HttpClient, and turns the reply into a Boolean, Integer, EstadoChat or
 * list of Mensaje. Reads count as successful only on status 200 with an entity, and the Set* calls
 * only on status 204. On any other status, or on an exception, the method logs and returns its
 * preset default instead of throwing.
 */
package com.cynovo.mina2.services;

import android.util.Log;

import com.cynovo.mina2.Utilities;
import com.cynovo.mina2.entities.EstadoChat;
import com.cynovo.mina2.entities.Mensaje;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

public class ChatService {

	/**
	 * Created on the first call to getHttpClient, then reused by every later request of this
	 * instance.
	 */
	private HttpClient httpClient;
	/**
	 * Bearer token sent in the Authorization header of every request; set only by the constructor.
	 */
	private String token;

	/**
	 * Base URL to which each method appends an action name and slash-separated path arguments,
	 * e.g. GetMensajes/{id}/{inicio}/{fin}.
	 */
	private final String URL_SERVICIO="https://game-server.example/api/Game/Chat/";

	public ChatService(String accesToken)
	{
		token=accesToken;
	}

	/**
	 * Builds the client once, with a scheme registry mapping http to port 80 and https to port 443
	 * over a ThreadSafeClientConnManager, so the single client can run requests from more than one
	 * thread.
	 */
	public HttpClient getHttpClient() 
	{

		if (httpClient == null) { 

			// sets up parameters 
			HttpParams params = new BasicHttpParams(); 
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
			httpClient = new DefaultHttpClient(cm, params); 

		} 
		return httpClient; 
	}

	public Boolean GetUsuarioBloqueado()
	{		
		// Starts as true, so a non-200 status, a null entity or an exception all report the user
		// as blocked.
		Boolean bloqueado=true;

		try {
			HttpClient httpclient = getHttpClient();
			HttpGet httpGet = new HttpGet(URL_SERVICIO+"GetUsuarioBloqueado");
			httpGet.setHeader("Authorization", "Bearer "+this.token);
			HttpResponse response = httpclient.execute(httpGet);

			HttpEntity entityReponse = response.getEntity();

			if (entityReponse != null) {

				if(response.getStatusLine().getStatusCode()==200)
				{
					String result=Utilities.convertStreamToString(entityReponse.getContent());
					// Newlines are stripped before parsing, so a body of true plus a newline gives
					// true; Boolean.parseBoolean returns true only for the text true in any letter
					// case, and anything else gives false.
					bloqueado=Boolean.parseBoolean(result.replaceAll("\n", ""));    
				}
				else
				{		    	
					Log.d("GetUsuarioBloqueado-error",response.getStatusLine().getReasonPhrase());
					// Only non-200 replies are passed to FinishConnection here; the 200 path reads
					// the content stream instead.
					Utilities.FinishConnection(entityReponse);
				}
			}
		} 
		catch (Exception e) 
		{
			String error=e.getMessage();
			Log.d("GetUsuarioBloqueado-error", String.valueOf(error));
		}

		return bloqueado;
	}

	public EstadoChat GetBloqueos(String idUsuarioDestino){

		// 111 is returned unchanged when the request fails, the status is not 200 or the entity is
		// null; it is not read from the response.
		EstadoChat estado=new EstadoChat(111);

		try {
			HttpClient httpclient = getHttpClient();
			HttpGet httpGet = new HttpGet(URL_SERVICIO+"GetBloqueos/"+idUsuarioDestino);
			httpGet.setHeader("Authorization", "Bearer "+this.token);
			HttpResponse response = httpclient.execute(httpGet);

			HttpEntity entityReponse = response.getEntity();

			if (entityReponse != null) {

				if(response.getStatusLine().getStatusCode()==200)
				{
					String result=Utilities.convertStreamToString(entityReponse.getContent());
					result=result.replaceAll("\n", "");
					// The body must be a bare integer once newlines are removed; text that
					// Integer.parseInt rejects throws NumberFormatException, which the catch below
					// logs, leaving the default.
					estado=new EstadoChat(Integer.parseInt(result));
				}
				else
				{		    	
					Log.d("GetBloqueos-error",response.getStatusLine().getReasonPhrase());
					Utilities.FinishConnection(entityReponse);
				}
			}

		} catch (Exception e) {
			String error=e.getMessage();
			Log.d("GetBloqueos-error", String.valueOf(error));
		}
		return estado;

	}

	/**
	 * State-changing calls check only the status code and never read a body: exactly 204 returns
	 * true, and any other code, including 200, returns false and passes the entity to
	 * FinishConnection.
	 */
	public Boolean BloquearOponente(String idUsuario) {

		Boolean resultado=false;

		try {

			HttpClient httpclient = getHttpClient();
			HttpGet httpGet = new HttpGet(URL_SERVICIO+"SetBloquearOponente/"+idUsuario);
			httpGet.setHeader("Authorization", "Bearer "+this.token);
			HttpResponse response = httpclient.execute(httpGet);
			if(response.getStatusLine().getStatusCode()==204)
			{
				resultado=true;
			}
			else
			{		    	
				Log.d("BloquearOponente-error",response.getStatusLine().getReasonPhrase());
				Utilities.FinishConnection(response.getEntity());
			}
		} catch (Exception e) {

			String error=e.getMessage();
			Log.d("BloquearOponente", String.valueOf(error));

		}
		return resultado;

	}

	/**
	 * Same 204-only rule as BloquearOponente, sent to SetDesbloquearOponente/{idUsuario}.
	 */
	public Boolean DesbloquearOponente(String idUsuario) {

		Boolean resultado=false;

		try {
			HttpClient httpclient = getHttpClient();
			HttpGet httpGet = new HttpGet(URL_SERVICIO+"SetDesbloquearOponente/"+idUsuario);
			httpGet.setHeader("Authorization", "Bearer "+this.token);
			HttpResponse response = httpclient.execute(httpGet);

			if(response.getStatusLine().getStatusCode()==204)
			{
				resultado=true;
			}
			else
			{		    	
				Log.d("DesbloquearOponente-error",response.getStatusLine().getReasonPhrase());
				Utilities.FinishConnection(response.getEntity());
			}

		} catch (Exception e) {
			String error=e.getMessage();
			Log.d("DesbloquearOponente", String.valueOf(error));
		}

		return resultado;

	}

	/**
	 * Same 204-only rule with no path argument; the target comes from the bearer token alone.
	 */
	public Boolean BloquearChats() {

		Boolean resultado=false;

		try
		{
			HttpClient httpclient = getHttpClient();
			HttpGet httpGet = new HttpGet(URL_SERVICIO+"SetBloquearChats");
			httpGet.setHeader("Authorization", "Bearer "+this.token);
			HttpResponse response = httpclient.execute(httpGet);

			if(response.getStatusLine().getStatusCode()==204)
			{
				resultado=true;
			}
			else
			{		    	
				Log.d("BloquearChats-error",response.getStatusLine().getReasonPhrase());
				Utilities.FinishConnection(response.getEntity());
			}

		}
		catch (Exception e) {
			String error=e.getMessage();
			Log.d("BloquearChats", String.valueOf(error));
		}
		return resultado;

	}

	/**
	 * Same 204-only rule as BloquearChats, sent to SetDesbloquearChats.
	 */
	public Boolean DesbloquearChats() {

		Boolean resultado=false;

		try{
			HttpClient httpclient = getHttpClient();
			HttpGet httpGet = new HttpGet(URL_SERVICIO+"SetDesbloquearChats");
			httpGet.setHeader("Authorization", "Bearer "+this.token);
			HttpResponse response = httpclient.execute(httpGet);

			if(response.getStatusLine().getStatusCode()==204)
			{
				resultado=true;
			}
			else
			{		    	
				Log.d("DesbloquearChats-error",response.getStatusLine().getReasonPhrase());
				Utilities.FinishConnection(response.getEntity());
			}


		} 
		catch (Exception e) {
			String error=e.getMessage();
			Log.d("DesbloquearChats", String.valueOf(error));
		}
		return resultado;

	}

	public Integer GetNumeroMensajes(String idUsuarioDestino){

		// 0 is also what a failed request, a non-200 status or an unparsable body returns.
		Integer resultado=0;

		try {
			HttpClient httpclient = getHttpClient();
			HttpGet httpGet = new HttpGet(URL_SERVICIO+"GetNumeroMensajes/"+idUsuarioDestino);
			httpGet.setHeader("Authorization", "Bearer "+this.token);
			HttpResponse response = httpclient.execute(httpGet);

			HttpEntity entityReponse = response.getEntity();

			if (entityReponse != null) {

				if(response.getStatusLine().getStatusCode()==200)
				{
					String result=Utilities.convertStreamToString(entityReponse.getContent());
					result=result.replaceAll("\n", "");
					// e.g. a body of 7 followed by a newline becomes 7.
					resultado=Integer.parseInt(result);
				}
				else
				{		    	
					Log.d("resultado-error",response.getStatusLine().getReasonPhrase());
					Utilities.FinishConnection(entityReponse);
				}
			}
		} catch (Exception e) {
			String error=e.getMessage();
			Log.d("resultado", String.valueOf(error));
		}
		return resultado;

	}

	/**
	 * Parses a JSON array body. Each element becomes a Mensaje built with idUsuarioDestino, added
	 * in array order. If an element fails to parse, the exception is caught and the messages
	 * already added are still returned.
	 */
	public List<Mensaje> GetMensajes(String idUsuarioDestino) {

		List<Mensaje> resultado=new ArrayList<Mensaje>();

		try
		{
			HttpClient httpclient = getHttpClient();
			HttpGet httpGet = new HttpGet(URL_SERVICIO+"GetMensajes/"+idUsuarioDestino);
			httpGet.setHeader("Authorization", "Bearer "+this.token);
			HttpResponse response = httpclient.execute(httpGet);

			HttpEntity entityReponse = response.getEntity();

			if (entityReponse != null) {

				if(response.getStatusLine().getStatusCode()==200)
				{
					String result=Utilities.convertStreamToString(entityReponse.getContent());        
					JSONArray jsonMensajes=new JSONArray(result);
					for(int i=0;i<jsonMensajes.length();i++)
					{
						Mensaje mensaje=new Mensaje(idUsuarioDestino,jsonMensajes.getJSONObject(i));
						resultado.add(mensaje);
					}
				}
				else
				{		    	
					Log.d("GetMensajes-error",response.getStatusLine().getReasonPhrase());
					Utilities.FinishConnection(entityReponse);
				}
			}

		} catch (Exception e) {
			String error=e.getMessage();
			Log.d("GetMensajes", String.valueOf(error));
		}

		return resultado;

	}

	/**
	 * Adds mensajeInicio as an extra path segment, e.g. id u7 and 20 give GetMensajes/u7/20; the
	 * reply is parsed as in the one-argument overload.
	 */
	public List<Mensaje> GetMensajes(String idUsuarioDestino,int mensajeInicio) {

		List<Mensaje> resultado=new ArrayList<Mensaje>();

		try
		{
			HttpClient httpclient = getHttpClient();
			HttpGet httpGet = new HttpGet(URL_SERVICIO+"GetMensajes/"+idUsuarioDestino+"/"+mensajeInicio);
			httpGet.setHeader("Authorization", "Bearer "+this.token);
			HttpResponse response = httpclient.execute(httpGet);

			HttpEntity entityReponse = response.getEntity();

			if (entityReponse != null) {

				if(response.getStatusLine().getStatusCode()==200)
				{
					String result=Utilities.convertStreamToString(entityReponse.getContent());        
					JSONArray jsonMensajes=new JSONArray(result);
					for(int i=0;i<jsonMensajes.length();i++)
					{
						Mensaje mensaje=new Mensaje(idUsuarioDestino,jsonMensajes.getJSONObject(i));
						resultado.add(mensaje);
					}
				}
				else
				{		    	
					Log.d("GetMensajes-error",response.getStatusLine().getReasonPhrase());
					Utilities.FinishConnection(entityReponse);
				}
			}

		} catch (Exception e) {
			String error=e.getMessage();
			Log.d("GetMensajes", String.valueOf(error));
		}

		return resultado;

	}

	/**
	 * numeroMensajes is sent only as a path segment, e.g. 10 gives GetUltimosXMensajes/{id}/10;
	 * the list holds however many elements the reply array has.
	 */
	public List<Mensaje> GetUltimosXMensajes(String idUsuarioDestino,int numeroMensajes) {

		List<Mensaje> resultado=new ArrayList<Mensaje>();

		try
		{
			HttpClient httpclient = getHttpClient();
			HttpGet httpGet = new HttpGet(URL_SERVICIO+"GetUltimosXMensajes/"+idUsuarioDestino+"/"+numeroMensajes);
			httpGet.setHeader("Authorization", "Bearer "+this.token);
			HttpResponse response = httpclient.execute(httpGet);

			HttpEntity entityReponse = response.getEntity();

			if (entityReponse != null) {

				if(response.getStatusLine().getStatusCode()==200)
				{
					String result=Utilities.convertStreamToString(entityReponse.getContent());        
					JSONArray jsonMensajes=new JSONArray(result);
					for(int i=0;i<jsonMensajes.length();i++)
					{
						Mensaje mensaje=new Mensaje(idUsuarioDestino,jsonMensajes.getJSONObject(i));
						resultado.add(mensaje);
					}
				}
				else
				{		    	
					Log.d("GetUltimosXMensajes-error",response.getStatusLine().getReasonPhrase());
					Utilities.FinishConnection(entityReponse);
				}
			}

		} catch (Exception e) {
			String error=e.getMessage();
			Log.d("GetUltimosXMensajes", String.valueOf(error));
		}

		return resultado;

	}

	/**
	 * Builds GetMensajes/{id}/{inicio}/{fin}, e.g. 5 and 15 give GetMensajes/{id}/5/15, then
	 * parses the array as the other overloads do.
	 */
	public List<Mensaje> GetMensajes(String idUsuarioDestino,int mensajeInicio,int mensajeFin) {

		List<Mensaje> resultado=new ArrayList<Mensaje>();

		try
		{
			HttpClient httpclient = getHttpClient();
			HttpGet httpGet = new HttpGet(URL_SERVICIO+"GetMensajes/"+idUsuarioDestino+"/"+mensajeInicio+"/"+mensajeFin);
			httpGet.setHeader("Authorization", "Bearer "+this.token);
			HttpResponse response = httpclient.execute(httpGet);

			HttpEntity entityReponse = response.getEntity();

			if (entityReponse != null) {

				if(response.getStatusLine().getStatusCode()==200)
				{
					String result=Utilities.convertStreamToString(entityReponse.getContent());        
					JSONArray jsonMensajes=new JSONArray(result);
					for(int i=0;i<jsonMensajes.length();i++)
					{
						Mensaje mensaje=new Mensaje(idUsuarioDestino,jsonMensajes.getJSONObject(i));
						resultado.add(mensaje);
					}
				}
				else
				{		    	
					Log.d("GetMensajes-error",response.getStatusLine().getReasonPhrase());
					Utilities.FinishConnection(entityReponse);
				}
			}

		} catch (Exception e) {
			String error=e.getMessage();
			Log.d("GetMensajes", String.valueOf(error));
		}

		return resultado;

	}

	/**
	 * Posts the message text as a UTF-8 form-encoded body to InsertMensaje/{idUsuarioDestino}; on
	 * status 200 the result is the server's true or false reply.
	 */
	public Boolean InsertMensaje(String idUsuarioDestino, String mensaje)
	{
		// Starts as true, so an exception, a null entity or a non-200 status still return true;
		// only a 200 body other than true gives false.
		Boolean resultado=true;

		try {
			HttpClient httpclient = getHttpClient();
			HttpPost httpPost = new HttpPost(URL_SERVICIO+"InsertMensaje/"+idUsuarioDestino);
			httpPost.setHeader("Authorization", "Bearer "+this.token);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// One pair with an empty name, so the encoded message text is the only content of the
			// form.
			nameValuePairs.add(new BasicNameValuePair("", mensaje));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entityReponse = response.getEntity();

			if (entityReponse != null) {

				if(response.getStatusLine().getStatusCode()==200)
				{
					String result=Utilities.convertStreamToString(entityReponse.getContent());
					Log.d("InsertMensaje-respuesta", result);
					resultado=Boolean.parseBoolean(result.replaceAll("\n", ""));
				}
				else
				{		    	
					Log.d("InsertMensaje-error",response.getStatusLine().getReasonPhrase());
					Utilities.FinishConnection(entityReponse);
				}
			}
		} catch (Exception e) {
			String error=e.getMessage();
			Log.d("InsertMensaje", String.valueOf(error));
		}

		return resultado;

	}

	/**
	 * Counts as success only when the status is 204.
	 */
	public Boolean SetUltimoMensajeLeido(String idUsuario,int ultimoMensaje)
	{
		Boolean resultado=false;

		try {
			HttpClient httpclient = getHttpClient();
			// The read index goes in the path, e.g. 42 gives SetUltimoMensajeLeido/{idUsuario}/42.
			HttpGet httpGet = new HttpGet(URL_SERVICIO+"SetUltimoMensajeLeido/"+idUsuario+"/"+ultimoMensaje);
			httpGet.setHeader("Authorization", "Bearer "+this.token);
			HttpResponse response = httpclient.execute(httpGet);

			HttpEntity entityReponse = response.getEntity();

			if(response.getStatusLine().getStatusCode()==204)
			{

				resultado=true;
			}
			else
			{		    	
				Log.d("SetUltimoMensajeLeido-error",response.getStatusLine().getReasonPhrase());
				Utilities.FinishConnection(entityReponse);
			}
		} catch (Exception e) {
			String error=e.getMessage();
			Log.d("SetUltimoMensajeLeido", String.valueOf(error));
		}
		return resultado;
	}
}
