package com.melbenix.mapcelmsgmapa;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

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
