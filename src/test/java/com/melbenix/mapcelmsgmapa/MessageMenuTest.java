/*
 * Exercises the long-press menu on a message and the link buttons inside a message row. pick,
 * which ConversationTest uses too, waits until the row exists, long-presses it and clicks the menu
 * item with the given id. The tests cover copy, the read date, deleting a sent message and an
 * unsent one while the back end cannot be reached, group member dates delivered in a push, a reply
 * through the contacts picker, adding an unknown sender, and a link button that opens the web
 * view.
 */
package com.melbenix.mapcelmsgmapa;

import static com.melbenix.mapcelmsgmapa.AppHost.content;
import static com.melbenix.mapcelmsgmapa.AppHost.next;
import static com.melbenix.mapcelmsgmapa.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import DTO.ContactAbstract;
import db_utils.DS_Message;

/** Message long-press and message link buttons. */
@RunWith(RobolectricTestRunner.class)
public class MessageMenuTest extends SignedInTest {

    /** Long-presses message pos and picks the context-menu item id. */
    static void pick(ConversationActivity c, int pos, int id) {
        ListView lv = c.findViewById(R.id.lv_msgs);
        // Rows arrive after an asynchronous load, so the test waits until row pos has been laid
        // out.
        waitFor(() -> lv.getChildCount() > pos);
        lv.getChildAt(pos).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        // There is no bound on i, so an id that is not in the menu runs past the last item and
        // fails there.
        while (((MenuItem) items.getItemAtPosition(i)).getItemId() != id)
            i++;
        shadowOf(items).performItemClick(i);
    }

    @Test
    public void copyShowDatesAndDelete() {
        ConversationActivity c = host.chatFrom(chats, 102, "O", 101, "Hola Ana").get();
        pick(c, 0, R.id.menu_msg_item_copy);
        assertEquals("Hola Ana", c.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        pick(c, 0, R.id.menu_msg_item_fl);
        // The dialog shows the stored read date of the last message from 102.
        assertEquals(DS_Message.getLast(102, "O").getfLeido(), AppHost.dialogText());
        pick(c, 0, R.id.menu_msg_item_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((ListView) c.findViewById(R.id.lv_msgs)).getAdapter().getCount() == 0);
        assertTrue(DS_Message.getAllMessages(new ContactAbstract(102, "O")).isEmpty());

        // With the proxy on port 1 every send fails, so both messages are stored but stay unsent.
        System.setProperty("http.proxyPort", "1"); // the back end is unreachable: both stay unsent
        ContactAbstract bruno = new ContactAbstract(102, "O");
        AppHost.send(c, "Uno");
        waitFor(() -> DS_Message.getAllMessages(bruno).size() == 1);
        AppHost.send(c, "Dos");
        waitFor(() -> DS_Message.getAllMessages(bruno).size() == 2);
        // Waits for the failed sends to finish so the delete does not overlap them.
        AppHost.waitForQueuedTasks(); // until the failed sends are over
        // Row 0 is the older message, the first one sent, so after deleting it only the second
        // remains.
        pick(c, 0, R.id.menu_msg_item_delete);
        AppHost.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ((ListView) c.findViewById(R.id.lv_msgs)).getAdapter().getCount());
        assertEquals("Dos", DS_Message.getAllMessages(bruno).get(0).getBody());
        System.setProperty("http.proxyPort", String.valueOf(host.server.getPort()));
    }

