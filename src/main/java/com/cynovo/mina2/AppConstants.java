/*
 * Holds fixed strings shared across the app: a device type identifier, the service base address, a
 * contact mail and advertising keys.
 */
package com.cynovo.mina2;

public class AppConstants {

	public static final String ID_TIPO_DISPOSITIVO = "1";
	
	public static final String SERVICE_ADDRESS = "https://api.service.example/";
	
	public static final String MAIL_CONTACTO = "contacto@support.example";

	public static final String TAPPX_KEY = "YOUR_TAPPX_KEY";	
	
	public static final String Vungle_APP_ID = "YOUR_VUNGLE_APP_ID";

	public static final String AdColony_APP_ID = "YOUR_ADCOLONY_APP_ID";
}
