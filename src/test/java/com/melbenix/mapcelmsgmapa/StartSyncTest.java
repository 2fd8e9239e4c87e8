/*
 * Robolectric tests of ChatsActivity's first launch and first sync. Most tests set up the MAPCel
 * side through host, launch the activity and then check what follows: a toast, a dialog, the
 * stored unique ID, or whether the activity finishes or starts another one.
 */
package com.melbenix.mapcelmsgmapa;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import others.VALUES;

/** Start and first sync, and the errors it handles. */
@RunWith(RobolectricTestRunner.class)
public class StartSyncTest extends HostTest {

    @Test
    public void firstStartSyncsOperatorContactsAndGroups() {
        host.installMapcel("TOKEN-OP1", "ana");
        ChatsActivity a = host.launchSynced();
        assertEquals("Se realizó la sincronización correctamente.", ShadowToast.getTextOfLatestToast());
        // After syncing with the TOKEN-OP1 install, the current contact must be id 101 and the
        // no-messages panel must show. The unique ID stored by App must be that same token.
        assertEquals(101, VALUES.getInstance().data.contact_CURRENT.getID());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ln_sn_msj).getVisibility());
        assertEquals("TOKEN-OP1", App.app.getUniqueID());
        // The refresh item is looked up on the support action bar's menu, so this only passes once
        // the menu has been built after the sync.
        Toolbar bar = a.findViewById(androidx.appcompat.R.id.action_bar);
        assertNotNull(bar.getMenu().findItem(R.id.menu_chat_refrescar));
    }

    @Test
    public void withoutMapcelTheAppClosesAfterItsNotice() {
        // No installMapcel call is made here, so the MAPCel app is absent when the activity
        // launches.
        ChatsActivity a = host.launch().get();
        AppHost.press(AppHost.waitForDialog("No tiene instalada el app de MAPCel"), BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void deviceUnknownToTheServerSendsTheUserBackToMapcel() {
        host.installMapcel("TOKEN-NADIE", "zoe");
        ChatsActivity a = host.launch().get();
        AppHost.press(AppHost.waitForDialog("No se encontró dado de alta este equipo"), BUTTON_POSITIVE);
        // Pressing Ok on the unregistered-device notice must start an activity in the
        // AppHost.MAPCEL package.
        assertEquals(AppHost.MAPCEL, shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void mapcelNotLoggedInStopsBeforeAnySync() {
        // The empty second argument gives a MAPCel install with no logged-in user, and the first
        // launch stops at the re-login dialog.
        host.installMapcel("TOKEN-OP1", "");
        host.launch();
        AppHost.waitForDialog("Es necesario volver a logearse en MAPCel.");
        // Logging in with an empty token and the user ana leads to a different dialog. The unique
        // ID stays empty, which shows that no sync result was stored.
        host.login("", "ana");
        host.launch();
        AppHost.waitForDialog("es posible que no esté logeado en MAPCel");
        assertEquals("", App.app.getUniqueID());
    }
}
