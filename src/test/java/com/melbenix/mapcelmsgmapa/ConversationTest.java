/*
 * Covers opening a conversation from the chat list and from a push notification, sending with its
 * checks and with no network, the flag that makes the next message require a reply, and the
 * reporting of read dates. Messages are placed on the test server with host.server.sendMessage,
 * pushes are simulated with AppHost.push and sends go through AppHost.send. Results are checked in
 * DS_Message, TypeToSend and AppHost.pendingFor. Asynchronous outcomes are polled with waitFor,
 * and the main looper is advanced so that delayed background sends get their turn.
 */
package com.melbenix.mapcelmsgmapa;

import static com.melbenix.mapcelmsgmapa.AppHost.lastMine;
import static com.melbenix.mapcelmsgmapa.AppHost.send;
import static com.melbenix.mapcelmsgmapa.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import DTO.ContactAbstract;
import DTO.Message;
import DTO.TypeToSend;
import db_utils.DS_Message;

/** Open a chat, from a notification too; send; the require-reply flag; reading. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest extends SignedInTest {

    /**
     * Reads item 0 of the message adapter, so the chat must already hold at least one message.
     */
    static void assertShows(ConversationActivity c, String title, String firstMessage) {
        assertEquals(title, c.getTitle().toString());
        assertEquals(firstMessage, ((Message) ((ListView) c.findViewById(R.id.lv_msgs)).getAdapter().getItem(0)).getBody());
    }

    @Test
    public void tappingAChatOpensItsMessages() {
        assertShows(host.chatFrom(chats, 102, "O", 101, "Hola Ana").get(), "Bruno Diaz - OP-102 (NORTE) ", "Hola Ana");
    }

    @Test
    public void notificationOpensItsConversationOnce() {
        // The id the server assigns is passed as bd_id so the push refers to that stored message;
        // the remaining arguments are key and value pairs.
        AppHost.push("bd_id", "" + host.server.sendMessage("O", 102, "", "G", 500, "Hola grupo", false, ""), "body", "Hola grupo",
                "from_type", "G", "from_id", "500", "sender_id", "102", "sender_type", "O", "name", "Cuadrilla Norte");
        // The app posts this push under notification id 2.
        Notification n = shadowOf(chats.getSystemService(NotificationManager.class)).getNotification(2);
        // The tap is simulated by starting the chats screen with the pending intent's saved
        // intent, and that screen goes on to the conversation.
        ChatsActivity tapped = Robolectric.buildActivity(ChatsActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        ConversationActivity c = AppHost.next(tapped, ConversationActivity.class);
        assertShows(c, "GRP: Cuadrilla Norte", "Hola grupo");
        // Writing to the sender of the group message opens a chat with 102, the message's sender.
        MessageMenuTest.pick(c, 0, R.id.menu_msg_item_send_msg); // write to the sender: the restarted screen keeps him
        assertEquals("Bruno Diaz - OP-102 (NORTE) ", AppHost.next(c, ConversationActivity.class).getTitle().toString());
    }

    @Test
    public void sendingStoresSendsAndReachesTheOtherOperator() {
        // The true argument marks this incoming message as requiring a reply, so the later send
        // counts as its answer.
        host.server.sendMessage("O", 102, "", "O", 101, "¿Dónde estás?", true, "");
        ConversationActivity c = host.chatFrom(chats, 102, "O", 101, "Hola Ana").get();
        // Empty text only raises a toast and stores nothing.
        send(c, "");
        waitFor(() -> "El mensaje no puede estar vacio.".equals(ShadowToast.getTextOfLatestToast()));
        send(c, "Voy en camino");
        waitFor(() -> lastMine(102, "O") != null && lastMine(102, "O").isSent());
        assertEquals("Voy en camino", lastMine(102, "O").getBody());
        // The first stored message is the one that required a reply, and its value is now 2.
        assertEquals(2, DS_Message.getAllMessages(new ContactAbstract(102, "O")).get(0).ValReqResp()); // answered
        // pendingFor lists body and reply flag; False because the flag was not set for this send.
        assertEquals("Voy en camino:False;", AppHost.pendingFor(102));

        // With no active network the app reports that there is no connection instead of sending.
        shadowOf(c.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        send(c, "Sin red");
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("¡Sin conexión a internet!"));
    }

    @Test
    public void flagMakesTheNextMessageRequireAReply() {
        ConversationActivity c = host.chatFrom(chats, 102, "O", 101, "Hola Ana").get();
        ImageButton flag = c.findViewById(R.id.imb_msg_flag);
        flag.performClick();
        // The click switches the icon to the red drawable; after one send it returns to the plain
        // one, so the flag applies to a single message.
        assertEquals(R.drawable.ic_action_flag_red, shadowOf(flag.getBackground()).getCreatedFromResId());
        assertEquals("Mensaje requiere respuesta", ShadowToast.getTextOfLatestToast());
        send(c, "¿Llegaste?");
        waitFor(() -> lastMine(102, "O") != null && lastMine(102, "O").isSent());
        assertEquals("¿Llegaste?:True;", AppHost.pendingFor(102));
        assertEquals(R.drawable.ic_action_flag, shadowOf(flag.getBackground()).getCreatedFromResId());
    }

    @Test
    public void openingAChatMarksItReadAndReportsTheDates() {
        host.chatFrom(chats, 102, "O", 101, "Hola Ana");
        // Opening the chat sets the read date and queues one date report in TypeToSend.
        assertFalse(DS_Message.getLast(102, "O").getfLeido().isEmpty());
        assertEquals(1, TypeToSend.getAll().size());
        // idleFor moves the main looper's clock 40 seconds ahead so that delayed sender runs;
        // after that the queue empties.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40)); // SenderParamsBG's turn
        waitFor(() -> TypeToSend.getAll().isEmpty());
    }

    @Test
    public void receivedDateWaitsInTheQueueWhileTheBackEndIsDown() {
        long id = host.server.sendMessage("O", 102, "", "O", 101, "¿Me copias?", false, "");
        // HTTP goes through the proxy port, and port 1 has no listener, so the report fails and
        // stays queued until the real port is restored.
        System.setProperty("http.proxyPort", "1"); // nothing listens there
        AppHost.push("bd_id", "" + id, "body", "¿Me copias?");
        waitFor(() -> TypeToSend.getAll().size() == 1);
        System.setProperty("http.proxyPort", String.valueOf(host.server.getPort()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        waitFor(() -> TypeToSend.getAll().isEmpty());
        // Nothing is left pending for 101 once the queue has been sent.
        assertEquals("", AppHost.pendingFor(101));
    }
}
