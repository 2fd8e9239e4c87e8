/*
 * Robolectric tests for work that runs outside any screen the user drives: incoming pushes, a new
 * messaging token, the boot broadcast and the repeating alarm. Each test starts from the signed-in
 * state and the chats screen that SignedInTest provides. It drives the app through AppHost's push,
 * send and waitFor helpers. It then checks the local message store, the test back end's pending
 * lists, and Robolectric shadows of notifications, services, alarms and media players.
 */
package com.melbenix.mapcelmsgmapa;

import static com.melbenix.mapcelmsgmapa.AppHost.lastMine;
import static com.melbenix.mapcelmsgmapa.AppHost.push;
import static com.melbenix.mapcelmsgmapa.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import DTO.ContactAbstract;
import DTO.Message;
import db_utils.DS_Message;
import utils.TOOL;
import others.SERVER;

/** Pushes, boot and the alarm. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends SignedInTest {

    @Test
    public void pushedMessageIsStoredReportedAndNotified() {
        // The twenty trailing spaces make the raw body longer than what is left after trimming,
        // and the notification check below compares against this padded string.
        String body = "Hola por push" + " ".repeat(20); // short once trimmed
        // The id the test back end returns for the message becomes the bd_id that both pushes
        // carry, so they refer to the same message.
        String id = "" + host.server.sendMessage("O", 102, "", "O", 101, body, false, "");
        push("bd_id", id, "body", body, "name", "Bruno Diaz");
        push("bd_id", id, "body", body, "name", "Bruno Diaz"); // repeated: stored once
        // Counting operator 102's stored messages shows that the second push with the same bd_id
        // added no row.
        assertEquals(1, DS_Message.getAllMessages(new ContactAbstract(102, "O")).size());
        waitFor(() -> AppHost.pendingFor(101).isEmpty()); // received date reported
        // The pushed message's notification is read under id 2, and its text must equal the padded
        // body.
        Notification n = shadowOf(chats.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals(body, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A single row in the chat list shows that the pushed message also reached the chats
        // screen.
        assertEquals(1, ((ListView) chats.findViewById(R.id.lv_chats)).getAdapter().getCount());
    }

    @Test
    public void dateUpdatePushMarksMyMessageRead() {
        // chatFrom opens a conversation that already holds an incoming message from operator 102,
        // so the reply sent next sits below it.
        ConversationActivity c = host.chatFrom(chats, 102, "O", 101, "Hola Ana").get();
        AppHost.send(c, "Voy");
        // lastMine is checked for null first because it has nothing to return until the sent
        // message is stored.
        waitFor(() -> lastMine(102, "O") != null && lastMine(102, "O").isSent());
        // The push carries the sent message's own id with fr and fl dates, and the assertion shows
        // that fl becomes its read date.
        push("bd_id", "" + lastMine(102, "O").getID(), "fr", "2024-05-01 10:00:00", "fl", "2024-05-01 10:05:00");
        assertEquals("2024-05-01 10:05:00", lastMine(102, "O").getfLeido());
        ListView lv = c.findViewById(R.id.lv_msgs);
        // Row 1 is the sent message, below the incoming one at row 0, and its second check image
        // becomes visible once the read date is known.
        waitFor(() -> lv.getChildCount() == 2 && lv.getChildAt(1).findViewById(R.id.img_checkIn2).getVisibility() == View.VISIBLE);
        assertEquals(TOOL.stringToShortString(lastMine(102, "O").getfEnviado()), // its hour is when it was sent
                ((TextView) lv.getChildAt(1).findViewById(R.id.hour)).getText().toString());
    }

    @Test
    public void newTokenIsRegisteredWithTheBackEnd() {
        // The keep-alive answers -1 for this token before registration and 1 after it, which is
        // how the test tells that the back end has learned it.
        assertEquals(-1, SERVER.send_KeepAlive("fcm-nuevo"));
        Robolectric.buildService(FireMessagingServiceIntentService.class).create().get().onNewToken("fcm-nuevo");
        waitFor(() -> SERVER.send_KeepAlive("fcm-nuevo") == 1); // the back end knows it now
    }

    @Test
    public void bootStartsTheForegroundService() {
        // Clearing earlier starts means the next started service can only come from the boot
        // broadcast.
        shadowOf(host.app).clearStartedServices();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> shadowOf(host.app).peekNextStartedService() != null);
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(FireMessagingServiceIntentService.class.getName(), started.getComponent().getClassName());
        // Starting the service with the boot intent must put it in the foreground, which leaves a
        // last foreground notification on its shadow.
        FireMessagingServiceIntentService s = Robolectric.buildService(FireMessagingServiceIntentService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(s).getLastForegroundNotification());
    }

    @Test
    public void alarmRemindsOfOldUnreadMessagesWithTheSecondTone() {
        List<ShadowMediaPlayer> played = new ArrayList<>();
        // The listener collects a shadow for each media player created, so the test can see which
        // tone resource was loaded.
        ShadowMediaPlayer.setCreateListener((p, sp) -> played.add(sp));
        // The intent that the scheduled alarm would send is kept, so the test can fire the alarm
        // by broadcasting it.
        Intent fire = shadowOf(shadowOf(host.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        push("bd_id", "" + host.server.sendMessage("O", 102, "", "O", 101, "Sin leer", false, ""), "body", "Sin leer");
        waitFor(() -> AppHost.pendingFor(101).isEmpty()); // its received date is reported
        // offline, the alarm only reminds: no resend or keep-alive left running past this test
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Players created before the alarm fires are discarded, so only the alarm's tones are
        // counted.
        played.clear();
        host.app.sendBroadcast(fire);
        waitFor(() -> true);
        assertTrue(played.isEmpty()); // received just now
        Message m = DS_Message.getLast(102, "O");
        // Moving the received date ten minutes back makes the unread message old enough for the
        // alarm to remind of it.
        m.setfRecido(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(TOOL.addMinutesToDate(-10, new Date())));
        DS_Message.UpdateFechas(m);
        host.app.sendBroadcast(fire);
        waitFor(() -> !played.isEmpty());
        assertEquals(R.raw.phone_ring_2, played.get(0).getSourceResId()); // tono_notificacion_2 0
    }

    @Test
    public void alarmResendsWhatTheBackEndMissed() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(host.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm repeats every five minutes, which is 5 × 60000 = 300000 ms.
        assertEquals(5 * 60_000, alarm.interval); // reenvio_minutos
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MyAlarmReceiver.class.getName(), fire.getComponent().getClassName());

        ConversationActivity c = host.chatFrom(chats, 102, "O", 101, "Hola Ana").get();
        // Pointing HTTP proxying at port 1 makes the send fail, and setting it back to the test
        // server's port below lets requests through again.
        System.setProperty("http.proxyPort", "1"); // the back end is unreachable
        AppHost.send(c, "Reintento");
        waitFor(() -> lastMine(102, "O") != null);
        AppHost.waitForQueuedTasks(); // until the failed send is over
        // After the failure the message is stored locally but not marked as sent.
        assertFalse(lastMine(102, "O").isSent());

        System.setProperty("http.proxyPort", String.valueOf(host.server.getPort()));
        host.app.sendBroadcast(fire);
        waitFor(() -> lastMine(102, "O").isSent());
        // Operator 102's pending list on the back end now holds the resent message exactly once,
        // with a False flag.
        assertEquals("Reintento:False;", AppHost.pendingFor(102));
    }
}