    @Test
    public void groupMemberDatesAreListed() {
        ConversationActivity c = host.chatFrom(chats, 102, "G", 500, "Salimos a las 8").get();
        AppHost.send(c, "Enterado");
        waitFor(() -> AppHost.lastMine(500, "G") != null && AppHost.lastMine(500, "G").isSent());
        long id = AppHost.lastMine(500, "G").getID();
        // The ext field carries a bracketed record whose MID is the sent message's id, with two
        // dates and the member it applies to; the dates screen turns it into one row per member.
        AppHost.push("bd_id", "" + id, "ext", "[FR:2024-05-01 10:00:00|FL:2024-05-01 10:05:00|MID:" + id + "|UID:104|UTYPE:O|UNAME:Diego Luna]");
        // Row 1 is the sent message, which comes after the received one at row 0.
        pick(c, 1, R.id.menu_msg_item_fechas);
        ListView lv = (ListView) content(next(c, FechasActivity.class));
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Diego Luna", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Recibido: 2024-05-01 10:00:00\nLeido: 2024-05-01 10:05:00", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void replyPutsTheTextInThePickedContactsChat() {
        ActivityController<ConversationActivity> ctl = host.chatFrom(chats, 102, "O", 101, "Hola Ana");
        ConversationActivity c = ctl.get();
        pick(c, 0, R.id.menu_msg_item_reply);
        Intent request = shadowOf(c).getNextStartedActivityForResult().intent;
        // Pausing before the picker and resuming after the result follows the lifecycle a real
        // return would run.
        ctl.pause();
        ContactsActivity k = Robolectric.buildActivity(ContactsActivity.class, request).setup().get();
        ListView lv = k.findViewById(R.id.lv_contacts_all_contacts);
        int carla = 0;
        // The contact is found by its text because its position depends on list order; if it were
        // absent, the loop would run past the end.
        while (!lv.getItemAtPosition(carla).toString().startsWith("Carla Ruiz"))
            carla++;
        shadowOf(lv).performItemClick(carla);
        assertTrue(k.isFinishing());
        shadowOf(c).receiveResult(request, Activity.RESULT_OK, shadowOf(k).getResultIntent());
        ctl.resume();
        assertEquals("Carla Ruiz - OP-103 (NORTE) ", c.getTitle().toString());
        // The reply carries the picked message's text into the edit box of the new contact's chat.
        assertEquals("Hola Ana", ((EditText) c.findViewById(R.id.edt_Msg)).getText().toString());
    }

    @Test
    public void addTheSenderToMyList() {
        ConversationActivity c = host.chatFrom(chats, 104, "O", 101, "Soy Diego").get();
        // The sender 104 is not in the contact list, so the title shows the placeholder.
        assertEquals("** NO AGREGADO", c.getTitle().toString());
        pick(c, 0, R.id.menu_msg_item_add_contact);
        waitFor(c::isFinishing); // added, synced again, screen restarted
        assertEquals("Diego Luna - OP-104 (NORTE) ", next(c, ConversationActivity.class).getTitle().toString());
    }

    @Test
    public void addAndWriteToTheSenderOfAGroupMessage() {
        ConversationActivity c = host.chatFrom(chats, 104, "G", 500, "Llegando").get();
        pick(c, 0, R.id.menu_msg_item_add_contact);
        waitFor(c::isFinishing); // Diego added, synced again, screen restarted
        // Only the restarted screen knows the added contact, so the test goes on with it.
        c = next(c, ConversationActivity.class);
        pick(c, 0, R.id.menu_msg_item_send_msg);
        assertEquals("Diego Luna - OP-104 (NORTE) ", next(c, ConversationActivity.class).getTitle().toString());
    }

    @Test
    public void linkButtonOpensTheWebViewOnItsUrl() {
        AppHost.push("bd_id", "" + host.server.sendMessage("O", 102, "", "O", 101, "Revisa la ruta", false, ""),
                "body", "Revisa la ruta", "ext", "LIGAS:::www.examplesrv.example/ruta::Ver ruta#:#b#:#c#:#d#:#e:::5"); // two of five shown
        // The pushed message makes this chat the first row of the list.
        ConversationActivity c = AppHost.openChat(chats, 0).get();
        ListView lv = c.findViewById(R.id.lv_msgs);
        waitFor(() -> lv.getChildCount() > 0);
        Button link = lv.getChildAt(0).findViewById(R.id.btn0);
        assertEquals("Ver ruta", link.getText().toString());
        link.performClick();
        WebViewActivity w = next(c, WebViewActivity.class);
        assertEquals("Ver ruta", w.getTitle().toString());
        // The loaded URL has the https scheme added in front of the address in the ext value.
        assertEquals("https://www.examplesrv.example/ruta", shadowOf((WebView) content(w)).getLastLoadedUrl());
    }
}
