/*
 * Robolectric tests for the chats screen: downloading pending messages through the sync menu item,
 * how list rows are drawn and reused, the long-press menu on a chat and the new-message menu item.
 * Each test installs the companion app for one operator, launches the chats screen already synced,
 * and queues messages on the test back end before syncing. The longPress helper opens one
 * operator's long-press menu, reads its item titles and can click one. Several tests use it both
 * to act on a chat and to read its message counts.
 */
package com.melbenix.mapcelmsgmapa;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import DTO.Chat;
import others.SERVER;

/** Pending messages and their rows; chat long-press; new message. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest extends HostTest {

    @Test
    public void pendingMessagesComeDownOnceAndTheirReceiptGoesBack() {
        host.installMapcel("TOKEN-OP1", "ana");
        ChatsActivity a = host.launchSynced();
        host.server.sendMessage("O", 102, "Bruno Diaz", "O", 101, "Hola Ana", false, "");
        shadowOf(a).clickMenuItem(R.id.menu_chat_sync_msj);
        // The dialog's count of 1 matches the single message queued above.
        AlertDialog d = AppHost.waitForDialog("Se descargaron 1 mensajes nuevos.");
        assertEquals("¡Nuevos mensajes!", shadowOf(d).getTitle().toString());
        ListView lv = a.findViewById(R.id.lv_chats);
        assertEquals(1, lv.getCount());
        // The expected string fixes the exact format of the row title, which is built from the
        // sender's name, type and id plus trailing text.
        assertEquals("Bruno Diaz - OP-102 (NORTE) ", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_cc_contact_name)).getText().toString());
        // The test waits until the back end no longer lists any message as not received by 101,
        // which shows that the receipt went back.
        AppHost.waitFor(() -> !SERVER.getMessagesNotReceived(101).hasProperty("MessagesList"));
        AppHost.press(d, BUTTON_POSITIVE);
        // A second sync must find nothing, because the message is already stored.
        shadowOf(a).clickMenuItem(R.id.menu_chat_sync_msj);
        AppHost.waitForDialog("No se encontraron mensajes nuevos.");
        assertTrue(longPress(a, 102, null).contains(" Mensajes recibidos: 1")); // stored once
    }

    @Test
    public void aRecycledRowShowsTheMuteIconOnlyForAMutedSupervisor() {
        host.installMapcel("TOKEN-OP1", "ana");
        ChatsActivity a = host.launchSynced();
        // Contact id 1 is muted before the sync, and the supervisor message below comes from type
        // S with that id.
        App.app.addContactIDMuted(1);
        host.server.sendMessage("S", 1, "", "O", 101, "Aviso", false, "");
        host.server.sendMessage("O", 102, "", "O", 101, "Hola Ana", false, "");
        shadowOf(a).clickMenuItem(R.id.menu_chat_sync_msj);
        AppHost.waitForDialog("Se descargaron 2 mensajes nuevos.");
        ListView lv = a.findViewById(R.id.lv_chats);
        // The order of the two chats is not assumed: s is the supervisor chat's position, 0 or 1,
        // and 1 - s is Bruno's.
        int s = ((Chat) lv.getItemAtPosition(0)).getContactAbstract().getTypeAbstract().equals("S") ? 0 : 1;
        // Passing null as the old view makes the adapter build a fresh row for the supervisor
        // chat.
        View row = lv.getAdapter().getView(s, null, lv);
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_cc_contact_mute).getVisibility());
        lv.getAdapter().getView(1 - s, row, lv); // the list hands the row on to Bruno's chat
        // When the reused row is bound to the unmuted chat it must hide the icon again, or the
        // mute mark would carry over.
        assertEquals(View.GONE, row.findViewById(R.id.img_cc_contact_mute).getVisibility());
    }

    @Test
    public void longPressAddsToMyListDeletesAndCounts() {
        host.installMapcel("TOKEN-OP4", "diego"); // Diego has no contacts
        ChatsActivity a = host.launchSynced();
        // Three messages reach Diego (104), from operators 101, 103 and 201.
        for (int id : new int[] {101, 103, 201})
            host.server.sendMessage("O", id, "", "O", 104, "Hola Diego", false, "");
        shadowOf(a).clickMenuItem(R.id.menu_chat_sync_msj);
        AppHost.waitForDialog("Se descargaron 3 mensajes nuevos.");

        longPress(a, 201, "Agregar a mi lista"); // other company
        AppHost.waitForDialog("se  encuentra en otro grupo o empresa al original");
        longPress(a, 103, "Agregar a mi lista"); // no add-on: the app has no message of its own
        AppHost.waitFor(() -> "Error desconocido".equals(ShadowToast.getTextOfLatestToast()));
        longPress(a, 101, "Agregar a mi lista");
        AppHost.waitFor(() -> "Se agregó el contacto".equals(ShadowToast.getTextOfLatestToast()));
        // After the contact is added, a contact sync runs and ends with this toast.
        AppHost.waitFor(() -> "Se realizó la sincronización correctamente.".equals(ShadowToast.getTextOfLatestToast()));
        // Clicking the received-count item returns all three titles and then opens a dialog
        // showing the count.
        assertEquals(List.of("Borrar conversación", " Mensajes recibidos: 1", " Mensajes enviados: 0"),
                longPress(a, 101, " Mensajes recibidos: 1"));
        AppHost.waitForDialog("1 mensajes");

        // Deleting 103's conversation leaves the chats of 101 and 201, which gives the count of 2.
        longPress(a, 103, "Borrar conversación");
        AppHost.press(AppHost.waitForDialog("¿Desea borrar toda la conversación?"), BUTTON_POSITIVE);
        assertEquals("Conversación borrada", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((ListView) a.findViewById(R.id.lv_chats)).getCount());
    }

    @Test
    public void newMessageOpensContactsOrOffersToSync() {
        host.installMapcel("TOKEN-SUR1", "elena");
        ChatsActivity a = host.launchSynced();
        shadowOf(a).clickMenuItem(R.id.menu_chat_new_msg);
        AlertDialog d = AppHost.waitForDialog("No tiene contactos asignados para enviar mensajes");
        host.login("TOKEN-OP1", "ana");
        AppHost.press(d, BUTTON_POSITIVE);
        AppHost.waitFor(() -> "Se realizó la sincronización correctamente.".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(a).clickMenuItem(R.id.menu_chat_new_msg);
        assertEquals(ContactsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Long-presses the chat row of operator id; picks the item titled choice (if any); returns the items. */
    static List<String> longPress(ChatsActivity a, int id, String choice) {
        ListView lv = a.findViewById(R.id.lv_chats);
        for (int i = 0; i < lv.getCount(); i++)
            if (((Chat) lv.getItemAtPosition(i)).getContactAbstract().getIdAbstract() == id)
                lv.getChildAt(i - lv.getFirstVisiblePosition()).performLongClick();
        // The menu is taken to be the latest dialog shown, so if no row matched, this reads
        // whatever dialog was open before.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(items.getItemAtPosition(i).toString());
        if (choice != null)
            shadowOf(items).performItemClick(titles.indexOf(choice));
        // Idling the main looper runs the work posted by the item click before the caller checks
        // toasts or dialogs.
        shadowOf(Looper.getMainLooper()).idle();
        return titles;
    }
}
