/*
 * Shows a searchable list of Facebook friends, each row with a name and a picture loaded by
 * Facebook profile id. The full set lives in oponentesOriginal and the shown subset in oponentes,
 * which getView reads by position. OponentesFilter keeps the friends whose names contain the
 * search text, ignoring case, and publishResults swaps oponentes and refills the ArrayAdapter's
 * items so both have the same length. Rows have no click handling and no online marker.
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
import com.cynovo.mina2.entities.OponenteFacebook;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @description
 * Clase adaptadora de la lista de amigos de Facebook que también están jugando Minabuster.
 * 
 * @params
 * context, resource, oponentes
 * 
 */
public class ListViewOponentesFacebookAdapter extends ArrayAdapter<OponenteFacebook> {

	Context _context;
	List<OponenteFacebook> oponentes;
	/**
	 * Full set that every search scans, replaced only by the constructor and updateOponentes.
	 */
	List<OponenteFacebook> oponentesOriginal;
	/**
	 * Created on the first getFilter call and then reused.
	 */
	private OponentesFilter filter;

	public ListViewOponentesFacebookAdapter(Context context, int resource, List<OponenteFacebook> objects) {
		super(context, resource, objects);
		_context = context;
		// Separate copies, so filtering the shown list leaves the full set intact.
		oponentesOriginal = new ArrayList<OponenteFacebook>();
		oponentesOriginal.addAll(objects);
		oponentes = new ArrayList<OponenteFacebook>();
		oponentes.addAll(objects);
	}

	/**
	 * Replaces both lists with fresh copies and refills the ArrayAdapter's own items to match,
	 * which notifies the view.
	 */
	public void updateOponentes(List<OponenteFacebook> objects) {
		// This also drops any active search, so every friend is shown again after the update.
		oponentesOriginal = new ArrayList<OponenteFacebook>();
		oponentesOriginal.addAll(objects);
		oponentes = new ArrayList<OponenteFacebook>();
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
			// The shared opponents row layout is reused; its online-marker view is not looked up
			// or touched here.
			holder.imgFacebook = (ProfilePictureView) convertView.findViewById(R.id.listview_oponentes_item_foto_facebook);
			
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		// Obtenemos la información y preparamos la vista de oponente
		final OponenteFacebook oponente = oponentes.get(position);
		
		// oponentes holds the same items in the same order as the superclass list, so position
		// selects the matching friend.
		holder.lblNombre.setText(oponente.getNombre());
		holder.imgFacebook.setProfileId(oponente.getIdFacebook());
		// Cropped display of the picture found by profile id, set on every bind because the view
		// may be recycled.
		holder.imgFacebook.setCropped(true);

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
	    	
	        // With both the constraint and the names lowercased, "JU" finds "Julia" and "Arjun".
	        constraint = constraint != null ? constraint.toString().toLowerCase() : null;
	        FilterResults result = new FilterResults();
	        
	        if(constraint != null && constraint.toString().length() > 0)
	        {
	            ArrayList<OponenteFacebook> filt = new ArrayList<OponenteFacebook>();
	            // Each search scans the full set, so deleting characters from the search text
	            // widens the result again.
	            int totalObjetos = oponentesOriginal.size();
	            
	            for(int i=0; i< totalObjetos; i++)
	            {
	            	OponenteFacebook oponente = oponentesOriginal.get(i);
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
	            // An empty or null constraint returns the full list instance itself, so oponentes
	            // ends up sharing that object with oponentesOriginal.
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
	        // Both branches produce an ArrayList, either filt or oponentesOriginal, so the cast
	        // succeeds.
	        oponentes = (ArrayList<OponenteFacebook>) results.values;
	        notifyDataSetChanged();
	        // Clearing and re-adding brings getCount down to the filtered size, which keeps
	        // getView's oponentes.get(position) in range.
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
