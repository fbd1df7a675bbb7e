/*
 * Feeds an ExpandableListView with the user's games grouped into sections. updatePartidas rebuilds
 * an ordered list of section keys and a map from each key to its games; every getter resolves a
 * group position through that list into the map. getGroupView and getChildView bind recycled rows
 * through holder classes and pass clicks on the profile picture and on the delete-finished icon to
 * the listener. updatePartidas does not notify the view, so callers must refresh it afterwards.
 * destroy nulls all state, so it must be the last call; after it the counts report zero.
 */
package com.cynovo.mina2.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;
import com.cynovo.mina2.controls.ProfilePictureView;
import com.cynovo.mina2.entities.EstadoPartida;
import com.cynovo.mina2.entities.PartidaView1;
import com.cynovo.mina2.fragments.FragmentListaPartidas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExpandableListPartidasAdapter extends BaseExpandableListAdapter  {
	  /**
	   * Index = group position; contains only groups that currently have at least one game.
	   */
	  private List<EstadoPartida> estadosPartidas;
	  /**
	   * Each key in estadosPartidas has an entry here, so the lookups by group position never
	   * return a missing list.
	   */
	  private Map<EstadoPartida, List<PartidaView1>> partidasAgrupadas;
	  private Activity  context;
	  /**
	   * May be null; every click handler checks it before use.
	   */
	  private FragmentListaPartidas.OnListaPartidasRequestedListener mListener = null;
	 
	  public ExpandableListPartidasAdapter (Activity context, FragmentListaPartidas.OnListaPartidasRequestedListener listener) {
		  this.context = context;
		  mListener = listener;
		  estadosPartidas = new ArrayList<EstadoPartida>();
		  partidasAgrupadas = new LinkedHashMap<EstadoPartida, List<PartidaView1>>();
	  }
	  
	  /**
	   * Sorts games into per-state lists in input order, then adds only the non-empty groups in a
	   * fixed order: CHAT, MI_TURNO, ESPERANDO_APROBACION, SU_TURNO, FINALIZADA. A game can appear
	   * twice, in its state group and in CHAT. For example, A (MI_TURNO, 2 messages), B
	   * (FINALIZADA) and C (SU_TURNO) give CHAT[A], MI_TURNO[A], SU_TURNO[C], FINALIZADA[B].
	   */
	  public void updatePartidas(List<PartidaView1> partidas){
		  // Clearing both structures first means a state with no games left disappears as a group.
		  estadosPartidas.clear();
		  partidasAgrupadas.clear();
		  List<PartidaView1> miTurno = new ArrayList<PartidaView1>();
		  List<PartidaView1> suTurno = new ArrayList<PartidaView1>();
		  List<PartidaView1> esperandoAprobacion = new ArrayList<PartidaView1>();
		  List<PartidaView1> finalizadas = new ArrayList<PartidaView1>();
		  List<PartidaView1> chat = new ArrayList<PartidaView1>();
		  
		  boolean miTurnoDisponible = false;
		  boolean suTurnoDisponible = false;
		  boolean esperandoDisponible = false;
		  boolean finalizadasDisponible = false;
		  boolean chatDisponible = false;
		  
		  for (Iterator<PartidaView1> iter = partidas.iterator(); iter.hasNext();) {
			  PartidaView1 partida = iter.next();
			  switch (partida.getEstado()) {
				case MI_TURNO:
					miTurno.add(partida);
					miTurnoDisponible = true;
					break;
				case SU_TURNO:
					suTurno.add(partida);
					suTurnoDisponible = true;
					break;
				case ESPERANDO_APROBACION:
					esperandoAprobacion.add(partida);
					esperandoDisponible = true;
					break;
				case FINALIZADA:
					finalizadas.add(partida);
					finalizadasDisponible = true;
					break;
				// Any other state puts the game in no state group; it can still appear under CHAT
				// if it has messages.
				default:
					break;
				}
			 //Estado Chats (por leer) se muestra con independencia del estado de la partida
			 if (partida.getMensajes() > 0){
				 chat.add(partida);
				 chatDisponible = true;
			 }
		  }
		  //Estamos agregando por orden en que se muestra
		  if (chatDisponible){
			  estadosPartidas.add(EstadoPartida.CHAT);
			  partidasAgrupadas.put(EstadoPartida.CHAT, chat);
		  }
		  if (miTurnoDisponible){
			  estadosPartidas.add(EstadoPartida.MI_TURNO);
			  partidasAgrupadas.put(EstadoPartida.MI_TURNO, miTurno);
		  }
		  if (esperandoDisponible){
			  estadosPartidas.add(EstadoPartida.ESPERANDO_APROBACION);
			  partidasAgrupadas.put(EstadoPartida.ESPERANDO_APROBACION, esperandoAprobacion);
		  }
		  if (suTurnoDisponible){
			  estadosPartidas.add(EstadoPartida.SU_TURNO);
			  partidasAgrupadas.put(EstadoPartida.SU_TURNO, suTurno);
		  }
		  if (finalizadasDisponible){
			  estadosPartidas.add(EstadoPartida.FINALIZADA);
			  partidasAgrupadas.put(EstadoPartida.FINALIZADA, finalizadas);
		  }
		 
	  }

	  @Override
	  public Object getChild(int groupPosition, int childPosition) {
	    // After destroy this returns null. Before that, the positions must be within range or the
	    // list lookups throw.
	    return (partidasAgrupadas != null && estadosPartidas != null) ? partidasAgrupadas.get(estadosPartidas.get(groupPosition)).get(childPosition) : null;
	  }

	  @Override
	  public long getChildId(int groupPosition, int childPosition) {
	    // Ids are positions within the group, not game identities.
	    return childPosition;
	  }
	 
	  @Override
	  public View getChildView(int groupPosition, int childPosition, 
	      boolean isLastChild, View convertView, ViewGroup parent) {
	    //Get the current item
	    final PartidaView1 partida = (PartidaView1) getChild(groupPosition, childPosition);
	    //Check to see if our view is null
	    ViewHolder holder;
	    if (convertView == null) {
	    	// Inflated without a parent. Every field below is set on each bind because a recycled
	    	// row keeps the previous game's text and visibility.
	    	convertView = context.getLayoutInflater().inflate(R.layout.expandable_partidas_child, null);
	    	holder = new ViewHolder();
	        holder.lblNombre = (TextView) convertView.findViewById(R.id.expandable_partidas_child_nombre);
	        holder.lblMensaje = (TextView) convertView.findViewById(R.id.expandable_partidas_child_mensaje);
	        holder.lblMiPuntuacion = (TextView) convertView.findViewById(R.id.expandable_partidas_child_mi_puntuacion);
	        holder.lblSuPuntuacion = (TextView) convertView.findViewById(R.id.expandable_partidas_child_su_puntuacion);
	        holder.lblUltimoMovimiento = (TextView) convertView.findViewById(R.id.expandable_partidas_child_ultimo_movimiento);
	        holder.imgFacebook = (ProfilePictureView) convertView.findViewById(R.id.expandable_partidas_child_foto_facebook);
	        holder.imTorneo  = (ImageView) convertView.findViewById(R.id.expandable_partidas_child_torneo);
	        holder.imChat = (ImageView) convertView.findViewById(R.id.expandable_partidas_child_chat);
	        holder.fmlConectado = (FrameLayout) convertView.findViewById(R.id.expandable_partidas_child_conectado);
	        convertView.setTag(holder);
	    } else {
	    	holder = (ViewHolder) convertView.getTag();
	    }
	    holder.lblNombre.setText(partida.getNombre());
	    holder.lblUltimoMovimiento.setText(Utilities.DateToUltimoMovimiento(context, partida.getFechaUltimoMovimiento()));
	    // A game not yet accepted shows which side must approve: "your approval" when it is the
	    // user's turn, "their approval" otherwise. Accepted games clear the message.
	    if (!partida.getAceptada()){
	    	if (partida.getEsMiTurno()){
	    		holder.lblMensaje.setText(context.getString(R.string.esperando_tu_aprobacion));
	    	} else {
	    		holder.lblMensaje.setText(context.getString(R.string.esperando_su_aprobacion));
	    	}
	    } else {
	    	holder.lblMensaje.setText("");
	    }
	    if (partida.EsTorneo()){
	    	holder.imTorneo.setVisibility(View.VISIBLE);
	    } else {
	    	holder.imTorneo.setVisibility(View.GONE);
	    }
	    if (partida.getMensajes() > 0){
	    	holder.imChat.setVisibility(View.VISIBLE);
	    } else {
	    	holder.imChat.setVisibility(View.GONE);
	    }
	    holder.lblMiPuntuacion.setText(Integer.toString(partida.getMiPuntuacion()));
	    holder.lblSuPuntuacion.setText(Integer.toString(partida.getSuPuntuacion()));
	    // When the accept option applies, both scores are hidden even though their text was just
	    // set.
	    if (partida.getMostrarAceptar()){
	    	holder.lblMiPuntuacion.setVisibility(View.GONE);
	    	holder.lblSuPuntuacion.setVisibility(View.GONE);
	    } else {
	    	holder.lblMiPuntuacion.setVisibility(View.VISIBLE);
	    	holder.lblSuPuntuacion.setVisibility(View.VISIBLE);
	    }
	    holder.imgFacebook.setProfileId(partida.getIdFacebook());
	    holder.imgFacebook.setCropped(true);
	    // A new listener replaces the old one on each bind, so the click always refers to this
	    // row's game.
	    holder.imgFacebook.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				if(mListener != null)
					mListener.listaPartidasAbrirPerfilClick(partida.getIdUsuario());
			}
		});
	    // Only connection state 1 shows the online indicator; any other value hides it.
	    if (partida.getEstadoConexion() == 1){
	    	holder.fmlConectado.setVisibility(View.VISIBLE);
	    } else {
	    	holder.fmlConectado.setVisibility(View.GONE);
	    }
	    
	    return convertView;
	  }
	 
	  @Override
	  public int getChildrenCount(int groupPosition) {
	    // Gives 0 after destroy; otherwise it is the size of the group's list.
	    return (estadosPartidas != null && partidasAgrupadas != null) ? partidasAgrupadas.get(estadosPartidas.get(groupPosition)).size() : 0;
	  }
	 
	  @Override
	  public Object getGroup(int groupPosition) {
	    return (estadosPartidas != null) ? estadosPartidas.get(groupPosition) : null;
	  }
	 
	  @Override
	  public int getGroupCount() {
	    // Gives 0 after destroy, so the list shows no groups.
	    return (estadosPartidas != null) ? estadosPartidas.size() : 0;
	  }
	 
	  @Override
	  public long getGroupId(int groupPosition) {
	    return groupPosition;
	  }
	 
	  @Override
	  public View getGroupView(int groupPosition, boolean isExpanded, 
	      View convertView, ViewGroup parent) {
	    final EstadoPartida estado = (EstadoPartida) getGroup(groupPosition);
	    ViewHolderGroup holder;
	    if (convertView == null) {
	      //Inflate the layout
	      LayoutInflater infalInflater = (LayoutInflater) context
	      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      convertView = infalInflater.inflate(R.layout.expandable_partidas_group, null);
	      holder = new ViewHolderGroup();
	      holder.contenedor = (RelativeLayout) convertView.findViewById(R.id.expandable_partidas_group_contenedor);
	      holder.icono = (ImageView) convertView.findViewById(R.id.expandable_partidas_group_icon); 
	      holder.item = (TextView) convertView
	          .findViewById(R.id.expandable_partidas_group_titulo);
	      holder.iconoExpander = (ImageView) convertView
		          .findViewById(R.id.expandable_partidas_group_expand);
	      holder.iconoBorrar = (RelativeLayout) convertView
		          .findViewById(R.id.expandable_partidas_group_borrar);
	      convertView.setTag(holder);
	    } else {
	      holder = (ViewHolderGroup) convertView.getTag();
	    }
	    // Padding is set on every bind, as a recycled group view may move to another position.
	    // Groups after the first get 20 dp of top spacing.
	    if (groupPosition != 0){
	    	convertView.setPadding(0, Utilities.dpToPx(20, context), 0, 0);
	    } else {
	    	convertView.setPadding(0, 0, 0, 0);
	    }
	    if (isExpanded){
	    	// Expanded groups use expander1 and collapsed groups use expander2.
	    	holder.iconoExpander.setImageResource(R.drawable.ic_listapartidas_expander1);
	    } else {
	    	holder.iconoExpander.setImageResource(R.drawable.ic_listapartidas_expander2);
	    }
	    holder.item.setTypeface(null, Typeface.BOLD);
	    String titulo = "";
	    
	    //Ocultamos por defecto
	    holder.iconoBorrar.setVisibility(View.GONE);
	    switch (estado) {
		case MI_TURNO:
			titulo = context.getString(R.string.mi_turno);
	    	holder.icono.setImageResource(R.drawable.ic_listapartidas_mi_turno);
	    	holder.contenedor.setBackgroundResource(R.color.titulo_partidas_mi_turno);
			break;
		case SU_TURNO:
			titulo = context.getString(R.string.su_turno);
	    	holder.icono.setImageResource(R.drawable.ic_listapartidas_su_turno);
	    	holder.contenedor.setBackgroundResource(R.color.titulo_partidas_su_turno);
			break;
		case ESPERANDO_APROBACION:
			titulo = context.getString(R.string.esperando_aprobacion);
	    	holder.icono.setImageResource(R.drawable.ic_listapartidas_esperando);
	    	holder.contenedor.setBackgroundResource(R.color.titulo_partidas_esperando);
			break;
		case FINALIZADA:
			titulo = context.getString(R.string.finalizadas);
	    	holder.icono.setImageResource(R.drawable.ic_listapartidas_finalizadas);
	    	holder.contenedor.setBackgroundResource(R.color.titulo_partidas_finalizadas);
	    	// Only the finished-games group shows the delete icon; since it is hidden above for
	    	// every other group, a recycled header never keeps it.
	    	holder.iconoBorrar.setVisibility(View.VISIBLE);
	    	
	    	// The click only reaches the listener, which handles the deletion of finished games.
	    	holder.iconoBorrar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mListener != null)
						mListener.listaPartidasAbrirBorrarFinalizadasClick();
				}
			});
			break;
		case CHAT:
			titulo = context.getString(R.string.chats_por_leer);
	    	holder.icono.setImageResource(R.drawable.ic_listapartidas_chats_grupo);
	    	holder.contenedor.setBackgroundResource(R.color.rojo_intenso);
		break;
		default:
			break;
		}
	    holder.item.setText(titulo);
	    return convertView;
	  }
	 
	  @Override
	  public boolean hasStableIds() {
	    return true;
	  }
	 
	  @Override
	  public boolean isChildSelectable(int groupPosition, int childPosition) {
	    return true;
	  }

	  /**
	   * Drops the Activity and listener references and the data. After this, counts are zero and
	   * getGroup returns null, while updatePartidas would fail on the null collections.
	   */
	  public void destroy(){
		  context = null;
		  mListener = null;
		  estadosPartidas = null;
		  partidasAgrupadas = null;
	  }
	  //ViewHolders
	  static class ViewHolder {
		    /**
		     * Views looked up once when a child row is inflated and kept in its tag for reuse.
		     */
		    TextView lblNombre;
		    TextView lblMensaje;
		    TextView lblMiPuntuacion;
		    TextView lblSuPuntuacion;
		    TextView lblUltimoMovimiento;
		    ProfilePictureView imgFacebook;
		    ImageView imTorneo;
		    ImageView imChat;
		    FrameLayout fmlConectado;
	  }
	  
	  static class ViewHolderGroup {
		    /**
		     * Group-header views cached in the tag of each inflated header.
		     */
		    ImageView icono;
		    ImageView iconoExpander;
		    RelativeLayout iconoBorrar;
		    TextView item;
		    RelativeLayout contenedor;
	  }
}
