/*
 * Checks each item of the conversation's options menu on a chat opened by host.chatFrom from the
 * signed-in chats screen. The menu is read from the appcompat toolbar, so the visibility and
 * enabled state are the ones the activity set. The tests cover syncing pending messages, the
 * counter and info dialogs, the web view item, deleting the conversation, adding the contact,
 * muting after the settings screen enables it, and the group members list after Data is reloaded
 * from the database. Work that runs in the background is awaited with AppHost.waitFor rather than
 * assumed to be done.
 */
package com.melbenix.mapcelmsgmapa;

import static com.melbenix.mapcelmsgmapa.AppHost.content;
import static com.melbenix.mapcelmsgmapa.AppHost.dialogText;
import static com.melbenix.mapcelmsgmapa.AppHost.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import DTO.ContactAbstract;
import DTO.Data;
import db_utils.DS_Message;
import others.VALUES;

/** The conversation's options menu. */
@RunWith(RobolectricTestRunner.class)
public class ConversationMenuTest extends SignedInTest {

    /**
     * The menu is taken from the support toolbar, so changes the activity makes after a click show
     * up on the same Menu object the test holds.
     */
    static Menu menu(ConversationActivity c) {
        return ((Toolbar) c.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void pendingMessagesComeIntoTheOpenChat() {
        // The chat starts with one message from 102, which is why the counter below reports one
        // received message.
        ConversationActivity c = host.chatFrom(chats, 102, "O", 101, "Hola").get();
        // These two messages exist only on the server until the sync item fetches them.
        host.server.sendMessage("O", 102, "", "O", 101, "¿Sigues ahí?", false, "");
        host.server.sendMessage("O", 102, "", "O", 101, "Contesta", false, "");
        shadowOf(c).clickMenuItem(R.id.menu_conversation_sync_msj);
        // One message on open plus the two fetched gives three rows.
        AppHost.waitFor(() -> ((ListView) c.findViewById(R.id.lv_msgs)).getAdapter().getCount() == 3);
        assertEquals("¡Nuevos mensajes!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void counterInfoPortalAndDelete() {
        ConversationActivity c = host.chatFrom(chats, 102, "O", 101, "Hola").get();
        shadowOf(c).clickMenuItem(R.id.menu_conversation_contador);
        assertEquals("Mensajes recibidos: 1\nMensajes enviados: 0.", dialogText());
        shadowOf(c).clickMenuItem(R.id.menu_conversation_info);
        assertEquals("Bruno Diaz - OP-102 (NORTE) ", dialogText());
        shadowOf(c).clickMenuItem(R.id.menu_conversation_webview);
        WebView web = (WebView) content(next(c, WebViewActivity.class));
        assertEquals("http://www.examplesrv.example/B2B/Confirmacion.aspx", shadowOf(web).getLastLoadedUrl());

        // Deleting first asks for confirmation; the positive button starts the deletion, so the
        // test waits for its toast before it checks storage and finishing.
        shadowOf(c).clickMenuItem(R.id.menu_conversation_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> "Conversación borrada".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(DS_Message.getAllMessages(new ContactAbstract(102, "O")).isEmpty());
        assertTrue(c.isFinishing());
    }

    @Test
    public void addToMyList() {
        ConversationActivity c = host.chatFrom(chats, 104, "O", 101, "Soy Diego").get();
        shadowOf(c).clickMenuItem(R.id.menu_conversation_add);
        // The activity finishes and starts a fresh copy; next builds that copy from the intent it
        // started.
        AppHost.waitFor(c::isFinishing); // added, synced again, screen restarted
        ConversationActivity again = next(c, ConversationActivity.class);
        assertEquals("Diego Luna - OP-104 (NORTE) ", again.getTitle().toString());
        // Once 104 is in the contact list, the add item is hidden.
        assertFalse(menu(again).findItem(R.id.menu_conversation_add).isVisible());
    }

    @Test
    public void muteAndUnmuteOnceEnabledInTheMapcelSettings() {
        // The settings form is read by child position: child 0 is the checkbox that enables muting
        // and child 2 is the save button.
        LinearLayout form = (LinearLayout) content(Robolectric.buildActivity(MapcelConfigActivity.class).setup().get());
        ((CheckBox) form.getChildAt(0)).setChecked(true);
        form.getChildAt(2).performClick(); // Guardar
        // The settings are saved before the chat opens, so its menu is built with the mute item
        // enabled.
        ConversationActivity c = host.chatFrom(chats, 102, "O", 101, "Hola").get();
        Menu menu = menu(c);
        assertTrue(menu.findItem(R.id.menu_conversation_mute).isEnabled());
        // The identifier action runs the same handler a tap runs, so the mute and unmute items
        // swap on this Menu.
        menu.performIdentifierAction(R.id.menu_conversation_mute, 0); // as a tap on the toolbar
        assertTrue(App.app.isContactIDMuted(102));
        assertFalse(menu.findItem(R.id.menu_conversation_mute).isVisible());
        assertTrue(menu.findItem(R.id.menu_conversation_unmute).isVisible());
        menu.performIdentifierAction(R.id.menu_conversation_unmute, 0);
        assertFalse(App.app.isContactIDMuted(102));
        assertTrue(menu.findItem(R.id.menu_conversation_mute).isVisible());
        assertFalse(menu.findItem(R.id.menu_conversation_unmute).isVisible());
    }

    @Test
    public void groupMembersAreListed() {
        // With data cleared, loadDataIfNeeded has to read the groups from the database, so this
        // covers that read path, admin id included.
        VALUES.getInstance().data = null; // as after a restart: Data comes from the database
        Data.loadDataIfNeeded();
        ConversationActivity c = host.chatFrom(chats, 102, "G", 500, "Hola").get();
        shadowOf(c).clickMenuItem(R.id.menu_conversation_integrantes);
        IntegrantesActivity i = next(c, IntegrantesActivity.class);
        ListView lv = (ListView) content(i);
        assertEquals("Integrantes: Cuadrilla Norte", i.getTitle().toString());
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("Diego Luna - OP-104 (NORTE) ", lv.getAdapter().getItem(2).toString());
        // The group's admin contact comes back with id 1 from the stored data.
        assertEquals(1, VALUES.getInstance().data.grupos.get(0).getAdminContact().getID()); // S:1 read back
    }
}
