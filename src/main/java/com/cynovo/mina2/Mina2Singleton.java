/*
 * Holds process-wide session state: user name and Facebook id, the cached game list, the
 * notification count, advertising counters, the last-ad time, ad state and the weekly ranking
 * notice. getInstance lazily creates the one instance. The getters for the game list and the ad
 * state rebuild their values when null, so callers such as ChatManager can iterate without checks
 * even after onDestoy.
 */
package com.cynovo.mina2;

import android.app.Application;

import com.cynovo.mina2.entities.EstadoPublicidad;
import com.cynovo.mina2.entities.NotificacionRankingSemanal;
import com.cynovo.mina2.entities.PartidaView1;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Mina2Singleton extends Application {
    /**
     * Created on the first getInstance call, which is synchronized so that concurrent first calls
     * create only one object.
     */
    private static Mina2Singleton instance;
    
    String nombreUsuario;
    String idFacebookUsuario;
    
    List<PartidaView1> listaPartidas = new ArrayList<PartidaView1>();
    int notificacionesCount;   
    /**
     * Seconds since the epoch, taken from Calendar; 0 is treated as unset.
     */
    long segundosUltimaPublicidad;
    int entradasPartidaAntesPublicidad;
    int numeroIntersitialsSinTappx;
    int numeroBannerSinAlternativo;
    EstadoPublicidad estadoPublicidad;    
    NotificacionRankingSemanal notificacionRankingSemanal;
    
    public static synchronized Mina2Singleton getInstance() {
        if (instance == null) {
            instance = new Mina2Singleton();
        }
        return instance;
    }

    private Mina2Singleton() {
    	// Stamps the time at creation, so the ad timer starts when the singleton is first used.
    	refreshSegundosUltimaPublicidad();
    }
    
    public List<PartidaView1> getListaPatidas(){
    	 if(listaPartidas == null){
    		 listaPartidas = new ArrayList<PartidaView1>();
         }
         return listaPartidas;
    }
    
    public void setListaPatidas(List<PartidaView1> value){
    	listaPartidas = value;
    }

    public int getNotificacionesCount(){
        return notificacionesCount;
    }    
    
    public void setNotificacionesCount(int value){
    	notificacionesCount = value;
    }
        
    public long getSegundosUltimaPublicidad(){
        // Only 0 triggers a refresh; any stored value, however old, is returned unchanged.
        if(segundosUltimaPublicidad == 0){
        	refreshSegundosUltimaPublicidad();
        }
    	
    	return segundosUltimaPublicidad;
    }
    
    public void refreshSegundosUltimaPublicidad(){
    	Calendar c = Calendar.getInstance();
    	// Integer division truncates, e.g. 5,999 ms gives 5 s.
    	segundosUltimaPublicidad = c.getTimeInMillis() / 1000;
    }
    
    public int getEntradasPartidaAntesPublicidad(){
        return entradasPartidaAntesPublicidad;
    }
       
    public void setEntradasPartidaAntesPublicidad(int value){
    	entradasPartidaAntesPublicidad = value;
    }
    
    public int getNumeroIntersitialsSinAlternativo(){
        return numeroIntersitialsSinTappx;
    }
    
    public void setNumeroIntersitialsSinAlternativo(int value){
    	numeroIntersitialsSinTappx = value;
    }
    
    public int getNumeroBannerSinAlternativo(){
        return numeroBannerSinAlternativo;
    }
    
    public void setNumeroBannerSinAlternativo(int value){
    	numeroBannerSinAlternativo = value;
    }
    
    public EstadoPublicidad getEstadoPublicidad(){
    	
    	if(estadoPublicidad == null){
    		// Goes through the setter so the new default is cached for later calls.
    		setEstadoPublicidad(new EstadoPublicidad(null));
    	}
    	
        return estadoPublicidad;
    }
    
    public void setEstadoPublicidad(EstadoPublicidad value){
    	estadoPublicidad = value;
    }
    
    public NotificacionRankingSemanal getNotificacionRankingSemanal(){
        return notificacionRankingSemanal;
    }
    
    public void setNotificacionRankingSemanal(NotificacionRankingSemanal value){
    	notificacionRankingSemanal = value;
    }

	public String getIdFacebookUsuario() {
		return idFacebookUsuario;
	}

	public void setIdFacebookUsuario(String idFacebookUsuario) {
		this.idFacebookUsuario = idFacebookUsuario;
	}
	
	public String getNombreUsuario() {
		return nombreUsuario;
	}

	public void setNombreUsuario(String nombreUsuario) {
		this.nombreUsuario = nombreUsuario;
	}
	
	public void onDestoy(){
		// The list and the ad state come back as fresh defaults on their next get, while
		// getNotificacionRankingSemanal returns null until it is set again.
		listaPartidas = null;
		estadoPublicidad = null;
		notificacionRankingSemanal = null;
	}
}
