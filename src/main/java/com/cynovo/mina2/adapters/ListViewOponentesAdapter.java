/*
 * Shows a searchable list of opponents for starting a new match, with a name, a profile picture
 * and an online marker on each row. Two private lists are kept: oponentesOriginal, the full set
 * that every search scans, and oponentes, the subset currently shown, which getView indexes by
 * position. OponentesFilter matches names by case-insensitive substring, then publishResults swaps
 * oponentes and rebuilds the ArrayAdapter's items so the row count matches that subset. Tapping a
 * picture sends the opponent's user id to the listener passed to the constructor, if there is one.
 */
package com.cynovo.mina2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cynovo.mina2.R;
import com.cynovo.mina2.controls.ProfilePictureView;
import com.cynovo.mina2.entities.UsuarioInformacionBasica;
import com.cynovo.mina2.fragments.FragmentNuevaPartida;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @description
 * Clase adaptadora para la lista de oponentes cuando se va a iniciar una nueva partida.
 * 
 * @params
 * context, idItem, oponentes, listener
 * 
 */
public class ListViewOponentesAdapter extends ArrayAdapter<UsuarioInformacionBasica> {

	Context _context;
	List<UsuarioInformacionBasica> oponentes;
	/**
	 * Full, unfiltered set; it changes only in the constructor and in updateOponentes.
	 */
	List<UsuarioInformacionBasica> oponentesOriginal;
	/**
	 * May be null, in which case picture taps do nothing.
	 */
	private FragmentNuevaPartida.OnNuevaPartidaRequestedListener mListener = null;
	/**
	 * Created on the first getFilter call and reused afterwards.
	 */
	private OponentesFilter filter;

	public ListViewOponentesAdapter(Context context, int resource, List<UsuarioInformacionBasica> objects, FragmentNuevaPartida.OnNuevaPartidaRequestedListener listener) {
		super(context, resource, objects);
		_context = context;
		mListener = listener;
		// Both lists start as separate copies of objects, so filtering one never changes the
		// other.
		oponentesOriginal = new ArrayList<UsuarioInformacionBasica>();
		oponentesOriginal.addAll(objects);
		oponentes = new ArrayList<UsuarioInformacionBasica>();
		oponentes.addAll(objects);
	}

	/**
	 * Replaces both lists with fresh copies and refills the ArrayAdapter's own items to match,
	 * which notifies the view.
	 */
	public void updateOponentes(List<UsuarioInformacionBasica> objects) {
		// Any earlier search result is discarded as well: after this call all opponents are shown,
		// whatever text was last filtered on.
		oponentesOriginal = new ArrayList<UsuarioInformacionBasica>();
		oponentesOriginal.addAll(objects);
		oponentes = new ArrayList<UsuarioInformacionBasica>();
		oponentes.addAll(objects);
		clear();
		addAll(oponentes);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;

		// Verificamos si se necesita inflar el layout
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listview_oponentes_item, null);
			
			holder = new ViewHolder();
			
			holder.lblNombre = (TextView) convertView.findViewById(R.id.listview_oponentes_item_nombre);
			holder.imgFacebook = (ProfilePictureView) convertView.findViewById(R.id.listview_oponentes_item_foto_facebook);
			holder.fmlConectado = (FrameLayout) convertView.findViewById(R.id.listview_oponentes_item_conectado);
			
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		// Obtenemos la información y preparamos la vista de oponente
		final UsuarioInformacionBasica oponente = oponentes.get(position);
		
		// oponente comes from the filtered list, which publishResults keeps the same size as the
		// adapter's items, so position stays in range.
		holder.lblNombre.setText(oponente.getNombre());
		holder.imgFacebook.setProfileId(oponente.getIdFacebook());
		holder.imgFacebook.setCropped(true);
		
		// A connection state of 1 shows the online marker; any other value hides it.
		if (oponente.getEstadoConexion() == 1){
			holder.fmlConectado.setVisibility(View.VISIBLE);
		}else{
			holder.fmlConectado.setVisibility(View.GONE);
		}

		//Asociamos el evento al hacer clic sobre la imagen del perfil del oponente
		holder.imgFacebook.setOnClickListener(new View.OnClickListener() {

			// A fresh listener is attached on every bind and replaces the one from the row's
			// earlier use, so a recycled picture reports the opponent now at this position.
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.listaNuevaPartidaAbrirPerfilClick(oponente.getIdUsuario());

			}
		});

		return convertView;
		
	}
	
	@Override
	public Filter getFilter()
	{
	    // Lazy creation means the same filter instance and its state serve every search.
	    if (filter == null)
	    {
	        filter = new OponentesFilter();
	    }

	    return filter;
	}
	
	/**
	 *
	 * @description
	 * Encapsulamos los objetos de acuerdo al layout de definido en el método "getView"
	 * 
	 */
	static class ViewHolder {
		TextView lblNombre;
		ProfilePictureView imgFacebook;
		FrameLayout fmlConectado;
	}

	/**
	 *
	 * @description Clase para filtrar información
	 * 
	 */
	private class OponentesFilter extends Filter
	{
	    @Override
	    protected FilterResults performFiltering(CharSequence constraint) {
	    	
	        // Both sides are lowercased before contains, so "AN" matches both "Ana" and "Mariana";
	        // a null or empty constraint falls through to the full list.
	        constraint = constraint != null ? constraint.toString().toLowerCase() : null;
	        FilterResults result = new FilterResults();
	        
	        if(constraint != null && constraint.toString().length() > 0)
	        {
	        	
	            ArrayList<UsuarioInformacionBasica> filt = new ArrayList<UsuarioInformacionBasica>();
	            // Searches always start from the full set, so narrowing "a" to "an" scans every
	            // opponent again rather than the previous result.
	            int totalObjetos = oponentesOriginal.size();
	            
	            for(int i=0; i< totalObjetos; i++)
	            {
	            	UsuarioInformacionBasica oponente = oponentesOriginal.get(i);
	                if(oponente.getNombre().toLowerCase().contains(constraint))
	                {
	                    filt.add(oponente);
	                }
	            }
	            
	            result.count = filt.size();
	            result.values = filt;
	            
	        }
	        else
	        {
	            // The full list itself is returned, not a copy, so after publishing oponentes and
	            // oponentesOriginal are the same list instance until the next update or filter.
	            synchronized(this)
	            {
	                result.values = oponentesOriginal;
	                result.count = oponentesOriginal.size();
	            }
	        }
	        
	        return result;
	    }

	     @SuppressWarnings("unchecked")
		@Override
	    protected void publishResults(CharSequence constraint, FilterResults results) {
	        // The cast holds because both branches yield an ArrayList: the new filt list or
	        // oponentesOriginal, which is always built as an ArrayList.
	        oponentes = (ArrayList<UsuarioInformacionBasica>) results.values;
	        notifyDataSetChanged();
	        // The superclass items are cleared and refilled one at a time so getCount matches the
	        // new oponentes size; otherwise getView could index past the end of oponentes.
	        clear();
	        
	        int totalObjetos = oponentes.size();
	        for(int i = 0; i < totalObjetos; i++)
	            add(oponentes.get(i));
	        
	        // Invalidating after the refill makes the list view rebuild its rows from the new
	        // items.
	        notifyDataSetInvalidated();
	    }
	}
	
}
