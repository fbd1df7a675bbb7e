/*
 * Shows a searchable list of Facebook friends who can be invited, each row with a name and a
 * picture loaded from a URL and shown uncropped. The full set is kept in oponentesOriginal and the
 * displayed subset in oponentes, which getView indexes by position. Filtering keeps the names that
 * contain the search text, ignoring case, on the Filter's worker side, then publishResults
 * replaces oponentes and rebuilds the ArrayAdapter's items to the same length. Rows carry no click
 * handling.
 */
package com.cynovo.mina2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.cynovo.mina2.R;
import com.cynovo.mina2.controls.ProfilePictureView;
import com.cynovo.mina2.entities.OponenteFacebookInvitar;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @description
 * Clase adaptadora de la lista de amigos de Facebook que pueden instalar Minabuster y aumentar el valor de su perfil.
 * 
 * @params
 * context, resource, oponentes
 * 
 */
public class ListViewOponentesFacebookInvitarAdapter extends ArrayAdapter<OponenteFacebookInvitar> {

	Context _context;
	List<OponenteFacebookInvitar> oponentes;
	/**
	 * Full list that every search runs over; only the constructor and updateOponentes replace it.
	 */
	List<OponenteFacebookInvitar> oponentesOriginal;
	/**
	 * Built the first time getFilter is called and then kept.
	 */
	private OponentesFilter filter;

	public ListViewOponentesFacebookInvitarAdapter(Context context, int resource, List<OponenteFacebookInvitar> objects) {
		super(context, resource, objects);
		_context = context;
		// Independent copies, so narrowing the shown list never shrinks the full set.
		oponentesOriginal = new ArrayList<OponenteFacebookInvitar>();
		oponentesOriginal.addAll(objects);
		oponentes = new ArrayList<OponenteFacebookInvitar>();
		oponentes.addAll(objects);
	}

	/**
	 * Replaces both lists with fresh copies and refills the ArrayAdapter's own items to match,
	 * which notifies the view.
	 */
	public void updateOponentes(List<OponenteFacebookInvitar> objects) {
		// Resets both lists, so any search in progress stops applying and all friends show again.
		oponentesOriginal = new ArrayList<OponenteFacebookInvitar>();
		oponentesOriginal.addAll(objects);
		oponentes = new ArrayList<OponenteFacebookInvitar>();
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
			// The opponents row layout is shared with the other opponent lists; only the name and
			// picture views are used here.
			convertView = inflater.inflate(R.layout.listview_oponentes_item, null);
			
			holder = new ViewHolder();
			
			holder.lblNombre = (TextView) convertView.findViewById(R.id.listview_oponentes_item_nombre);
			holder.imgFacebook = (ProfilePictureView) convertView.findViewById(R.id.listview_oponentes_item_foto_facebook);
			
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		// Obtenemos la información y preparamos la vista de oponente
		final OponenteFacebookInvitar oponente = oponentes.get(position);
		
		holder.lblNombre.setText(oponente.getNombre());
		// Unlike the other opponent lists, the picture comes from a photo URL rather than a
		// profile id.
		holder.imgFacebook.setImageUrl(oponente.getUrlFoto());
		// Cropping is turned off explicitly on each bind, because a recycled picture view keeps
		// its previous setting otherwise.
		holder.imgFacebook.setCropped(false);

		return convertView;
		
	}
	
	@Override
	public Filter getFilter()
	{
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
	    	
	        // Lowercasing both sides makes the match case-insensitive: "MAR" finds "Marta" and
	        // "Omar".
	        constraint = constraint != null ? constraint.toString().toLowerCase() : null;
	        FilterResults result = new FilterResults();
	        
	        if(constraint != null && constraint.toString().length() > 0)
	        {
	            ArrayList<OponenteFacebookInvitar> filt = new ArrayList<OponenteFacebookInvitar>();
	            // Every search scans the whole set rather than the previous result, so a shorter
	            // search text widens the matches again.
	            int totalObjetos = oponentesOriginal.size();
	            
	            for(int i=0; i< totalObjetos; i++)
	            {
	            	OponenteFacebookInvitar oponente = oponentesOriginal.get(i);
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
	            // The full list instance is returned rather than a copy, so oponentes becomes that
	            // same object once the result is published.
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
	        // Cast succeeds because both the filt list and oponentesOriginal are built as
	        // ArrayLists.
	        oponentes = (ArrayList<OponenteFacebookInvitar>) results.values;
	        notifyDataSetChanged();
	        // The superclass items are rebuilt to match oponentes, so getCount equals its size and
	        // getView never reads past its end.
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
