/*
 * Stateless static helpers used by the list adapters and screens. They cover display formatting,
 * such as a localized "time since" label and dp/pixel conversion, plus I/O chores, input checks,
 * SHA-256 hex hashing, analytics hits and an ordering of game rows by last move date. Every method
 * works only on its arguments and the Context or Activity passed in, so calls can come in any
 * order.
 */
package com.cynovo.mina2;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;

import com.cynovo.mina2.entities.PartidaView1;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import org.apache.http.HttpEntity;

public class Utilities {
	
	/**
	 * Returns null for a null date; otherwise it uses the largest unit still under its limit. For
	 * example, a difference of 5,400,000 ms gives segundos 5400, minutos 90 and horas 1, so the
	 * single-hour string is formatted with 1. A date in the future gives a negative difference,
	 * which is under 60 seconds and picks the seconds string.
	 */
	public static String DateToUltimoMovimiento(Context context, Date UltimoMovimiento) {
		String mostrarUltimoMovimiento = null;
		if (UltimoMovimiento != null) {
			Calendar now = Calendar.getInstance();
			long diff =  now.getTimeInMillis()  - UltimoMovimiento.getTime();
			// The divisions are on longs, so each unit is already floored before Math.round; 23 h
			// 59 min still counts as 23 hours.
			long dias = Math.round(diff /1000/60/60/24);
			long horas = Math.round(diff /1000/60/60);
			long minutos = Math.round(diff /1000/60);
			long segundos = Math.round(diff /1000);
			if (segundos < 60){
				mostrarUltimoMovimiento = context.getString(R.string.tiempo_ultima_segundos);
			} else if (minutos < 60){
				if (minutos == 1){
					mostrarUltimoMovimiento = String.format(context.getString(R.string.tiempo_ultima_minuto), minutos);
				} else {
					mostrarUltimoMovimiento = String.format(context.getString(R.string.tiempo_ultima_minutos), minutos);
				}
			} else if (horas < 24){
				if (horas == 1){
					mostrarUltimoMovimiento = String.format(context.getString(R.string.tiempo_ultima_hora), horas);
				} else {
					mostrarUltimoMovimiento = String.format(context.getString(R.string.tiempo_ultima_horas), horas);
				}
			} else {
				if (dias == 1){
					mostrarUltimoMovimiento = String.format(context.getString(R.string.tiempo_ultima_dia), dias);
				} else {
					mostrarUltimoMovimiento = String.format(context.getString(R.string.tiempo_ultima_dias), dias);
				}
			}
		}
		return mostrarUltimoMovimiento;
	}
	/**
	 * Reads line by line with the platform default charset and appends "\n" after each line, so
	 * any CR/LF endings become LF. If an IOException occurs, it returns the text read so far. The
	 * finally block closes the stream in every case.
	 */
	public static String convertStreamToString(InputStream is) {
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
	 * Null is ignored, and any exception from consumeContent is swallowed, so releasing the entity
	 * never throws.
	 */
	public static final void FinishConnection(HttpEntity response) {
		if (response !=  null ) {
			try{
				response.consumeContent();
			}catch (Exception ignored) {
			}
		}
	}
	
	public static final boolean isValidEmail(CharSequence target) {
	    // A null or empty value fails before the regex runs.
	    return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	public static int dpToPx(int dp, Context context)
	{
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    // Scales by xdpi/160, using the physical horizontal dpi; at xdpi 320, 20 dp becomes 40 px.
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return px;
	}
	
	public static int pxToDp(int px, Context context)
	{
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    // This is the inverse of dpToPx, rounded to an int: 40 px at xdpi 320 gives 20 dp. Small
	    // values may not round-trip exactly.
	    int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return dp;
	}
	
	public static void ocultarTeclado(Activity context){
		try{
			  InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			  if (inputManager != null){
				  // If no view has focus, getCurrentFocus returns null; the resulting exception is
				  // caught and the keyboard stays as it is.
				  inputManager.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			  }
			  
			} catch (Exception ignored) {
			}
	}
	
	private static String bytesToHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF maps negative bytes to 0..255. Single-digit results get a leading
			// '0', so each byte yields two lowercase characters, for example 0x0A becomes "0a".
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if(hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}
	
	/**
	 * getBytes uses the platform default charset. The result is 64 hex characters, or null if
	 * SHA-256 is unavailable.
	 */
	public static String hash256(String password){
		String digest = null;
		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			sha256.update(password.getBytes());
			byte[] digestBytes = sha256.digest();
			digest =  bytesToHexString(digestBytes);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		return digest;
	}
	
	public static void trackAnalytics(Activity context, int idPantalla){
		Tracker t = ((Mina2App)context.getApplication()).getTracker(Mina2App.TrackerName.APP_TRACKER);
		// The screen name stays set on the shared app tracker, so later hits sent through it carry
		// this screen too.
		t.setScreenName(context.getString(idPantalla));
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	public static void trackAnalytics(Activity context, int idPantalla, String categoria, int idAccion){
		Tracker t = ((Mina2App)context.getApplication()).getTracker(Mina2App.TrackerName.APP_TRACKER);
		t.setScreenName(context.getString(idPantalla));
		// The event's action label is the string resource idAccion, sent under the given category.
		t.send(new HitBuilders.EventBuilder(categoria, context.getString(idAccion)).build());
	}
	
	public static  Comparator<PartidaView1> newPartidaView1ComparatorOrderByFecha() {
		  return new Comparator<PartidaView1>() {
		      @Override
		      public int compare(PartidaView1 o1, PartidaView1 o2) {
		    	  Date o1Date = o1.getFechaUltimoMovimiento();
		    	  Date o2Date = o2.getFechaUltimoMovimiento();
		    	  // Games without a date sort first, and dated ones sort in ascending order; for
		    	  // example, null, March and January sort as null, January, March.
		    	  if (o1Date == null && o2Date == null){
		    		  return 0;
		    	  } else if (o1Date == null){
		    		  return -1;
		    	  } else if (o2Date == null){
		    		  return 1;
		    	  } else {
		    		  return o1Date.compareTo(o2Date);
		    	  }
		      }
		  };
	}


}
