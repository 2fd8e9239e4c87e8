/*
 * Drives the contacts screen under Robolectric. setUp signs in, opens the synced chats screen and
 * clicks its new-message item, then builds the contacts activity from the intent that click
 * started, so every test begins on that list. The first test checks the list order (group row,
 * contacts, supervisor row, then a contact of the other company), a tap that opens a conversation
 * and sets the current contact, and the long-press menu with its info and members items. The
 * second picks a company in the companies screen and feeds the result back, which changes the list
 * and the title.
 */
package com.melbenix.mapcelmsgmapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import others.VALUES;

/** Contacts screen (groups then contacts, tap, long-press info and members, by company). */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends HostTest {

    ContactsActivity c;
    ListView lv;

    @Before public void setUp() {
        ChatsActivity a = host.installMapcel("TOKEN-OP1", "ana").launchSynced();
        shadowOf(a).clickMenuItem(R.id.menu_chat_new_msg);
        // The activity is built from the intent the chats screen recorded rather than started by
        // the framework, so it receives exactly the extras the menu click put there.
        c = Robolectric.buildActivity(ContactsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        lv = c.findViewById(R.id.lv_contacts_all_contacts);
    }

    /** Long-presses row pos and returns the context menu's items; picks menuId when it is there. */
    String longPress(int pos, int menuId) {
        // getChildAt counts only laid-out rows, so pos must be a row on screen; the newest dialog
        // is then taken to be the context menu the long press opened.
        lv.getChildAt(pos).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String titles = "";
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
            titles += item.getTitle() + ";";
            // A match does not end the loop, so the returned string still lists every title in the
            // menu; if menuId is not in the menu, nothing is clicked.
            if (item.getItemId() == menuId)
                menu.performItemClick(null, i, 0);
        }
        return titles;
    }

    /**
     * Each item's toString is followed by ";", so two items give "A;B;" and an empty adapter gives
     * "".
     */
    static String items(ListAdapter ad) {
        String s = "";
        for (int i = 0; i < ad.getCount(); i++)
            s += ad.getItem(i) + ";";
        return s;
    }

    @Test
    public void groupsThenContactsTapLongPressAndMembers() {
        assertEquals("GRP: Cuadrilla Norte;Bruno Diaz - OP-102 (NORTE) ;Carla Ruiz - OP-103 (NORTE) ;"
                + "SUP: Sofia Rangel - SUP-01 (NORTE) ;Elena Mora - OP-201 (SUR) ;", items(lv.getAdapter()));

        // Row 0 is the group, so row 1 is the first contact; the conversation that opens and the
        // current contact id 102 belong to that row.
        shadowOf(lv).performItemClick(1);
        assertEquals(ConversationActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        assertEquals(102, VALUES.getInstance().contactAbstract_current.getIdAbstract());

        // Contact rows offer two items, and the info item shows the contact's label as the dialog
        // message.
        assertEquals("Enviar mensaje;Info;", longPress(1, R.id.menu_contact_item_info));
        assertEquals("Bruno Diaz - OP-102 (NORTE) ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Only the group row at position 0 adds the third item, which opens its members.
        assertEquals("Enviar mensaje;Info;Ver integrantes;", longPress(0, R.id.menu_contact_item_integrantes));
        Intent members = shadowOf(c).getNextStartedActivity();
        // Opening the members screen also finishes the contacts screen.
        assertTrue(c.isFinishing());
        IntegrantesActivity in = Robolectric.buildActivity(IntegrantesActivity.class, members).setup().get();
        // The members list has no id, so it is found as the first child of the content frame.
        ListView lvIn = (ListView) ((ViewGroup) in.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Integrantes: Cuadrilla Norte", in.getTitle().toString());
        assertEquals("Ana Torres - OP-101 (NORTE) ;Bruno Diaz - OP-102 (NORTE) ;Diego Luna - OP-104 (NORTE) ;",
                items(lvIn.getAdapter()));
    }

    @Test
    public void severalCompaniesOfferThePickThatFiltersTheList() {
        Toolbar bar = c.findViewById(androidx.appcompat.R.id.action_bar);
        // The overflow item is visible here because the account has two companies, as the pick
        // list below shows.
        assertTrue(bar.getMenu().findItem(R.id.menu_contacts_overflow).isVisible());
        shadowOf(c).clickMenuItem(R.id.menu_contacts_empresa);
        Intent pick = shadowOf(c).getNextStartedActivity();
        Activity companies = Robolectric.buildActivity(CompaniesActivity.class, pick).setup().get();
        ListView lvCo = companies.findViewById(R.id.lv_companies_all);
        assertEquals("NORTE;SUR;", items(lvCo.getAdapter()));
        shadowOf(lvCo).performItemClick(1);
        assertTrue(companies.isFinishing());
        // receiveResult hands the chosen company back as if the system had delivered the activity
        // result; index 1 selected the second company.
        shadowOf(c).receiveResult(pick, shadowOf(companies).getResultCode(), shadowOf(companies).getResultIntent());
        assertEquals("SUR", c.getTitle().toString());
        assertEquals("Elena Mora - OP-201 (SUR) ;", items(lv.getAdapter()));
    }
}
