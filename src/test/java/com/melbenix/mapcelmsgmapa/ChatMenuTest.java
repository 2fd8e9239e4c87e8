/*
 * Robolectric tests for the chats screen's options menu: deleting all messages behind a yes/no
 * dialog, items that hand over to other apps or share logs, the about and API key dialogs, and the
 * web portal. setUp installs the companion app as Ana (TOKEN-OP1) and launches the synced chats
 * screen before each test. The dialog helper waits until the latest alert dialog carries a given
 * title and then returns it, so each step acts on the dialog it just opened.
 */
package com.melbenix.mapcelmsgmapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import DTO.Chat;

/** The chat list menu: delete all messages, hand-overs to other apps, web portal. */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuTest extends HostTest {

    ChatsActivity a;

    @Before public void setUp() {
        a = host.installMapcel("TOKEN-OP1", "ana").launchSynced();
    }

    static AlertDialog dialog(String title) {
        // The null check covers the case where no alert dialog has been shown yet, and waitFor
        // keeps checking until the title matches.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void deleteAllMessagesAfterConfirmation() {
        host.server.sendMessage("O", 102, "Bruno Diaz", "O", 101, "Hola Ana", false, "");
        shadowOf(a).clickMenuItem(R.id.menu_chat_sync_msj);
        // Dismissing the download dialog leaves the one synced chat visible in the list.
        dialog("¡Nuevos mensajes!").dismiss();
        assertEquals(View.VISIBLE, a.findViewById(R.id.lv_chats).getVisibility());

        shadowOf(a).clickMenuItem(R.id.menu_chat_borrar_msgs);
        // Answering no must leave the single chat in place.
        dialog("¿Eliminar mensajes?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, Chat.getAllDistinct().size());

        shadowOf(a).clickMenuItem(R.id.menu_chat_borrar_msgs);
        dialog("¿Eliminar mensajes?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> "Mensajes eliminados".equals(ShadowToast.getTextOfLatestToast()));
        // After deletion, getAllDistinct may give null or an empty list, and either one means
        // there are no chats.
        assertTrue(Chat.getAllDistinct() == null || Chat.getAllDistinct().isEmpty());
        // With no chats, the empty-state layout is shown and the list is hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ln_sn_msj).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lv_chats).getVisibility());
    }

    @Test
    public void menuHandsOverToOtherAppsAndDialogs() {
        shadowOf(a).clickMenuItem(R.id.menu_chat_files);
        // The files item opens the system downloads view.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a).clickMenuItem(R.id.menu_chat_mapcel);
        // MAPCEL is the package name AppHost holds for the companion app, and that app is what
        // this item starts.
        assertEquals(AppHost.MAPCEL, shadowOf(a).getNextStartedActivity().getComponent().getPackageName());

        shadowOf(a).clickMenuItem(R.id.menu_chat_acercade);
        String about = shadowOf(dialog("Acerca de")).getMessage().toString();
        assertTrue(about, about.contains("Nombre: Ana Torres") && about.contains("ID Equipo: TOKEN-OP1"));
        shadowOf(a).clickMenuItem(R.id.menu_chat_key);
        // Accepting the API KEY dialog copies the messaging token to the clipboard.
        dialog("API KEY").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        AppHost.waitFor(() -> clip.getPrimaryClip() != null);
        assertEquals(App.app.getFCM_TokenId(), clip.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(a).clickMenuItem(R.id.menu_chat_log);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The logs are shared as content URIs under a file provider authority, with names starting
        // with _LOG_Mapcel Chats.
        ArrayList<Uri> logs = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("com.google.firebase.encoders.json.provider", logs.get(0).getAuthority());
        assertTrue(logs.get(0).getLastPathSegment().startsWith("_LOG_Mapcel Chats"));

        // With external storage marked removed and the AddOnLogs folder deleted, the log item
        // shows the Sin datos dialog instead of sharing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        File dir = new File(a.getExternalFilesDir(null), "AddOnLogs");
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
        shadowOf(a).clickMenuItem(R.id.menu_chat_log);
        assertEquals("No hay archivos de log para enviar.", shadowOf(dialog("Sin datos")).getMessage().toString());
    }

    @Test
    public void webPortalLoadsTheB2bUriFromTheConfigSync() {
        shadowOf(a).clickMenuItem(R.id.menu_chat_webview);
        Intent next = shadowOf(a).getNextStartedActivity();
        // The intent started by the menu builds the web view screen, and the first child of its
        // content view is the WebView.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The loaded address is the B2B URI that the config sync delivered.
        assertEquals("http://www.examplesrv.example/B2B/Confirmacion.aspx", shadowOf(view).getLastLoadedUrl());
    }
}
