package com.cynovo.mina2.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.cynovo.mina2.AppConstants;
import com.cynovo.mina2.MainActivity;
import com.cynovo.mina2.ObscuredSharedPreferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Keeps this device's GCM registration id in the gcm_data preferences and syncs it with the game
 * server. A stored id is reused only while the app version, user and expiry all still match.
 */
public class GCMService
{
	private static final String TAG = "GCMService";
	
	// Constantes preferencias GCM
	private static final String PEFERENCES_NAME = "gcm_data";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_ID_USUARIO = "idUsuario";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_EXPIRATION_TIME = "onServerExpirationTimeMs";
	
	// Código petición de resolución de errores del Google Play Service
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	// Receiver de GCM
	GoogleCloudMessaging gcm;
	
	// Tiempos de caducidad del ID GCM; 6 días
	private final int EXPIRATION_TIME_MS = 1000 * 3600 * 24 * 6;
	
	//  ID del proyecto de GCM que se detecta en 'https://console.developers.google.com/' / PROJECT NUMBER
	private final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 
	private MainActivity _context;
	
	public GCMService(MainActivity m)
	{
		_context = m;
	}
	
	/**
	 * Obtiene el "registration ID" del proveedor GCM. Al obtener el ID, se controla si ha caducado,
	 *  si la versión de la aplicación ha sido actualizada o si el usuario ha cambiado, devolviendo
	 *  un cadena vacia para cada caso. 
	 *  Si la cadena devueta está vacia, se debe registrar el dispositivo de nuevo.
	 * @return registration ID
	 */
	public String getRegistrationId(String idUsuarioActual)
	{
		SharedPreferences prefs = new ObscuredSharedPreferences(_context, _context.getSharedPreferences (PEFERENCES_NAME, Context.MODE_PRIVATE));
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0)
		{
			Log.d(TAG, "Registro GCM no encontrado.");
			return "";
		}
		
		
		// Comprobar si la aplicación ha sido actualizada; si es así, hay que limpiar el valor 
		//  del registration ID y solicitar una nueva.
		String registeredUser = prefs.getString(PROPERTY_ID_USUARIO, "");
		// These defaults make an incomplete record fail the checks below. Integer.MIN_VALUE does
		// not match a normal versionCode, and -1 is always in the past.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		long expirationTime = prefs.getLong(PROPERTY_EXPIRATION_TIME, -1);
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
		String expirationDate = sdf.format(new Date(expirationTime));
		Log.d(TAG,
				"Registro GCM encontrado (usuario="
						+ registeredUser +
						", version=" 
						+ registeredVersion +
						", expira=" 
						+ expirationDate + ")");
		int currentVersion = getAppVersion(_context);
		if (registeredVersion != currentVersion)
		{
			Log.d(TAG, "Nueva version de la aplicacion.");
			return "";
		}
		else if (System.currentTimeMillis() > expirationTime)
		{
			Log.d(TAG, "Registro GCM expirado.");
			return "";
		}
		else if(!idUsuarioActual.equals(registeredUser))
		{
			Log.d(TAG, "Nuevo usuario.");
			return "";
		}

		
		return registrationId;
	}
	 
	/**
	 * The lookup is for this app's own package, so the checked exception is rethrown unchecked.
	 */
	private static int getAppVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager ().getPackageInfo (context.getPackageName (), 0);
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException ("Error al obtener versi\uFFFDn: " + e);
		}
	}
	
	/**
	 * Returns false whenever Play Services is not ready. A recoverable problem shows the system
	 * dialog, whose result comes back to the activity under request code 9000. Otherwise the
	 * activity is finished.
	 */
	public static boolean checkPlayServices(MainActivity context)
	{
		// Verificar si Google Play Services está instalado
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, context, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				Log.i("checkingPlayServices", "Dispositivo no soportado.");
				context.finish();
			}
			
			return false;
		}
		
		return true;
	}
	  
    /**
     * Establecer el "registration ID" proveedor por GCM para la misma versión de la aplicación, también
     * 'logeado' el tiempo de caducidad del registro en el servidor se almacena en
     * 'shared preferences'.
     * @param context el contexto de la aplicacion
     * @param regId el "registration ID" proveido por GCM
     */
	private void setRegistrationId(Context context, String idUsuario, String regId)
	{
		// Preferences come from _context, and the context argument only supplies the version.
		SharedPreferences prefs = new ObscuredSharedPreferences(_context, _context.getSharedPreferences (PEFERENCES_NAME, Context.MODE_PRIVATE));
		int appVersion = getAppVersion (context);
		SharedPreferences.Editor editor = prefs.edit ();
		editor.putString (PROPERTY_ID_USUARIO, idUsuario);
		editor.putString (PROPERTY_REG_ID, regId);
		editor.putInt (PROPERTY_APP_VERSION, appVersion);
		// Expiry is six days from now: 1000*3600*24*6 = 518,400,000 ms, which fits in an int, and
		// the sum is computed as a long. A period above about 24 days would overflow the int
		// constant.
		editor.putLong (PROPERTY_EXPIRATION_TIME, System.currentTimeMillis () + EXPIRATION_TIME_MS);
		// commit writes synchronously, so the record is saved before the task returns.
		editor.commit ();
	}
	
	private void limpiarRegistration()
	{
		SharedPreferences prefs = new ObscuredSharedPreferences(_context, _context.getSharedPreferences (PEFERENCES_NAME, Context.MODE_PRIVATE));
		SharedPreferences.Editor editor = prefs.edit ();

		// Removes every key in gcm_data, including user, version and expiry.
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Runs off the UI thread because gcm.register blocks on the network. Arguments in order are
	 * user id, previous registration id and bearer token. It always returns an empty string.
	 */
	public class TareaRegistroGCM extends AsyncTask<String, Integer, String>
	{
	    @Override
	    protected	 String doInBackground(String... data)
	    {
	    	String msg = "";
	        try {
	        	String idUsuario = data[0];
	        	String regIdAnterior = data[1];
	        	String token = data[2];
	        	
	        	if (gcm == null) {
	        		gcm = GoogleCloudMessaging.getInstance(_context);
	        	}
	        	
	            String regid = gcm.register(SENDER_ID);
	            Log.d(TAG, "Registrado en GCM.");
	            
	            // Registrar en servidor
	            boolean registrado = registrarIdServidorMina2(token, idUsuario, regid, regIdAnterior);
	            // The new id is stored locally only after the server answered 204. Otherwise the
	            // previous record stays as it was.
	            if(registrado)
	            	setRegistrationId(_context, idUsuario, regid);
	        } 
	        catch (IOException ex)
	        {
	            // Only IOException is caught, so other exceptions escape the task.
	            Log.d(TAG, "Error registro en GCM:" + ex.getMessage());
	        }
	        
	        return msg;
	 
	    }
	}
	
	/**
	 * Sends the old and new ids form-encoded with the bearer token. Only status 204 counts as
	 * success, and any exception yields false.
	 */
	public boolean registrarIdServidorMina2(String token, String idUsuario, String idDispositivoActual, String idDispositivoAnterior) 
	{
		try
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(
					"https://game-server.example/api/Device");
			httpPost.setHeader("Authorization", "Bearer " + token);
	
			// Agregar parámetros que no son archivos a la petición.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("IdTipoDispositivo", AppConstants.ID_TIPO_DISPOSITIVO));
			nameValuePairs.add(new BasicNameValuePair("IdDispositivoAnterior", idDispositivoAnterior));
			nameValuePairs.add(new BasicNameValuePair("IdDispositivoActual", idDispositivoActual));
			
			// Añadir parametros
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
			// Ejecutar petición
			HttpResponse response = httpclient.execute(httpPost);
	
			if(response.getStatusLine().getStatusCode() == 204)
			{
				return true;
			}
			else
			{
				Log.d("RegistroDispositivo-error", response.getStatusLine().getReasonPhrase());
				return false;
			}
		}
		catch (Exception ex)
		{
			String error = ex.getMessage();
			Log.d("loginFacebook", String.valueOf(error));
			
			return false;
		}
	}
	
	public boolean desregistrarIdServidorMina2(String token, String idUsuario) 
	{
		try
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(
					"https://game-server.example/api/Device/Delete");
			httpPost.setHeader("Authorization", "Bearer " + token);
			
			// Obtener registration_id de preferencias
			String idDispositivoAnterior = new ObscuredSharedPreferences(_context, _context.getSharedPreferences (PEFERENCES_NAME, Context.MODE_PRIVATE)).getString(PROPERTY_REG_ID, "");
	
			// Agregar parámetros que no son archivos a la petición.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("IdTipoDispositivo", AppConstants.ID_TIPO_DISPOSITIVO));
			nameValuePairs.add(new BasicNameValuePair("IdDispositivoAnterior", idDispositivoAnterior));
			nameValuePairs.add(new BasicNameValuePair("IdDispositivoActual", ""));
			
			// Añadir parametros
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
			// Ejecutar petición
			HttpResponse response = httpclient.execute(httpPost);
	
			// The local record is cleared only when the server confirms with 204.
			if(response.getStatusLine().getStatusCode() == 204)
			{
				// Limpier registration_id de preferencias
				limpiarRegistration();
				return true;
			}
			else
			{
				Log.d("deregistroDispositivo-error", response.getStatusLine().getReasonPhrase());
				return false;
			}
		}
		catch (Exception ex)
		{
			String error = ex.getMessage();
			Log.d("deregistroDispositivo-error", String.valueOf(error));
			return false;
		}
	}
}
