/*
 * Handles a one-to-one chat between the local user and another user, combining the remote chat
 * service with a local message store. The highest locally stored message id decides what to fetch.
 * Sending and refreshing ask the server only for ids above it, while paging back reads local pages
 * of 20 and falls back to the server when a page is short. Each fetched message is written
 * locally, and a failed insert is logged without stopping the rest.
 */
package com.cynovo.mina2;

import android.content.Context;
import android.util.Log;

import com.cynovo.mina2.entities.EstadoChat;
import com.cynovo.mina2.entities.Mensaje;
import com.cynovo.mina2.entities.PartidaView1;
import com.cynovo.mina2.exceptions.ChatMensajeLimiteLongitudException;
import com.cynovo.mina2.services.ChatService;
import com.cynovo.mina2.sql.Mina2SQLHelper;

import java.util.ArrayList;
import java.util.List;

public class ChatManager {
	
	public static final int NUMERO_MENSAJES_PAGINA = 20;
	
	ChatService chatService;
	String _idUsuarioLocal;
	Mina2SQLHelper sqlHelper;
	
	public ChatManager(Context context, String token, String idUsuarioLocal) {
		chatService = new ChatService(token);
		sqlHelper = new Mina2SQLHelper(context);
		_idUsuarioLocal = idUsuarioLocal;
	}

	public List<Mensaje> EnviarMensaje(String idUsuario, String mensaje) throws IllegalArgumentException, ChatMensajeLimiteLongitudException{
		if(mensaje == null){
			throw new IllegalArgumentException("mensaje no puede ser null");
		}else if(mensaje.length() > 140){
			throw new ChatMensajeLimiteLongitudException();
		}
		
		List<Mensaje> mensajesSinLeer = new ArrayList<Mensaje>();
		if(chatService.InsertMensaje(idUsuario, mensaje)){
			// With no local messages this is null, treated as 0, so the fetch starts at id 1; with
			// a local maximum of 57 it starts at 58.
			Integer idMensaje = sqlHelper.mensajeGetMaxIdMensaje(_idUsuarioLocal, idUsuario);
    		if(idMensaje == null){
    			idMensaje = 0;
    		}
    		idMensaje++;
    		mensajesSinLeer = chatService.GetMensajes(idUsuario, idMensaje);
    		if(mensajesSinLeer != null && mensajesSinLeer.size() > 0){
    			for(int i = 0; i < mensajesSinLeer.size();i ++){
    				try {
	    				sqlHelper.mensajeInsert(_idUsuarioLocal, mensajesSinLeer.get(i));		 
    				}catch(Exception ex){
    					String error = ex.getMessage();
    					Log.d("EnviarMensaje-InsertLocal", String.valueOf(error));
    				}
    			}
    		}
		}
		// Empty when the send fails; otherwise the service's list as returned, which the check
		// above allows to be null.
		return mensajesSinLeer;
	}
	
	public List<Mensaje> GetMensajesInicioLocal(String idUsuario){
		List<Mensaje> mensajesInicial = new ArrayList<Mensaje>();
			
		Integer idMensaje = sqlHelper.mensajeGetMaxIdMensaje(_idUsuarioLocal, idUsuario);
		if(idMensaje == null){
			idMensaje = 0;
		}
	
		// Purely local: with no stored message the server is not asked and an empty list comes
		// back.
		if(idMensaje > 0){
				mensajesInicial = sqlHelper.mensajeGetPaginado(_idUsuarioLocal, idUsuario, null, NUMERO_MENSAJES_PAGINA);
		}
							
		return mensajesInicial;
	}
	
	public List<Mensaje> GetMensajes(String idUsuario){
		List<Mensaje> mensajesInicial = new ArrayList<Mensaje>();		
	
		Integer idMensaje = sqlHelper.mensajeGetMaxIdMensaje(_idUsuarioLocal, idUsuario);
		
		if(idMensaje == null){
			idMensaje = 0;
		}	
		
		// The first open of a conversation asks for the last 20 messages; otherwise only those
		// after the stored maximum are requested.
		if(idMensaje == 0){
			mensajesInicial = chatService.GetUltimosXMensajes(idUsuario, NUMERO_MENSAJES_PAGINA);
		}else{
			mensajesInicial = chatService.GetMensajes(idUsuario, idMensaje + 1);
		}
		if(mensajesInicial != null && mensajesInicial.size() > 0){
			for(int i = 0; i < mensajesInicial.size();i ++){
				try {
						sqlHelper.mensajeInsert(_idUsuarioLocal, mensajesInicial.get(i));		 
				}catch(Exception ex){
					String error = ex.getMessage();
					Log.d("GetMensajesInicioChat-InsertLocal", String.valueOf(error));
			    }
			}
		}
				
		// Clears the unread counter on the cached game for this user; getListaPatidas never
		// returns null, so the loop needs no guard.
		for(PartidaView1 p : Mina2Singleton.getInstance().getListaPatidas()){
			if(p.getIdUsuario() != null && idUsuario != null && p.getIdUsuario().equals(idUsuario)){
				p.setMensajes(0);
			}
		}

		return mensajesInicial;
	}	
	
	public List<Mensaje> GetMensajes(String idUsuario, int ultimoId){
		List<Mensaje> mensajes = new ArrayList<Mensaje>();
			
		mensajes = sqlHelper.mensajeGetPaginado(_idUsuarioLocal, idUsuario, ultimoId, NUMERO_MENSAJES_PAGINA);
			
		// A null local result skips the server and is returned as is. For ultimoId 100 the
		// fallback uses bounds 80 and 99 and returns the server's list in place of the local one.
		if(mensajes != null && mensajes.size() != NUMERO_MENSAJES_PAGINA){
			
			mensajes = chatService.GetMensajes(idUsuario, ultimoId - NUMERO_MENSAJES_PAGINA, ultimoId - 1);
			
			if(mensajes != null && mensajes.size() > 0){
				for(int i = 0; i < mensajes.size();i ++){
						try {
							// The short local page may already hold some of these ids, so rows
							// that already exist are skipped rather than inserted twice.
							if(!sqlHelper.mensajeExistsByPrimaryKey(_idUsuarioLocal, idUsuario, mensajes.get(i).getIdMensaje())){
								sqlHelper.mensajeInsert(_idUsuarioLocal, mensajes.get(i));		 								
							}
						}catch(Exception ex){
							String error = ex.getMessage();
							Log.d("GetMensajes-InsertLocal", String.valueOf(error));
						}
				}
			}
		}		
	
		return mensajes;
	}
	
	public EstadoChat GetEstadoChat(String idUsuarioDestino){
		return chatService.GetBloqueos(idUsuarioDestino);
	}
}
