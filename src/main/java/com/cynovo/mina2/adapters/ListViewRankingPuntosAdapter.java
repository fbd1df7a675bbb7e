/*
 * Renders a points ranking, each row showing position, name, points, profile picture and an online
 * marker. getView reads rows through getItem, and updateOponentes refreshes both the private
 * ranking copy and the ArrayAdapter's items. The first three ranked positions get their own
 * background colours, the signed-in user's row is highlighted otherwise, and all other rows are
 * transparent. Only the row at index 5 can show a separator, when its rank does not directly
 * follow the rank of the row above.
 */
package com.cynovo.mina2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynovo.mina2.R;
import com.cynovo.mina2.controls.ProfilePictureView;
import com.cynovo.mina2.entities.UsuarioRanking;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @description
 * Clase adaptadora para la lista de ranking de puntos.
 * 
 * @params
 * context, resource, usuariosRanking, idUsuario
 * 
 */
public class ListViewRankingPuntosAdapter extends ArrayAdapter<UsuarioRanking>{

	Context _context;
	/**
	 * Private copy that updateOponentes rebuilds; getView reads rows through getItem instead.
	 */
	List<UsuarioRanking> ranking;
	/**
	 * Compared with each row's user id to highlight the signed-in user's own entry.
	 */
	String _idUsuario;

	public ListViewRankingPuntosAdapter(Context context, int resource, List<UsuarioRanking> objects, String idUsuario) {
		super(context, resource, objects);
		_context = context;
		ranking = new ArrayList<UsuarioRanking>();
		ranking.addAll(objects);
		_idUsuario = idUsuario;
	}

	/**
	 * Rebuilds ranking, then clear and addAll replace the superclass items, and each of those
	 * calls notifies the list view.
	 */
	public void updateOponentes(List<UsuarioRanking> objects) {
		ranking = new ArrayList<UsuarioRanking>();
		ranking.addAll(objects);
		clear();
		addAll(ranking);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;

		// Verificamos si se necesita inflar el layout
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.ranking_item, null);
			
			holder = new ViewHolder();
			
			holder.lblNombre = (TextView) convertView.findViewById(R.id.ranking_item_nombre);
			holder.lblPuntos = (TextView) convertView.findViewById(R.id.ranking_item_puntos);
			holder.lblPosicion = (TextView) convertView.findViewById(R.id.ranking_item_posicion);
			holder.imgFacebook = (ProfilePictureView) convertView.findViewById(R.id.ranking_item_foto_facebook);
			holder.rlSeparador = (RelativeLayout) convertView.findViewById(R.id.ranking_item_separador);
			holder.llFondo = (LinearLayout) convertView.findViewById(R.id.ranking_item_fondo);
			holder.fmlConectado = (FrameLayout) convertView.findViewById(R.id.ranking_item_conectado);
			
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		UsuarioRanking oponente = getItem(position);
		
		// Only index 5 is checked, so position-1 is never negative. If index 4 holds rank 5 and
		// index 5 holds rank 12, the separator shows; if index 5 holds rank 6, it stays hidden.
		if (position == 5){
			
			UsuarioRanking oponenteAnterior = getItem(position-1);
			
			if ((oponenteAnterior.getPosicionRanking() + 1) != oponente.getPosicionRanking()){
				holder.rlSeparador.setVisibility(View.VISIBLE);
			}else{
				holder.rlSeparador.setVisibility(View.GONE);
			}
			
		}else{
			// Every other row hides the separator, because a recycled view may still show it from
			// index 5.
			holder.rlSeparador.setVisibility(View.GONE);
		}
		
		// A connection state of 1 shows the online marker; any other value hides it.
		if (oponente.getEstadoConexion() == 1){
			holder.fmlConectado.setVisibility(View.VISIBLE);
		}else{
			holder.fmlConectado.setVisibility(View.GONE);
		}
		
		// Ranks 1 to 3 take priority over the user highlight: a user ranked 2 gets the
		// second-place colour, not the user colour.
		switch (oponente.getPosicionRanking()) {
			case 1:
				holder.llFondo.setBackgroundColor(_context.getResources().getColor(R.color.ranking_numero1));
				break;
			case 2:
				holder.llFondo.setBackgroundColor(_context.getResources().getColor(R.color.ranking_numero2));
				break;
			case 3:
				holder.llFondo.setBackgroundColor(_context.getResources().getColor(R.color.ranking_numero3));
				break;
			default:
				if (oponente.getIdUsuario().equals(_idUsuario)){
					holder.llFondo.setBackgroundColor(_context.getResources().getColor(R.color.ranking_usuario));					
				}else{
					// Transparent is set explicitly so a recycled row drops any colour left from
					// its previous position.
					holder.llFondo.setBackgroundColor(Color.TRANSPARENT);
				}
		}
		
		holder.lblNombre.setText(oponente.getNombre());
		// Rank and points are plain ints turned into text; the rank shown is the one from the
		// data, not the row index.
		holder.lblPosicion.setText(Integer.toString(oponente.getPosicionRanking()));
		holder.lblPuntos.setText(Integer.toString(oponente.getValorRanking()));
		holder.imgFacebook.setProfileId(oponente.getIdFacebook());
		// Cropped picture found by Facebook profile id, set on every bind because the view may be
		// recycled.
		holder.imgFacebook.setCropped(true);
		
		return convertView;
		
	}
	
	/**
	 *
	 * @description
	 * Encapsulamos los objetos de acuerdo al layout de definido en el método "getView"
	 * 
	 */
	static class ViewHolder {
		TextView lblNombre;
		TextView lblPosicion;
		TextView lblPuntos;
		ProfilePictureView imgFacebook;
		/**
		 * Separator row, visible only at index 5 when the ranks there are not consecutive.
		 */
		RelativeLayout	rlSeparador;
		/**
		 * Background that carries the top-three or own-user colour.
		 */
		LinearLayout llFondo;
		FrameLayout	fmlConectado;
	}
	
}
