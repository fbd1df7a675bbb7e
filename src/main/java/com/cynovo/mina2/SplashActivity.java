/*
 * Shows a loading screen and, when a stored token is active, fetches the user's games in the
 * background. It sorts them with the comparator from Utilities into the shared singleton, then
 * opens MainActivity and closes itself. Without an active token nothing is loaded, and
 * MainActivity opens with whatever list the singleton already holds.
 */
package com.cynovo.mina2;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynovo.mina2.entities.PartidaView1;
import com.cynovo.mina2.services.GameService;
import com.cynovo.mina2.services.TokenService;

import java.util.Collections;
import java.util.List;

/**
 * Pantalla de carga: carga las partidas del usuario y abre MainActivity.
 */
public class SplashActivity extends Activity {

    ProgressBar pgbCargando;
    TextView tvCargando;
    CargarPartidasAsync cargarPartidas;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Must come before setContentView, which the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.activity_splash);
        tvCargando = (TextView)findViewById(R.id.splash_tv_cargando);
        pgbCargando = (ProgressBar)findViewById(R.id.splash_progress);
        			
        cargarPartidas = new CargarPartidasAsync();
        cargarPartidas.execute();
	}	
	
	public class CargarPartidasAsync extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {	
			super.onPreExecute();
			
			tvCargando.setVisibility(View.VISIBLE);
			pgbCargando.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(Void... params){
			TokenService tokenService = new TokenService(SplashActivity.this);
			if(tokenService.getTokenActivo()){
				GameService gameService = new GameService(tokenService.getToken(), null);									
				List<PartidaView1> partidas = gameService.GetPartidas();
				Collections.sort(partidas, Utilities.newPartidaView1ComparatorOrderByFecha());
				// Runs off the UI thread; the list is stored in the singleton before onPostExecute
				// opens MainActivity.
				Mina2Singleton.getInstance().setListaPatidas(partidas);				
			}
			// The result is always true, and onPostExecute ignores it.
			return true;
		}
					
		@Override
		protected void onPostExecute(Boolean resultado){						
		    CerrarSplash();
		}
			
	}
	
	private void CerrarSplash(){
		 
		Intent mainIntent = new Intent().setClass(SplashActivity.this, MainActivity.class);
		startActivity(mainIntent);
	    // finish removes the splash from the back stack, so Back from MainActivity does not return
	    // here.
	    finish();
	}

	@Override
	protected void onDestroy() {
		// A splash destroyed while loading (e.g. rotated) leaves opening MainActivity to its
		// successor's task.
		cargarPartidas.cancel(false);
		tvCargando = null;
		pgbCargando = null;		
		super.onDestroy();
	}		
}
