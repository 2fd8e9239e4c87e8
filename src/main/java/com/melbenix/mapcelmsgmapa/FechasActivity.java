/*
 * Shows one row per entry of the static lst, naming the member through getNombre and listing its
 * received and read dates underneath, with "Sin recibir" or "Sin leer" when a date is empty. The
 * sent date is looked up once, from the first entry's message id, and shown as the action-bar
 * subtitle. The screen and list are built in code, with no layout file. Any exception while
 * building goes to Ex.onError, so the screen stays open with whatever was set up before it.
 */
package com.melbenix.mapcelmsgmapa;

import DTO.Contact;
import DTO.ContactAbstract;
import DTO.FechaGrupo;
import DTO.Message;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import db_utils.DS_Message;

import java.util.ArrayList;

import utils.Ex;
import utils.TOOL;

/**
 * Received and read dates of a group message, one row per member. ConversationActivity sets lst
 * before starting it.
 */
public class FechasActivity extends AppCompatActivity {

    /**
     * Static, so it must be set before this screen starts; a null value shows an empty list
     * instead of failing.
     */
    public static ArrayList<FechaGrupo> lst;

    private ListView lv_fechas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lv_fechas = new ListView(this);
        setContentView(lv_fechas);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Fechas del mensaje");

        try {
            final ArrayList<FechaGrupo> fechas = lst != null ? lst : new ArrayList<FechaGrupo>();

            // The sent date belongs to the message, not to each member.
            if (fechas.size() > 0 && getSupportActionBar() != null) {
                // Only the first entry's message id is read, since every row belongs to the same
                // message; an empty list makes no query.
                Message msg = DS_Message.get(fechas.get(0).getIdMsg());
                if (msg != null && !TOOL.StrIsNullOrEmpty(msg.getfEnviado()))
                    getSupportActionBar().setSubtitle("Enviado: " + msg.getfEnviado());
            }

            // simple_list_item_2 with text1 as the field id lets the base adapter inflate and
            // recycle the two-line row; getView then overwrites both lines, so the adapter's
            // default toString text in text1 never shows.
            lv_fechas.setAdapter(new ArrayAdapter<FechaGrupo>(this, android.R.layout.simple_list_item_2, android.R.id.text1, fechas) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    FechaGrupo fg = getItem(position);
                    ((TextView) row.findViewById(android.R.id.text1)).setText(getNombre(fg));
                    ((TextView) row.findViewById(android.R.id.text2)).setText(
                            "Recibido: " + (TOOL.StrIsNullOrEmpty(fg.getfRecivido()) ? "Sin recibir" : fg.getfRecivido())
                                    + "\nLeido: " + (TOOL.StrIsNullOrEmpty(fg.getfLeido()) ? "Sin leer" : fg.getfLeido()));
                    return row;
                }
            });
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    /**
     * The stored name, else the contact in my list, else the member's id.
     */
    private String getNombre(FechaGrupo fg) {
        // An empty stored name falls through; for example, no name and no matching contact for
        // user 15 gives "ID: 15".
        if (!TOOL.StrIsNullOrEmpty(fg.getName()))
            return fg.getName();

        // The contact is matched on both the user id and the user type.
        Contact c = Contact.getFromList(new ContactAbstract(fg.getUserId(), fg.getUserType()));
        if (c != null)
            return c.toString();

        return "ID: " + fg.getUserId();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen and returns to whichever screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
