/*
 * Turns push messages into system notifications. onHandleIntent checks that the intent is a data
 * message, reads its numeric type from extra "T" and passes the other extras to one of four
 * builders. Each builder posts nothing unless AppConfig has notifications on, adds sound and
 * vibration per AppConfig, and sets a tap action that opens MainActivity. Game-turn alerts share a
 * counter in Mina2Singleton and one untagged id, so they collapse into a single summary, while
 * lost-game and expiry alerts are tagged per game and stack. Every message ends with
 * GCMBroadcastReceiver.completeWakefulIntent.
 */
package com.cynovo.mina2.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.cynovo.mina2.AppConfig;
import com.cynovo.mina2.MainActivity;
import com.cynovo.mina2.Mina2Singleton;
import com.cynovo.mina2.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService
{
	/**
	 * The codes matched by the switch in onHandleIntent also serve as the notification id and the
	 * PendingIntent request code of the alert they build.
	 */
	public static final int NOTIF_ALERTA_GENERICA = 4;
    public static final int NOTIF_ALERTA_MENSAJE_NUEVO = 5;	
	public static final int NOTIF_ALERTA_PARTIDA_APUNTO_CADUCAR = 3;
	public static final int	NOTIF_ALERTA_PARTIDA_ID = 1;
	public static final int NOTIF_ALERTA_PARTIDA_PERDIDA_ID = 2;
	
	public GCMIntentService()
	{
		// The name labels the IntentService worker thread, where onHandleIntent runs one intent at
		// a time.
		super("GCMIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		GoogleCloudMessaging gcm=GoogleCloudMessaging.getInstance(this);
		// Only MESSAGE_TYPE_MESSAGE is acted on; send-error and deleted-messages types fall
		// through to completeWakefulIntent.
		String messageType=gcm.getMessageType(intent);
		
		Bundle extras = intent.getExtras();
		
		// An intent with no extras skips straight to completeWakefulIntent.
		if (!extras.isEmpty())
		{
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				if(extras.containsKey("T"))
				{
					// "T" arrives as text; a number that matches no case builds nothing.
					int tipo = Integer.parseInt(extras.getString("T"));
					
					switch(tipo)
					{
						case NOTIF_ALERTA_PARTIDA_ID:
							// Only IdPartida is checked; Aceptada, MiTurno and NombreRival are
							// read as sent.
							if(extras.containsKey("IdPartida"))
							{
								String idPartida = extras.getString("IdPartida");
								String aceptada = extras.getString("Aceptada");
								String myTurno = extras.getString("MiTurno");
								String nombreRival = extras.getString("NombreRival");

								// An alert is shown only when MiTurno is exactly "true"; any other
								// text drops the message without a notification.
								if (myTurno.equals("true"))
								{
									NotificacionPartida(idPartida, aceptada, nombreRival);
								}							
							}
							break;
						case NOTIF_ALERTA_GENERICA:
							// TI, ME and CI carry the title, body and right-hand info text exactly
							// as the server sends them.
							if(extras.containsKey("TI"))
							{
								String titulo = extras.getString("TI");
								String mensaje = extras.getString("ME");
								String contentInfo = extras.getString("CI");

								NotificacionGenerica(titulo, mensaje, contentInfo);
							}
							break;
						case NOTIF_ALERTA_PARTIDA_PERDIDA_ID:
							if (extras.containsKey("Id"))
							{
								String idPartida = extras.getString("Id");
								// P1 is the user's score and P2 the rival's, both sent as decimal
								// text.
								int puntosUsuario = Integer.parseInt(extras.getString("P1"));
								int puntosRival = Integer.parseInt(extras.getString("P2"));
								String nombreRival = extras.getString("NR");
								
								NotificacionPartidaPerdida(idPartida, nombreRival, puntosUsuario, puntosRival);
							}
							break;
						case NOTIF_ALERTA_PARTIDA_APUNTO_CADUCAR:
							if (extras.containsKey("Id"))
							{
								String idPartida = extras.getString("Id");
								// D is the number of days left before the game expires; it chooses
								// between the singular and plural text.
								int diasCaducar = Integer.parseInt(extras.getString("D"));
								String nombreRival = extras.getString("NR");
								NotificacionPartidaApuntoCaducar(idPartida, nombreRival, diasCaducar);
							}
							break;
					}
				}
			}
		}
		
		// Reached after every branch, ignored messages included, so each delivered intent is
		// handed back to GCMBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * Builds the turn or invitation alert. Game alerts share a fixed id and no tag, so each one
	 * replaces the last on screen, and the shared counter decides whether the alert names the
	 * rival or summarises. With the counter at 0 the alert names the rival and the counter becomes
	 * 1; with it at 1 the next alert shows the app name and a pending-games message for 2.
	 */
	private void NotificacionPartida(String idPartida, String aceptada, String nombreRival)
	{
        AppConfig config = new AppConfig(this.getApplicationContext());
        
        // With notifications off the method returns before the counter is read, so suppressed
        // alerts are not counted.
        if (config.getNotificaciones())
        {
			int mNotificationId = NOTIF_ALERTA_PARTIDA_ID;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			String titulo = "";
			String mensaje = "";
			
			// Aceptada "true" picks the your-turn title and played text; any other value picks the
			// accept-invitation strings.
			if (aceptada.equals("true"))
			{
				titulo = getResources().getString(R.string.notificacion_titulo_es_tu_turno);
				mensaje = String.format(getResources().getString(R.string.notificacion_mensaje_jugado), nombreRival);
			}
			else
			{
				titulo = getResources().getString(R.string.notificacion_titulo_aceptas);
				mensaje = String.format(getResources().getString(R.string.notificacion_mensaje_quiere_jugar), nombreRival);
			}
			// The count lives in Mina2Singleton between messages; this method only ever raises it,
			// so it keeps growing until something else resets it.
			int notificacionesCount = Mina2Singleton.getInstance().getNotificacionesCount();
			notificacionesCount = notificacionesCount + 1;
			// Above one pending alert the per-rival text is dropped, because the single
			// notification now stands for several games.
			if (notificacionesCount > 1)
			{
				titulo = getResources().getString(R.string.app_name);
				mensaje = String.format(getResources().getString(R.string.notificacion_mensaje_partidas_pendientes), notificacionesCount);
			}
			Mina2Singleton.getInstance().setNotificacionesCount(notificacionesCount);
			
			// Toque en el icono de notificación abre la partida 
			Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/raw/agua");
			// The light blinks yellow 500 ms on and 4000 ms off, and auto-cancel removes the alert
			// once it is tapped.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_logo_notificaciones)
			.setContentTitle(titulo)
			.setContentText(mensaje)
			.setNumber(notificacionesCount) // Se mostrará el valor si las notificaciones aún están expandidas en el cajón (la mayoría de los navegadores se extrae una de la vez, por lo que nunca van a ver la cuenta).
			.setContentInfo(Integer.toString(notificacionesCount)) // Texto en bold que aparece a la derecha de la notificación
			.setAutoCancel(true)
			.setLights(Color.YELLOW, 500, 4000);
			
			// The raw sound resource agua is added only when the sound setting is on,
			// independently of vibration.
			if (config.getSonidoNotificacion())
			{
			 	mBuilder.setSound(alarmSound);
			}
			
			if (config.getVibracionNotificacion())
			{
				// The pattern waits 1000 ms, then vibrates for 1000 ms.
				mBuilder.setVibrate( new long[] { 1000,1000 });
			}
			Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
			notificationIntent.putExtra("IdPartida", idPartida);
			// CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top, which then gets
			// IdPartida through onNewIntent instead of a new instance being created.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// Extras do not tell PendingIntents apart: the request code keeps this one apart from
			// the other types' ones. Every game alert shares it, FLAG_UPDATE_CURRENT puts the latest
			// IdPartida into it, and FLAG_ONE_SHOT lets it fire only once.
			PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getApplicationContext(), mNotificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(pendingNotificationIntent);
			
			// mId allows you to update the notification later on.
			mNotificationManager.notify(mNotificationId, mBuilder.build());       
        }
     }

	
	/**
	 * Builds one alert per lost game: the tag is idPartida, so alerts for different games stack
	 * and a repeat for the same game replaces its own. The content info shows the two scores low
	 * to high, whoever scored them.
	 */
	private void NotificacionPartidaPerdida(String idPartida, String nombreRival, int puntosUsuario, int puntosRival)
	{
        AppConfig config = new AppConfig(this.getApplicationContext());

        if (config.getNotificaciones())
        {
        	int mNotificationId = NOTIF_ALERTA_PARTIDA_PERDIDA_ID;
        	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
 	        
        	String resultado = "%1$d-%2$d";
        	String titulo = getResources().getString(R.string.notificacion_titulo_perdida);
        	String mensaje = String.format(getResources().getString(R.string.notificacion_mensaje_perdida), nombreRival);
        	// For P1=9 and P2=4 the text is "4-9"; for P1=3 and P2=7 it is "3-7"; a tie prints the
        	// same either way.
        	if (puntosUsuario > puntosRival)
        	{
        		resultado = String.format(resultado, puntosRival, puntosUsuario);
        	}
        	else
        	{
        		resultado = String.format(resultado, puntosUsuario, puntosRival);
        	}
        	
        	// Toque en el icono de notificación abre la partida 
        	Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/raw/agua");
        	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
	        	.setSmallIcon(R.drawable.ic_logo_notificaciones)
	        	.setContentTitle(titulo)
		        .setContentText(mensaje)
		        .setContentInfo(resultado) // Texto en bold que aparece a la derecha de la notificación
		        .setAutoCancel(true)
		        .setLights(Color.YELLOW, 500, 4000);

	        if (config.getSonidoNotificacion())
	        {
	        	mBuilder.setSound(alarmSound);
	        }

	        if (config.getVibracionNotificacion())
	        {
	        	mBuilder.setVibrate( new long[] { 1000,1000 });
	        }
	        
	    	Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        	notificationIntent.putExtra("IdPartida", idPartida);
        	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	// The data and the request code give each game's notification its own PendingIntent.
        	notificationIntent.setData(Uri.fromParts("mina2", idPartida, null));
        	
        	PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getApplicationContext(), mNotificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        	mBuilder.setContentIntent(pendingNotificationIntent);
	 
	       // mId allows you to update the notification later on.
	       mNotificationManager.notify(idPartida, mNotificationId, mBuilder.build());
        }
	}
	
	/**
	 * Warns that a game will soon expire. Like lost-game alerts it is tagged by idPartida, so each
	 * game keeps its own notification.
	 */
	private void NotificacionPartidaApuntoCaducar(String idPartida, String nombreRival, int diasCaducar)
	{
        AppConfig config = new AppConfig(this.getApplicationContext());

        if (config.getNotificaciones())
        {
        	int mNotificationId = NOTIF_ALERTA_PARTIDA_APUNTO_CADUCAR;
        	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
 	        
        	Resources res = getResources();
        	
        	String titulo = res.getString(R.string.notificacion_titulo_partidas_apunto_caduca);
			String mensaje;
			
			// D=3 formats the plural text with the day count and the rival; D=1, and also 0 or a
			// negative value, uses the one-day text with the rival only.
			if (diasCaducar > 1)
			{
				mensaje = String.format(res.getString(R.string.notificacion_mensaje_partidas_apunto_caduca), diasCaducar, nombreRival);
			}
			else
			{
				mensaje = String.format(res.getString(R.string.notificacion_mensaje_partidas_apunto_caduca_1_dia), nombreRival);
			}
        	
        	// Toque en el icono de notificación abre la partida 
        	Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/raw/agua");
        	// BigTextStyle lets the full message show when the notification is expanded, since it
        	// may not fit on one line.
        	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
	        	.setSmallIcon(R.drawable.ic_logo_notificaciones)
	        	.setContentTitle(titulo)
		        .setContentText(mensaje)
		        .setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
		        .setAutoCancel(true)
		        .setLights(Color.YELLOW, 500, 4000);

	        if (config.getSonidoNotificacion())
	        {
	        	mBuilder.setSound(alarmSound);
	        }

	        if (config.getVibracionNotificacion())
	        {
	        	mBuilder.setVibrate( new long[] { 1000,1000 });
	        }
	        
	    	Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        	notificationIntent.putExtra("IdPartida", idPartida);
        	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	notificationIntent.setData(Uri.fromParts("mina2", idPartida, null));
        	
        	PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getApplicationContext(), mNotificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        	mBuilder.setContentIntent(pendingNotificationIntent);
	 
	       // mId allows you to update the notification later on.
	       mNotificationManager.notify(idPartida, mNotificationId, mBuilder.build());
        }
	}
	
	/**
	 * Shows free text from the server. The title is both the notification tag and the intent data,
	 * so messages with the same title replace each other and different titles stack. No IdPartida
	 * is added, so a tap just opens MainActivity.
	 */
	private void NotificacionGenerica(String titulo, String mensaje, String contentInfo)
	{
        AppConfig config = new AppConfig(this.getApplicationContext());
        
        if (config.getNotificaciones())
        {
			int mNotificationId = NOTIF_ALERTA_GENERICA;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Toque en el icono de notificación abre la aplicación
			Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/raw/agua");
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_logo_notificaciones)
			.setContentTitle(titulo)
			.setContentText(mensaje)
			.setContentInfo(contentInfo)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
			.setAutoCancel(true)
			.setLights(Color.YELLOW, 500, 4000);
			
			if (config.getSonidoNotificacion())
			{
			 	mBuilder.setSound(alarmSound);
			}
			
			if (config.getVibracionNotificacion())
			{
				mBuilder.setVibrate( new long[] { 1000,1000 });
			}
			
			Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Using the title as data keeps the PendingIntents for different titles apart, even
			// though they share request code 4.
			notificationIntent.setData(Uri.fromParts("mina2", titulo, null));
			
			PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getApplicationContext(), mNotificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
			mBuilder.setContentIntent(pendingNotificationIntent);
			
			// mId allows you to update the notification later on.
			mNotificationManager.notify(titulo, mNotificationId, mBuilder.build());       
        }
     }
}
