/*
 * Fills list rows for chat entries: each row shows a contact name, a short message, a contact-type
 * label, a photo and a mute icon, and its background signals message state. Items are kept in
 * contact_message_list; add writes to it, and getCount and getItem read from it, so this list
 * decides what the list view shows. getView inflates a row or reuses one, resets every view to
 * defaults, then styles it from the Chat's contact and last message. Exceptions in getView are
 * reported through Ex.onError, and the row is still returned.
 */
package adapters;

import DTO.Chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbenix.mapcelmsgmapa.App;
import com.melbenix.mapcelmsgmapa.R;

import db_utils.DS_Message;

import java.util.ArrayList;
import java.util.List;

import utils.Ex;

public class ChatArrayAdapter extends ArrayAdapter<Chat> implements  View.OnCreateContextMenuListener{

	/**
	 * Backing store that getCount and getItem read instead of the superclass's own storage.
	 */
	private List<Chat> contact_message_list = new ArrayList<Chat>(); 

	private ImageView img_cc_contact_photo;
	private ImageView img_cc_contact_mute;
	private TextView tv_cc_contact_name;
	private TextView tv_cc_msj;
	private TextView tv_cc_contact_type;
	
	private LinearLayout ln_item;


	public ChatArrayAdapter(Context context, int resource) {
		super(context, resource);
	}

	/**
	 * Adds to both the local list and the superclass, so the superclass can still notify the view
	 * of the change.
	 */
	@Override
	public void add(Chat object) {
		contact_message_list.add(object);
		super.add(object);
	}

	@Override
	public int getCount() {
		return this.contact_message_list.size();
	}

	@Override
	public Chat getItem(int index) {
		return this.contact_message_list.get(index);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		try {

			// A null convertView means no row is free for reuse, so a new one is inflated from
			// listitem_chat.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.listitem_chat, parent, false);
			}
			
			ln_item = (LinearLayout) row.findViewById(R.id.contact_item);

			tv_cc_contact_name = (TextView) row.findViewById(R.id.tv_cc_contact_name);
			tv_cc_msj = (TextView) row.findViewById(R.id.tv_cc_msj);
			tv_cc_contact_type = (TextView) row.findViewById(R.id.tv_cc_contact_type);
			img_cc_contact_photo = (ImageView) row.findViewById(R.id.img_cc_contact_photo);
			img_cc_contact_mute = (ImageView) row.findViewById(R.id.img_cc_contact_mute);

			// Recycled rows keep the previous item's text, colors and icons. Resetting to empty
			// text, white background, black text and a hidden mute icon stops old values from
			// showing on the new item.
			tv_cc_contact_name.setText("");
			tv_cc_msj.setText("");
			tv_cc_contact_type.setText("");
			img_cc_contact_mute.setVisibility(View.GONE);
			
			
			ln_item.setBackgroundColor (  row.getResources().getColor(R.color.blanco) );
			tv_cc_contact_type.setTextColor( row.getResources().getColor(R.color.negro) );
			tv_cc_contact_name.setTextColor( row.getResources().getColor(R.color.negro) );
			
			
			
			
			// setBackground exists only from API 16 (JELLY_BEAN), so older devices use
			// setBackgroundDrawable; each row starts with the person icon.
			if (App.app.getCurrentVersionSDK() < Build.VERSION_CODES.JELLY_BEAN)
				img_cc_contact_photo.setBackgroundDrawable( row.getResources().getDrawable(R.drawable.ic_action_person) );

			else
				img_cc_contact_photo.setBackground( row.getResources().getDrawable(R.drawable.ic_action_person) );

			Chat		chatItem = getItem(position);

			if ( chatItem != null) {
				
				// Type "S" shows only the mute icon when muted and leaves the label empty. "O"
				// shows OPER, "G" shows GRUPO with the group icon, and any other type shows EXT.
				if ( chatItem.getContactAbstract().getTypeAbstract().equals("S") )
				{
					// ICONO MUTE
					if ( App.app.isContactIDMuted(chatItem.getContactAbstract().getIdAbstract()))
					{
						img_cc_contact_mute.setVisibility(View.VISIBLE);
						
					}
					else
					{
						img_cc_contact_mute.setVisibility(View.GONE);
					}
				}
				else if (  chatItem.getContactAbstract().getTypeAbstract().equals("O") )
				{
					// ABREVIADO PARA CANALES, OPERADOR
					tv_cc_contact_type.setText("OPER");
				}
				else if ( chatItem.getContactAbstract().getTypeAbstract().equals("G") )
				{
					// ABREVIADO PARA CANALES, GRUPO
					tv_cc_contact_type.setText("GRUPO");
					
					if (App.app.getCurrentVersionSDK() < Build.VERSION_CODES.JELLY_BEAN )
					img_cc_contact_photo.setBackgroundDrawable( row.getResources().getDrawable(R.drawable.ic_action_group)  );
					else
					img_cc_contact_photo.setBackground( row.getResources().getDrawable(R.drawable.ic_action_group) );
				}
				else
				{
					// ABREVIADO PARA CANALES, EXTERNO, etc
					tv_cc_contact_type.setText("EXT");
				}
				
				// The name comes from getOBJ when it is set, then from the contact's name; only
				// when both are null does the row read "** NO AGREGADO".
				if ( chatItem.getOBJ() != null )
				{
					tv_cc_contact_name.setText (  chatItem.getOBJ().toString() );
				}
				else
					if ( chatItem.getContactAbstract() != null ) {
						
						tv_cc_contact_name.setText	(  chatItem.getContactAbstract().getNameOrNotContact()  );
					
					}
				
				else
				{
					tv_cc_contact_name.setText ("** NO AGREGADO");
				}
				
				
				// SET THE SHORT MESSAGE
				if ( chatItem.getMessage() != null )
				{
					// si hay un mensaje de pregunta sin resolver, mostrar todo el chat(item) de otro color, NARANJA
					if ( DS_Message.hasMessageWithReqResp(chatItem.getMessage().getContactAbstract(), 1) )
					{
						// The row turns orange when the contact has a message for which
						// hasMessageWithReqResp with 1 returns true.
						ln_item.setBackgroundColor ( row.getResources().getColor(R.color.conv_naranja));  
					}
					
					tv_cc_msj.setText(chatItem.getMessage().getBodyShort());
					
					// Runs after the orange check, so an incoming message with an empty or null
					// fLeido turns the row blue even if it was orange. For example, an unread
					// incoming message with a pending request shows blue.
					if ( !chatItem.getMessage().isOut() && (  chatItem.getMessage().getfLeido() == null || chatItem.getMessage().getfLeido().equals("") ) )
					{
						// SI EL MENSAJE NO ES SALIDA Y LA FECHA FLEIDO ES VACIO O NULL, CI JUEGA AL AZUL
						ln_item.setBackgroundColor ( row.getResources().getColor(R.color.azul2));
					}
					
				}
				
			}

			return row;
		}catch (Exception e){
			Ex.onError( e );
		}
		
		// Reached only after an exception; the row may be partly filled or still null if inflation
		// failed.
		return row;
	}

	/**
	 * Empties only the local list; since getCount reads that list, the adapter then reports 0
	 * items.
	 */
	public void clearData() {
		contact_message_list.clear();
	}


	/**
	 * Decodes the whole byte array as an image with BitmapFactory.
	 */
	public Bitmap decodeToBitmap(byte[] decodedByte) {
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}
	
	
	// ========================================  C   O   N   T   E   X   T     M      E   N   U
   
    @Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	}
    
}
