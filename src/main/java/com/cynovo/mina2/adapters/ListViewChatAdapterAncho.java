/*
 * Binds chat messages to list rows, one speech bubble per message. getView reads each row through
 * the ArrayAdapter's own items via getItem, while updateOponentes keeps the private mensajes copy
 * and those items in step. A date header is shown only when a message's local day or month differs
 * from the item before it. The bubble's drawable, alignment, padding and which time label is
 * visible depend on whether the message is the user's own. Rows are recycled through a ViewHolder
 * kept in the view tag, so each call sets every visual property again.
 */
package com.cynovo.mina2.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;
import com.cynovo.mina2.entities.Mensaje;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @description
 * Clase adaptadora para la lista de globitos en el área del chat del juego.
 * 
 * @params
 * context, resource, mensajes, idUsuario
 * 
 */
public class ListViewChatAdapterAncho extends ArrayAdapter<Mensaje> {

	Context _context;
	/**
	 * Private copy of the messages, rebuilt by updateOponentes; getView reads rows through getItem
	 * rather than from this list.
	 */
	List<Mensaje> mensajes;
	String _idUsuario;

	public ListViewChatAdapterAncho(Context context, int resource, List<Mensaje> objects, String idUsuario) {
		super(context, resource, objects);
		_context = context;
		mensajes = new ArrayList<Mensaje>();
		// Copying means later changes to the caller's list leave mensajes alone, although the
		// superclass still holds the list it was given.
		mensajes.addAll(objects);
		_idUsuario = idUsuario;
	}

	/**
	 * Replaces all rows with the given messages: mensajes is rebuilt first, then clear and addAll
	 * refill the superclass items, and each of those calls notifies the list view.
	 */
	public void updateOponentes(List<Mensaje> objects) {
		mensajes = new ArrayList<Mensaje>();
		mensajes.addAll(objects);
		clear();
		addAll(mensajes);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Filled either by inflating a new row or by reading the tag of a recycled one; both
		// branches leave it non-null.
		ViewHolder holder = null;

		// Verificamos si se necesita inflar el layout
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the row's root layout params come from the list view
			// rather than from the XML.
			convertView = inflater.inflate(R.layout.listview_chat_item_ancho, null);
			
			holder = new ViewHolder();
			
			holder.llContenedor = (LinearLayout) convertView.findViewById(R.id.listview_chat_item_ll_layout);
			holder.mensaje = (TextView) convertView.findViewById(R.id.listview_chat_item_tv_mensaje);
			holder.hora_in = (TextView) convertView.findViewById(R.id.listview_chat_item_hora_in);
			holder.hora_out = (TextView) convertView.findViewById(R.id.listview_chat_item_hora_out);
			holder.fecha = (TextView) convertView.findViewById(R.id.listview_chat_item_fecha);
			
			// Storing the holder as the tag lets recycled rows skip the findViewById lookups on
			// later calls.
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		Context context = getContext();
		
		Mensaje mensaje = getItem(position);
		
		// The first row has no predecessor, so its date header is always shown.
		if (position > 0){
			
			Mensaje mensajeAnterior = getItem(position-1);
			
			// Only day and month are compared: a previous message on 5/3 and a current one on 5/3
			// hide the header, while 5/3 followed by 6/3 shows it.
			if (mensajeAnterior.getDiaLocal().equals(mensaje.getDiaLocal()) && mensajeAnterior.getMesLocal().equals(mensaje.getMesLocal()))
				holder.fecha.setVisibility(View.GONE);
			else
				holder.fecha.setVisibility(View.VISIBLE);
			
		}else{
			holder.fecha.setVisibility(View.VISIBLE);
		}
		
		holder.mensaje.setText(mensaje.getMensaje());
		holder.hora_in.setText(mensaje.getHoraLocal());
		holder.hora_out.setText(mensaje.getHoraLocal());
		// The chat_fecha format string receives the day first and the month second; the text is
		// set even when the header is hidden.
		holder.fecha.setText(String.format(context.getString(R.string.chat_fecha), mensaje.getDiaLocal(), mensaje.getMesLocal()));
		
		// Own messages sit on the right with the outgoing bubble and the right-hand time label,
		// and other messages mirror this on the left; both branches set every property because the
		// view may be recycled from the other kind.
		if (mensaje.getEsMio()){
			
			holder.mensaje.setBackgroundResource (R.drawable.msg_out);
			// One LayoutParams instance is shared by the container and the text view, giving both
			// a weight of 1 and the same gravity.
			LayoutParams paramsLinear = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			paramsLinear.weight = (float) 1.0;
			paramsLinear.gravity = Gravity.RIGHT;
			holder.llContenedor.setLayoutParams(paramsLinear);
			holder.mensaje.setLayoutParams(paramsLinear);
			// Padding is left 15, top 10, right 20 and bottom 10 dp, each converted to pixels for
			// the current screen.
			holder.mensaje.setPadding(Utilities.dpToPx(15, context), Utilities.dpToPx(10, context), Utilities.dpToPx(20, context), Utilities.dpToPx(10, context));
			holder.hora_in.setVisibility(View.GONE);
			holder.hora_out.setVisibility(View.VISIBLE);
			
		}else{
			
			holder.mensaje.setBackgroundResource (R.drawable.msg_in);
			LayoutParams paramsLinear = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			paramsLinear.weight = (float) 1.0;
			paramsLinear.gravity = Gravity.LEFT;
			holder.llContenedor.setLayoutParams(paramsLinear);
			holder.mensaje.setLayoutParams(paramsLinear);
			// Mirror of the outgoing padding: 20 dp on the left and 15 dp on the right.
			holder.mensaje.setPadding(Utilities.dpToPx(20, context), Utilities.dpToPx(10, context), Utilities.dpToPx(15, context), Utilities.dpToPx(10, context));
			holder.hora_in.setVisibility(View.VISIBLE);
			holder.hora_out.setVisibility(View.GONE);
			
		}
		
		return convertView;
		
	}
	
	/**
	 *
	 * @description
	 * Encapsulamos los objetos de acuerdo al layout de definido en el método "getView"
	 * 
	 */
	static class ViewHolder {
		/**
		 * Date header, hidden whenever the previous message shares the same day and month.
		 */
		TextView fecha;
		TextView hora_in;
		TextView hora_out;
		TextView mensaje;
		LinearLayout llContenedor;
	}
	
}
