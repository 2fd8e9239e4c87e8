/*
 * Robolectric tests for the settings screen and for the settings that sit behind a password. setUp
 * records each media player created, launches the synced chats screen for Ana and opens settings
 * from its menu. It also keeps the default shared preferences so the tests can check what was
 * saved. Helpers click a dialog's positive button and drain the main looper, type a password into
 * the latest dialog, and pick a quiet-hours start time. The tests show that extended quiet hours
 * and the exclusive settings open only after the correct password, and what each of them saves.
 */
package com.melbenix.mapcelmsgmapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import others.VALUES;

/** Settings and MAPCel-exclusive settings (behind the password). */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends HostTest {

    ChatsActivity a;
    ConfigActivity cfg;
    /**
     * The create listener in setUp fills this list with one shadow per media player, in the order
     * the players were created.
     */
    List<ShadowMediaPlayer> played = new ArrayList<>();
    SharedPreferences prefs;

    @Before public void setUp() {
        // The listener is set before launch, so players created during setup are recorded too.
        ShadowMediaPlayer.setCreateListener((p, s) -> played.add(s));
        a = host.installMapcel("TOKEN-OP1", "ana").launchSynced();
        shadowOf(a).clickMenuItem(R.id.menu_chat_config);
        // The settings screen is built from the intent that the menu item started.
        cfg = Robolectric.buildActivity(ConfigActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(cfg);
    }

    static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the work posted by the button run before the caller checks
        // any results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void password(String pass) {
        // The password dialog is taken as the latest alert dialog, and its txtPass field gets the
        // text before the positive button is clicked.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.txtPass)).setText(pass);
        ok(d);
    }

    void pickStart(int hour) {
        cfg.findViewById(R.id.btn_time_init_change).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // updateTime sets the picker to the given hour at minute 0 before it is confirmed.
        d.updateTime(hour, 0);
        ok(d);
    }

    @Test
    public void savesRetryTonesAndQuietHoursExtendedOnlyWithThePassword() {
        ((Spinner) cfg.findViewById(R.id.tonos_spinner)).setSelection(4);
        ((Spinner) cfg.findViewById(R.id.tonos_spinner2)).setSelection(5);
        // Idling delivers the two spinner selections before the retry minutes are typed and the
        // tones are played.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) cfg.findViewById(R.id.edt_reintentos_envio)).setText("9");
        cfg.findViewById(R.id.btn_reproducir_tono).performClick();
        cfg.findViewById(R.id.btn_reproducir_tono2).performClick();
        // Tone 4 plays new_whatsapp and tone 5 plays wa_suan, and after the second tone starts,
        // the first player has ended.
        assertEquals(R.raw.new_whatsapp + " " + R.raw.wa_suan + " STARTED END", played.get(0).getSourceResId() + " "
                + played.get(1).getSourceResId() + " " + played.get(1).getState() + " " + played.get(0).getState());

        cfg.findViewById(R.id.chb_habilitar_silenciar).performClick();
        TextView start = cfg.findViewById(R.id.txt_time_init);
        pickStart(20);
        // Without extended hours, picking 20:00 leaves the start at 21:00.
        assertEquals("21:00 PM", start.getText().toString());
        CheckBox extend = cfg.findViewById(R.id.chb_extender_horario);
        extend.performClick();
        password("otra");
        assertEquals("Contraseña incorrecta.", ShadowToast.getTextOfLatestToast());
        // A wrong password shows a toast and leaves the extension unchecked.
        assertFalse(extend.isChecked());
        extend.performClick();
        password("mapcelgps");
        assertTrue(extend.isChecked());
        pickStart(20);
        // With the extension allowed, the same 20:00 pick is kept.
        assertEquals("20:00 PM", start.getText().toString());

        cfg.findViewById(R.id.btn_config_save).performClick();
        // The saved values read back as 9 retry minutes, tones 4 and 5, and quiet hours from 20:00
        // PM to 07:00 AM.
        assertEquals("9 4 5 20:00 PM-07:00 AM", prefs.getInt("reenvio_minutos", 0) + " " + prefs.getInt("tono_notificacion", 0)
                + " " + prefs.getInt("tono_notificacion_2", 0) + " " + prefs.getString("silenciar_time_ini", "")
                + "-" + prefs.getString("silenciar_time_fin", ""));
        // Saving also updates the retry minutes held by the VALUES singleton.
        assertEquals(9, VALUES.getInstance().minutos_renvio);
    }

    @Test
    public void exclusiveSettingsBehindThePasswordEnableMuteAndSilence() {
        shadowOf(cfg).clickMenuItem(R.id.menu_mapcel_exclusive);
        password("otra");
        assertEquals("Contraseña incorrecta.", ShadowToast.getTextOfLatestToast());
        // No activity starts after a wrong password.
        assertNull(shadowOf(cfg).getNextStartedActivity());
        shadowOf(cfg).clickMenuItem(R.id.menu_mapcel_exclusive);
        password("mapcelgps");
        MapcelConfigActivity ex = Robolectric.buildActivity(MapcelConfigActivity.class,
                shadowOf(cfg).getNextStartedActivity()).setup().get();
        // The form is the first child of the exclusive screen's content view.
        ViewGroup form = (ViewGroup) ((ViewGroup) ex.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < 3; i++)
            form.getChildAt(i).performClick(); // both check boxes, then Guardar
        // Saving closes the exclusive screen and stores both options as true.
        assertTrue(ex.isFinishing());
        assertTrue(prefs.getBoolean("habilitar_opcion_silenciar_chats", false));
        assertTrue(prefs.getBoolean("silenciar_main", false));

        cfg.findViewById(R.id.btn_reproducir_tono).performClick();
        // With silence now on, the tone preview creates no player.
        assertEquals(0, played.size());
        shadowOf(a).clickMenuItem(R.id.menu_chat_new_msg);
        ContactsActivity c = Robolectric.buildActivity(ContactsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Clicking item 1 of the contacts list starts a conversation with that contact.
        shadowOf((ListView) c.findViewById(R.id.lv_contacts_all_contacts)).performItemClick(1);
        ConversationActivity conv = Robolectric.buildActivity(ConversationActivity.class, shadowOf(c).getNextStartedActivity()).setup().get();
        Toolbar bar = conv.findViewById(androidx.appcompat.R.id.action_bar);
        // The mute item in the conversation's toolbar is enabled now that muting was allowed
        // above.
        assertTrue(bar.getMenu().findItem(R.id.menu_conversation_mute).isEnabled());
    }
}
