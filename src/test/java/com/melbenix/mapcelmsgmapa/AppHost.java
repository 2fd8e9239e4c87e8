package com.melbenix.mapcelmsgmapa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import DTO.Message;
import db_utils.DS_Message;
import others.SERVER;

import standin.BackendServer;
import standin.MapcelStandIn;

/**
 * The host's part of a run: the back end stand-in behind the JVM's HTTP proxy setting, MAPCel
 * installed on the phone with its bound service, the permissions a user grants, and the app's
 * singletons cleared between runs (Robolectric keeps static fields from one test to the next).
 */
public class AppHost {

    public static final String MAPCEL = "mapaloca.apps.mapcel";
    static final String MAPCEL_SERVICE = "mapaloca.apps.mapcel.MapCELService";

    public final BackendServer server;
    public final Application app = RuntimeEnvironment.getApplication();

    public AppHost() {
        resetStatics();
        server = BackendServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        shadowOf(app).grantPermissions(utils.Common.PERMISSIONS_Q);
        // as on a phone: external storage is mounted (utils.Logger writes its files there)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as on a phone: the ringer is on and the bundled tones play
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // as on a phone: unbinding does not report a disconnection
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** MAPCel on the phone, logged in as user with token (either may be null). */
    public AppHost installMapcel(String token, String user) {
        ComponentName launcher = new ComponentName(MAPCEL, MAPCEL + ".MainActivity");
        PackageInfo info = new PackageInfo();
        info.packageName = MAPCEL;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        login(token, user);
        return this;
    }

    /** Changes who is logged in to MAPCel. */
    public void login(String token, String user) {
        Intent bind = new Intent(MAPCEL_SERVICE).setPackage(MAPCEL);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(MAPCEL, MAPCEL + ".MapCELService"), MapcelStandIn.binder(token, user));
    }

    /** Starts the launcher activity as a person opening the app. */
    public ActivityController<ChatsActivity> launch() {
        // as on a phone: without MAPCel installed there is no service to bind
        if (app.getPackageManager().getLaunchIntentForPackage(MAPCEL) == null)
            shadowOf(app).declareActionUnbindable(MAPCEL_SERVICE);
        return Robolectric.buildActivity(ChatsActivity.class).setup();
    }

    /** Starts the launcher and waits for the first sync's toast. */
    public ChatsActivity launchSynced() {
        ChatsActivity a = launch().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Se realizó la sincronización"));
        return a;
    }

    /**
     * O:fromId sends body to toType:toId through the back end, the app downloads it (menu sync
     * msgs, its "¡Nuevos mensajes!" dialog closed) and the chat in the first row is opened.
     */
    public ActivityController<ConversationActivity> chatFrom(ChatsActivity a, int fromId, String toType, int toId, String body) {
        server.sendMessage("O", fromId, "", toType, toId, body, false, "");
        shadowOf(a).clickMenuItem(R.id.menu_chat_sync_msj);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "¡Nuevos mensajes!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return openChat(a, 0);
    }

    /** Taps row pos of the chat list and runs the conversation screen it starts. */
    public static ActivityController<ConversationActivity> openChat(ChatsActivity a, int pos) {
        shadowOf((ListView) a.findViewById(R.id.lv_chats)).performItemClick(pos);
        return Robolectric.buildActivity(ConversationActivity.class, shadowOf(a).getNextStartedActivity()).setup();
    }

    /** Types text in the conversation's input and taps send. */
    public static void send(ConversationActivity c, String text) {
        ((EditText) c.findViewById(R.id.edt_Msg)).setText(text);
        c.findViewById(R.id.imb_send).performClick();
    }

    /** Runs the screen that the activity from started last. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** The FCM stand-in delivers a push (key, value, ...; from O:102 unless given) to the app's service. */
    public static void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>(Map.of("from_type", "O", "from_id", "102", "req_resp", "0", "is_reenv", "0"));
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(FireMessagingServiceIntentService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** "Body:ReqResp;" of each message the back end holds for O:id, fetched as that operator's phone does. */
    public static String pendingFor(int id) {
        SoapObject r = SERVER.getMessagesNotReceived(id);
        SoapObject list = r.hasProperty("MessagesList") ? (SoapObject) r.getProperty("MessagesList") : null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list != null && i < list.getPropertyCount(); i++) {
            SoapObject m = (SoapObject) list.getProperty(i);
            sb.append(m.getProperty("Body")).append(':').append(m.getProperty("ReqResp")).append(';');
        }
        return sb.toString();
    }

    /** The last message of the chat with type:id when it is one of mine, else null. */
    public static Message lastMine(int id, String type) {
        Message m = DS_Message.getLast(id, type);
        return m != null && m.isOut() ? m : null;
    }

    /** The view a screen set with setContentView. */
    public static View content(Activity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Runs the main looper until cond holds (background tasks run on real threads). */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the app's background tasks queued so far (AsyncTask's serial executor) are over. */
    public static void waitForQueuedTasks() {
        AtomicBoolean idle = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> idle.set(true));
        waitFor(idle::get);
    }

    /** Waits for an alert dialog whose message contains text. */
    public static AlertDialog waitForDialog(String text) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button (DialogInterface.BUTTON_...) and runs what it posts. */
    public static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void stop() {
        // the app's queued background tasks finish against this run's data, not the next one's
        waitForQueuedTasks();
        server.stop();
        resetStatics();
    }

    private static void resetStatics() {
        clear(db_utils.DB.class, "mInstance");
        clear(db_utils.DB.class, "mSQLHelper");
        clear(others.VALUES.class, "mInstance");
        clear(ChatsActivity.class, "mInstance");
        clear(ChatsActivity.class, "FOCUSED");
        clear(ConversationActivity.class, "mInstance");
        clear(ConversationActivity.class, "FOCUSED");
        clear(ConversationActivity.class, "REQ_RESP");
        clear(utils.NotificationAddOnManager.class, "mNotificationManager");
        clear(utils.NotificationAddOnManager.class, "NOTIF_APP_LAUCHED");
    }

    private static void clear(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
