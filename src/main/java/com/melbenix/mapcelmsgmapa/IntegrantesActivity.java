/*
 * Lists the members of the static grupo, one row per Contact using its toString. It takes the
 * group's in-memory member list when present, otherwise it loads the stored members by group id.
 * With no group or no members it shows an empty list and a "Sin integrantes" toast. The up arrow
 * closes the screen.
 */
package com.melbenix.mapcelmsgmapa;

import DTO.Contact;
import DTO.Grupo;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import utils.Ex;
import utils.MsgBox;

/**
 * Members of a group. ConversationActivity and ContactsActivity set grupo before starting it.
 */
public class IntegrantesActivity extends AppCompatActivity {

    public static Grupo grupo;

    private ListView lv_integrantes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lv_integrantes = new ListView(this);
        setContentView(lv_integrantes);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // Stays null when grupo is null or both sources return null; the next check makes sure
            // the adapter always gets a list.
            ArrayList<Contact> integrantes = null;
            if (grupo != null) {
                setTitle("Integrantes: " + grupo.getName());
                integrantes = grupo.getContactsIn();
                // Members are saved apart from the group (table integrantes).
                if (integrantes == null)
                    integrantes = Contact.getAllContactsByGrupo(grupo.getID());
            }
            if (integrantes == null)
                integrantes = new ArrayList<>();

            // Only a toast is shown, and the screen stays open with the empty list.
            if (integrantes.size() < 1)
                MsgBox.showToast(this, "Sin integrantes");

            lv_integrantes.setAdapter(new ArrayAdapter<Contact>(this, android.R.layout.simple_list_item_1, integrantes));
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
