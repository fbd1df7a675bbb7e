package com.cynovo.mina2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovo.mina2.R;
import com.cynovo.mina2.entities.NavigationItem;

import java.util.List;

/**
 * Drawer menu rows: each NavigationItem's icon and title.
 */
public class NavigationAdapter extends ArrayAdapter<NavigationItem> {

	Context _context;

	public NavigationAdapter(Context context, List<NavigationItem> objects) {
		super(context, R.layout.navigation_item, objects);
		_context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.navigation_item, null);
			holder = new ViewHolder();
			holder.icono = (ImageView) convertView.findViewById(R.id.navigation_item_icono);
			holder.titulo = (TextView) convertView.findViewById(R.id.navigation_item_titulo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		NavigationItem item = getItem(position);
		holder.icono.setImageResource(item.getIcono());
		holder.titulo.setText(item.getTitulo());
		return convertView;
	}

	static class ViewHolder {
		ImageView icono;
		TextView titulo;
	}
}
