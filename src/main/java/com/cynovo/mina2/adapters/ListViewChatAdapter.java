/*
 * Shows a conversation's messages as bubbles: right-aligned with the outgoing background for the
 * user's own messages, left-aligned otherwise. A day/month header appears when the date changes
 * from the previous message. getView reads items from ArrayAdapter's own list through getItem, and
 * updateOponentes replaces those items. The maximum bubble width is computed lazily once and
 * cached for the adapter's lifetime.
 */
package com.cynovo.mina2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;
import com.cynovo.mina2.controls.MessageActionLayout;
import com.cynovo.mina2.entities.Mensaje;

import java.util.ArrayList;
import java.util.List;

public class ListViewChatAdapter extends ArrayAdapter<Mensaje>{
	/**
	 * A private copy of the current messages; the rows themselves come from getItem.
	 */
	List<Mensaje> mensajes;
	Context _context;
	String _idUsuario;
	int mensajeMaxWidth;
	  public ListViewChatAdapter(Context context, int resource, List<Mensaje> objects, String idUsuario) {
	        // ArrayAdapter keeps the passed list as its item list, so the clear and addAll calls
	        // in updateOponentes act on it.
	        super(context, resource, objects);
	        _context = context;
	        mensajes = new ArrayList<Mensaje>();
	        mensajes.addAll(objects);
	        _idUsuario = idUsuario;
	  }
	  /**
	   * Copies the messages into a new local list and refills the ArrayAdapter's items from it,
	   * which getView reads and which notifies the list.
	   */
	  public void updateOponentes(List<Mensaje> objects){
		  mensajes = new ArrayList<Mensaje>();
		  mensajes.addAll(objects);
		  clear();
		  addAll(mensajes);
	  }
	  
	  @SuppressWarnings("deprecation")
	  @SuppressLint("NewApi")
	private int getMensajeMaxWidth() {
		  // 0 means "not yet computed". The value is the screen width minus 75 dp; for example,
		  // 1080 px at xdpi 480 gives 1080 − 225 = 855 px. It keeps the width seen at the first
		  // call.
		  if (mensajeMaxWidth == 0){
			  WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
			  Display display = wm.getDefaultDisplay();
			  
			  int width;
			  // getSize exists from API 13; older devices use the deprecated getWidth, which the
			  // annotations above silence.
			  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
				  Point size = new Point();
				  display.getSize(size);
				  width = size.x;
			  } else {
				  width = display.getWidth(); 
			  }
			  mensajeMaxWidth = width - Utilities.dpToPx(75, _context);
		  }
		return mensajeMaxWidth;
	  }
	 
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	        View item = convertView;
	        ViewHolder holder;
	        if(item == null) {
	            LayoutInflater vi = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            item = vi.inflate(R.layout.listview_chat_item,null);
	            holder = new ViewHolder();
	            holder.llContenedor = (LinearLayout)item.findViewById(R.id.listview_chat_item_ll_layout);
		        holder.mensajeLayout = (MessageActionLayout)item.findViewById(R.id.listview_chat_item_layout);
		        // Set only when a row is inflated, since the cached width never changes.
		        holder.mensajeLayout.messageTextView.setMaxWidth(getMensajeMaxWidth());
		        holder.hora_in = (TextView)item.findViewById(R.id.listview_chat_item_hora_in);
		        holder.hora_out = (TextView)item.findViewById(R.id.listview_chat_item_hora_out);
		        holder.fecha = (TextView)item.findViewById(R.id.listview_chat_item_fecha);
		        item.setTag(holder);
	        } else {
	        	holder = (ViewHolder) item.getTag();
	        }
	        Context context = getContext();
	        Mensaje mensaje = getItem(position);
	        // The header is shown for the first message and whenever the day or month differs from
	        // the previous item. The year is not compared: 3 May followed by 4 May shows a header,
	        // while two messages on 3 May hide the second one.
	        if (position > 0){
	        	Mensaje mensajeAnterior = getItem(position - 1);
	        	if (mensajeAnterior.getDiaLocal().equals(mensaje.getDiaLocal()) && mensajeAnterior.getMesLocal().equals(mensaje.getMesLocal())){
	        		holder.fecha.setVisibility(View.GONE);
	        	} else {
	        		holder.fecha.setVisibility(View.VISIBLE);
	        	}
	        } else {
        		holder.fecha.setVisibility(View.VISIBLE);
        	}
	        holder.mensajeLayout.messageTextView.setText(mensaje.getMensaje());
            
            // Both time labels get the same text; the branch below makes only one of them visible,
            // on the side opposite the bubble's alignment.
            holder.hora_in.setText(mensaje.getHoraLocal());
            holder.hora_out.setText(mensaje.getHoraLocal());
            holder.fecha.setText(String.format(context.getString(R.string.chat_fecha), mensaje.getDiaLocal(), mensaje.getMesLocal()));
           
            //El mensaje es del usuario
	        if (mensaje.getEsMio() ){
	        	holder.mensajeLayout.setBackgroundResource(R.drawable.msg_out);
	        	//Tambien hay que alinear el gravity del linearlayout
	        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
	        	params.weight = 1.0f;
	        	params.gravity = Gravity.RIGHT;
	        	holder.llContenedor.setLayoutParams(params);
	        	holder.mensajeLayout.setLayoutParams(params);
	        	// Own messages get 20 dp on the right and 15 dp on the left, the reverse of
	        	// incoming ones.
	        	holder.mensajeLayout.setPadding(Utilities.dpToPx(15, context),Utilities.dpToPx(5, context),Utilities.dpToPx(20, context), Utilities.dpToPx(5, context));
	        	holder.hora_in.setVisibility(View.GONE);
	        	holder.hora_out.setVisibility(View.VISIBLE);
	        } else {
	        	holder.mensajeLayout.setBackgroundResource(R.drawable.msg_in);
	        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
	        	params.weight = 1.0f;
	        	params.gravity = Gravity.LEFT;
	        	holder.llContenedor.setLayoutParams(params);
	        	holder.mensajeLayout.setLayoutParams(params);
	        	// Incoming messages get 20 dp on the left, the side they are aligned to.
	        	holder.mensajeLayout.setPadding(Utilities.dpToPx(20, context),Utilities.dpToPx(5, context),Utilities.dpToPx(15, context), Utilities.dpToPx(5, context));
	        	holder.hora_in.setVisibility(View.VISIBLE);
	        	holder.hora_out.setVisibility(View.GONE);
	        }
	        return item;
	 
	    }
	  static class ViewHolder {
		  /**
		   * Cached row views, looked up once at inflation and stored in the item's tag.
		   */
		  LinearLayout llContenedor;
		  TextView hora_in;
		  TextView hora_out;
		  TextView fecha;
		  MessageActionLayout mensajeLayout;
	  }

}
