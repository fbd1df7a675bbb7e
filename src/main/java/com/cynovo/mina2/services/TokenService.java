/*
 * Keeps a signed-in user's access token, user id, email, login kind and token expiry, both in
 * fields and in a private preferences file named "token-data" wrapped in
 * ObscuredSharedPreferences. The constructor reloads these values, and each private setter updates
 * the field and commits the same key straight away, so memory and storage stay in step. The login
 * methods post a form to a remote endpoint, read a JSON reply and pass the results through those
 * setters. Whether the session is still usable is decided only by getTokenActivo, from the stored
 * expiry. Other calls reuse the current token as a Bearer header.
 */
package com.cynovo.mina2.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cynovo.mina2.ObscuredSharedPreferences;
import com.cynovo.mina2.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TokenService {
	private final String idAplicacion = "YOUR_APP_ID";
	/**
	 * Null after a logout or a failed login; the getters treat an empty string the same as null.
	 */
	private String token = null;
	private String idUsuario = null;
	private String email = null;
	private String idioma = null;
	private int tipoLogin = 0; //1 Facebook, 2 Correo
	/**
	 * Parsed expiry; null when none was given or it could not be parsed, which makes
	 * getTokenActivo return false.
	 */
	private Date caducidadToken = null;
	/**
	 * Every setter writes through this object with commit(), so each change is stored before the
	 * setter returns.
	 */
	SharedPreferences prefs;
	Context _context;

	public TokenService(Context context) {
		this._context = context;
		// prefs has to be assigned before the stored values are read and before setCaducidadToken
		// runs, because that setter writes back to prefs.
		prefs = new ObscuredSharedPreferences(_context,_context.getSharedPreferences("token-data", Context.MODE_PRIVATE));
		token = prefs.getString("token", null);
		idUsuario = prefs.getString("idUsuario", null);
		email = prefs.getString("email", null);
		tipoLogin = prefs.getInt("tipoLogin", 0);
		// Goes through the parser rather than a plain read, so a stored expiry that no longer
		// parses leaves the field null.
		setCaducidadToken(prefs.getString("caducidad", null));
	}

	/**
	 * Clears the token, expiry and user id; the email and login kind stay as they were.
	 */
	public void Logout(){
		setToken(null);
		setCaducidadToken(null);
		setIdUsuario(null);
	}
	
	public String getToken(){
		String tok = null;
		if (token != null && !token.equals("")){
			tok = token;
		}
		return tok;
	}
	public int getTipoLogin(){
		return tipoLogin;
	}
	
	public String getIdUsuario(){
		String idUsu = null;
		if (idUsuario != null && !idUsuario.equals("")){
			idUsu = idUsuario;
		}
		return idUsu;
	}
	
	public String getEmail(){
		String em = null;
		if (email != null && !email.equals("")){
			em = email;
		}
		return em;
	}
	
	/**
	 * A token counts as active only when both the token and its expiry are present and at least
	 * one whole day is left.
	 */
	public boolean getTokenActivo(){
		boolean activo = false;
		
		if (caducidadToken != null && getToken() != null){
			Calendar today = Calendar.getInstance();
			// Integer division by the milliseconds in a day drops any part day: 30 hours left
			// gives 108000000 / 86400000 = 1, so the token is active, while 20 hours left gives 0,
			// so it is not.
			long days = (caducidadToken.getTime() - today.getTimeInMillis()) / 86400000;
			if (days > 0){
				activo = true;
			} else {
				activo = false;
			}
		}
		
		return activo;
	}
	
	/**
	 * Resets the field first, so null or empty input leaves the expiry null and leaves the stored
	 * "caducidad" value as it was.
	 */
	private void setCaducidadToken(String caducidad){
		caducidadToken = null;
		if (caducidad != null && !caducidad.equals("")){

			Calendar cal = Calendar.getInstance();
		   	final TimeZone tz = cal.getTimeZone();
		   	
		   	// Reads only up to the minutes, in the device's current time zone; DateFormat.parse
		   	// ignores any text after the match, such as seconds or a zone suffix.
		   	SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		   	dateFormat.setTimeZone(tz);
			try {
				caducidadToken = dateFormat.parse(caducidad);
				// The raw string is stored only after it parses, so the constructor can parse it
				// again on the next start.
				prefs.edit().putString("caducidad", caducidad).commit();
			} catch (ParseException e) {
				caducidadToken = null;
				// Input that cannot be parsed also overwrites the stored expiry, so the bad value
				// is not reloaded later.
				prefs.edit().putString("caducidad", null).commit();
				e.printStackTrace();
			}
		}
	}

	private void setToken(String token){
		this.token = token;
		prefs.edit().putString("token", token).commit();
	}
	
	private void setIdUsuario(String idUsuario){
		this.idUsuario = idUsuario;
		prefs.edit().putString("idUsuario", idUsuario).commit();
	}
	
	private void setTipoLogin(int tipoLogin){
		this.tipoLogin = tipoLogin;
		prefs.edit().putInt("tipoLogin", tipoLogin).commit();
	}	
	
	private void setEmail(String email){
		this.email = email;
		prefs.edit().putString("email", this.email).commit();
	}
	
	
	/**
	 * Joins the lines with a "\n" after each one, so the result ends in a newline; if reading
	 * fails, the lines read so far are returned. The stream is closed in every case.
	 */
	private String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns the result of getTokenActivo, so true only if the server supplied a token and an
	 * expiry that parses and is at least one day away.
	 */
	public boolean Login(String email, String password) {
		String newToken = null;
		String newIdUsuario = null;
		String fechaToken = null;		
		// mandar petición a servidor remoto para recoger token acceso
		final String URL = "https://auth.example/EmailPasswordLogin";
		HttpClient httpclient = null;
		HttpPost httpPost = null;
		try {
			// Only the value from Utilities.hash256 is sent, never the plain password.
			String pas = Utilities.hash256(password);
			httpclient = new DefaultHttpClient();
			
			
			httpPost = new HttpPost(URL);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("Email", email));
			nameValuePairs.add(new BasicNameValuePair("Password", pas));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entityReponse = response.getEntity();             

			if (entityReponse != null) {
				if (response.getStatusLine().getStatusCode() == 200){
					String result = convertStreamToString(entityReponse.getContent());
					JSONObject jsonRespuesta = new JSONObject(result);
					newIdUsuario = jsonRespuesta.getString("userName");
					newToken = jsonRespuesta.getString("access_token");
					fechaToken = jsonRespuesta.getString(".expires");
					// The login kind is changed only on a 200 reply whose JSON has all three keys;
					// a missing key throws before this point.
					setTipoLogin(2);
				}
			}
		} catch (Exception e) {
			String error = e.getMessage();
			Log.d("Login", String.valueOf(error));
		}
		// These run after every attempt, so a non-200 reply, an empty body or any exception stores
		// null over the previous token and user id, which signs the user out.
		setToken(newToken);
		setIdUsuario(newIdUsuario);
		setCaducidadToken(fechaToken);
		return getTokenActivo();
	}
	
	public boolean LoginEmail(String email){
		String newToken = null;
		String newIdUsuario = null;
		String fechaToken = null;
		
		// The email is saved before the request, so it stays stored even if this login fails.
		setEmail(email);
		
		// mandar petición a servidor remoto para recoger token acceso
		final String URL = "https://auth.example/EmailLogin";
		HttpClient httpclient = null;
		HttpPost httpPost = null;
		try {
			httpclient = new DefaultHttpClient();
			
			
			httpPost = new HttpPost(URL);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// The email is sent as one form field with an empty name.
			nameValuePairs.add(new BasicNameValuePair("", email));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entityReponse = response.getEntity();             

			if (entityReponse != null) {
				if (response.getStatusLine().getStatusCode() == 200){
					String result = convertStreamToString(entityReponse.getContent());
					JSONObject jsonRespuesta = new JSONObject(result);
					newIdUsuario = jsonRespuesta.getString("userName");
					newToken = jsonRespuesta.getString("access_token");
					fechaToken = jsonRespuesta.getString(".expires");
					// Uses the same login kind as the password login, even though no password is
					// sent.
					setTipoLogin(2);
				} else {
					Log.d("LoginEmail-error", response.getStatusLine().getReasonPhrase());
				}
			}
		} catch (Exception e) {
			String error = e.getMessage();
			Log.d("LoginEmail", String.valueOf(error));
		}
		setToken(newToken);
		setIdUsuario(newIdUsuario);
		setCaducidadToken(fechaToken);
		
		return getTokenActivo();
	}
	
	/**
	 * True only when the reply has a body and status 200; the body itself is not read.
	 */
	public boolean generarPassword(String email){
		boolean resultado = false;
		
		final String URL = "https://auth.example/RegenerarPassword";
		HttpClient httpclient = null;
		HttpPost httpPost = null;
		try {
			httpclient = new DefaultHttpClient();
			
			
			httpPost = new HttpPost(URL);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("", email));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entityReponse = response.getEntity();             

			if (entityReponse != null) {
				if (response.getStatusLine().getStatusCode() == 200){
					resultado = true;
				} else {
					Log.d("GenerarPassword-error", response.getStatusLine().getReasonPhrase());
				}
			}
		} catch (Exception e) {
			String error = e.getMessage();
			Log.d("GenerarPassword-error", String.valueOf(error));
		}
		
		return resultado;
		
	}
	
	/**
	 * Returns 3 unless a 200 reply arrives whose body is an integer; otherwise the server's number
	 * is returned as it is.
	 */
	public int cambiarPassword(String passwordActual, String passwordNuevo){
		int resultado = 3;
		final String URL = "https://auth.example/ChangePassword";
		HttpClient httpclient = null;
		HttpPost httpPost = null;
		try {
			httpclient = new DefaultHttpClient();
			
			
			httpPost = new HttpPost(URL);
			// Uses the token field directly, not getToken, and does not check the expiry first.
			httpPost.setHeader("Authorization", "Bearer " + token);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("PasswordActual", Utilities.hash256(passwordActual)));
			nameValuePairs.add(new BasicNameValuePair("PasswordNuevo", Utilities.hash256(passwordNuevo)));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entityReponse = response.getEntity();             

			if (entityReponse != null) {
				if (response.getStatusLine().getStatusCode() == 200){
					// Newlines are removed before parsing, so a body like "0\n" becomes 0; a body
					// that is not a number throws, the catch logs it and 3 is returned.
					String respuesta = Utilities.convertStreamToString(entityReponse.getContent()).replaceAll("\n", "");

					resultado = Integer.parseInt(respuesta);
					
				} else {
					Log.d("cambiarPassword-error", response.getStatusLine().getReasonPhrase());
				}
			}
		} catch (Exception e) {
			String error = e.getMessage();
			Log.d("cambiarPassword-error", String.valueOf(error));
		}

		return resultado;
	}
	
	public boolean cambiarNombreUsuario(String nombreUsuario){
		boolean resultado = false;
		final String URL = "https://auth.example/ChangeUserName";
		HttpClient httpclient = null;
		HttpPost httpPost = null;
		try {
			httpclient = new DefaultHttpClient();
			
			
			httpPost = new HttpPost(URL);
			httpPost.setHeader("Authorization", "Bearer " + token);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("", nombreUsuario));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entityReponse = response.getEntity();             

			if (entityReponse != null) {
				if (response.getStatusLine().getStatusCode() == 200){
					String respuesta = Utilities.convertStreamToString(entityReponse.getContent()).replaceAll("\n", "");

					// Boolean.parseBoolean gives true only for "true" in any letter case, so any
					// other body gives false.
					resultado = Boolean.parseBoolean(respuesta);
					
				} else {
					Log.d("cambiarNombreUsuario-error", response.getStatusLine().getReasonPhrase());
				}
			}
		} catch (Exception e) {
			String error = e.getMessage();
			Log.d("cambiarNombreUsuario-error", String.valueOf(error));
		}

		return resultado;
	}

	public boolean LoginFacebook(String access_token) {
		String newToken = null;
		String newIdUsuario = null;
		String fechaToken = null;
		// mandar petición a servidor remoto para recoger token acceso
		final String URL = "https://auth.example/FacebookLogin";
		HttpClient httpclient = null;
		HttpPost httpPost = null;
		try {
			httpclient = new DefaultHttpClient();
			
			
			httpPost = new HttpPost(URL);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// The platform access token is sent as a single unnamed form field, and the server's
			// own token is stored in its place.
			nameValuePairs.add(new BasicNameValuePair("", access_token));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entityReponse = response.getEntity();             

			if (entityReponse != null) {
				if (response.getStatusLine().getStatusCode() == 200){
					String result = convertStreamToString(entityReponse.getContent());
					JSONObject jsonRespuesta = new JSONObject(result);
					newIdUsuario = jsonRespuesta.getString("userName");
					newToken = jsonRespuesta.getString("access_token");
					fechaToken = jsonRespuesta.getString(".expires");
					// Login kind 1 marks a Facebook session, as the field comment says; it is set
					// only on a successful reply.
					setTipoLogin(1);
				} else {
					Log.d("loginFacebook-error", response.getStatusLine().getReasonPhrase());
				}
			}
		} catch (Exception e) {
			String error = e.getMessage();
			Log.d("loginFacebook", String.valueOf(error));
		}
		
		// As with the other logins, a failure here also replaces the stored token and user id with
		// null.
		setToken(newToken);
		setIdUsuario(newIdUsuario);
		setCaducidadToken(fechaToken);
		
		return getTokenActivo();

	}
}
