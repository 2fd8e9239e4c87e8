/*
 * Robolectric tests of syncs started from ChatsActivity's menu and of the new-version notice a
 * sync can bring. Server data and config are changed between steps so that each later refresh
 * shows the app taking up the new values. The refresh helper clicks Refrescar, waits for a fresh
 * success toast, and hands back the latest dialog for the test to press.
 */
package com.melbenix.mapcelmsgmapa;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import others.VALUES;

/** Forced sync; the new-version notice after a sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends HostTest {

    @Test
    public void refreshDownloadsAgainAndAnotherMapcelUserStartsFromScratch() {
        host.installMapcel("TOKEN-OP1", "ana");
        ChatsActivity a = host.launchSynced();
        // One message from operator 102 to operator 101 is queued on the server, so syncing
        // messages must report exactly 1 new message.
        host.server.sendMessage("O", 102, "Bruno Diaz", "O", 101, "Hola Ana", false, "");
        shadowOf(a).clickMenuItem(R.id.menu_chat_sync_msj);
        AppHost.waitForDialog("Se descargaron 1 mensajes nuevos.");
        // The app only sees this config change after a refresh, and the B2B confirmation URL it
        // stores must then match the new value.
        host.server.setConfig("B2B_UriConfirmacion", "http://www.examplesrv.example/B2B/Nueva.aspx");
        refresh(a);
        assertEquals("http://www.examplesrv.example/B2B/Nueva.aspx", App.app.getURI_B2B_Confirmar());
        assertEquals(1, ((ListView) a.findViewById(R.id.lv_chats)).getCount());

        // Switching MAPCel to another user and refreshing must make contact 102 the current one
        // and show the no-messages panel again.
        host.login("TOKEN-OP2", "bruno");
        refresh(a);
        assertEquals(102, VALUES.getInstance().data.contact_CURRENT.getID());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ln_sn_msj).getVisibility());
    }

    @Test
    public void newVersionNoticeOffersTheDownloadOrClosesTheApp() {
        // The config is set before the first launch, so the first sync must already show the
        // version notice for 1.8.0.
        host.server.setConfig("LastAppVersion", "1.8.0");
        host.installMapcel("TOKEN-OP1", "ana");
        ChatsActivity a = host.launchSynced();
        AlertDialog d = AppHost.waitForDialog("Hay una version nueva del AddOn-1 (1.8.0)");
        assertEquals("Ok", d.getButton(BUTTON_POSITIVE).getText().toString());
        AppHost.press(d, BUTTON_POSITIVE);

        host.server.setConfig("URL_DownloadAPK", "http://www.examplesrv.example/apk/chats.apk");
        // Once URL_DownloadAPK is set, pressing Ok on the notice must open an ACTION_VIEW intent
        // on that URL.
        AppHost.press(refresh(a), BUTTON_POSITIVE);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.examplesrv.example/apk/chats.apk", view.getDataString());

        // Once the new version is marked as required, pressing Ok must finish the activity instead
        // of offering the download.
        host.server.setConfig("LastAppVersionisRequired", "true");
        AppHost.press(refresh(a), BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    /** Menu Refrescar; returns the latest dialog once the sync's toast shows. */
    static AlertDialog refresh(ChatsActivity a) {
        // The toast count is taken before the click, so the wait needs a new toast. A success
        // toast left over from an earlier sync cannot end the wait.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(a).clickMenuItem(R.id.menu_chat_refrescar);
        AppHost.waitFor(() -> ShadowToast.shownToastCount() > toasts
                && ShadowToast.getTextOfLatestToast().startsWith("Se realizó la sincronización"));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
