/*
 * Collects app-wide constants (preference key names, notification channel ids and names, action
 * codes and identity strings) alongside two dialog helpers built on MsgBox. showApiKey shows the
 * push token read from App.app and offers to copy it to the clipboard. showAcercade builds an
 * about text from the current and last known app versions, a string resource, the current operator
 * when VALUES holds data, and the device ID. TAG and the name and version strings are also read by
 * __LOG for its logcat tag and log file name.
 */
package utils;

import DTO.Data;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.melbenix.mapcelmsgmapa.App;
import com.melbenix.mapcelmsgmapa.R;

import others.VALUES;

public class STATICS {

    /**
     * Part of __LOG's file name, so a new version string starts a fresh log file instead of
     * appending to the previous one.
     */
    public static final String APP_Version = "1.7.40";
    public static final String APP_Name = "Mapcel Chats";
    public static final String TAG = "MapCELChats";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";


    /**
     * These and the PREF_ constants below are plain key strings; when used as storage keys it is
     * the string text that gets matched, so editing a value, not renaming the constant, cuts it
     * off from data saved under the old text.
     */
    public static final String PROP_USER = "user";
    public static final String PROP_SERVER = "server";
    public static final String PROP_LAST_DATA = "last_data";
    public static final String PROP_HAS_PERMISSIONS = "has_permissions";
    public static final String PROP_NOTIFICATION = "mantener_notification";
    public static final String PROP_FCM_TOKEN_ID = "fcm_token_id";
    public static final String PROP_UNIQUE_ID = "unique_id";
    public static final String PROP_SILENCIAR_MAIN = "silenciar_main";
    public static final String PROP_SILENCIAR_TIME_INI = "silenciar_time_ini";
    public static final String PROP_SILENCIAR_TIME_FIN = "silenciar_time_fin";
    public static final String PROP_HABILITAR_OPCION_SILENCIAR_CHATS = "habilitar_opcion_silenciar_chats";

    /**
     * Unlike the surrounding fields these four channel strings are not final, so they can be
     * reassigned at runtime.
     */
    public static String NOTIFICATION_CHANNEL_ID = "mapcelchats_channel_id";
    public static String NOTIFICATION_CHANNEL_NAME = "mapcelchats_channel";

    public static String NOTIFICATION_CHANNEL_FOREGROUND_ID = "mapcelchats_fg_channel_id";
    public static String NOTIFICATION_CHANNEL_FOREGROUND_NAME = "mapcelchats_fg_channel";

    public static final int ACTION_NOTIFICATION_CONV = 10;
    public static final int ACTION_NOTIFICATION_CHATS = 11;
    public static final String STR_NO_CONTACT = "** NO AGREGADO";
    public static final String PREF_LAST_APP_VERSION = "last_version_app";
    public static final String PREF_LAST_APP_VERSION_IS_REQUIRED = "last_version_app_is_required";
    public static final String PREF_IS_FIRST_TIME_USING_THIS_VERSION_APP = "isFirsTimeUsingThisVersionApp";
    public static final String MAPCEL_PACKAGE_NAME = "mapaloca.apps.mapcel";
    public static final String MAPCEL_PACKAGE_NAME_SERVICE = "mapaloca.apps.mapcel.MapCELService";
    public static final String DEBUG_PASS = "YOUR_DEBUG_PASS";

    public static final String PREF_TONO_NOTIF = "tono_notificacion";
    public static final String PREF_TONO_NOTIF2 = "tono_notificacion_2";
    public static final String PREF_REENVIO_MINUTOS = "reenvio_minutos";
    public static final String PREF_MESSAGE_FROM_SERVER = "messageFromServer";
    public static final String PREF_MESSAGE_VERSION_SHOWED = "messageVersionShowed";
    public static final String PREF_URL_B2B_CONFIRMAR = "uri_b2b_confirmar";
    public static final String PREF_FEHCA_LOG = "fechaLog";
    public static final String PREF_FECHA_MSG_NEW_VERSION = "fechaMsgNewVersion";
    public static final String PREF_MUTED_CONTACTS_IDS = "muted_contacts_ids";

    public static final int MINUTES_NEWTOKEN_RETRY = 3;

    public static void showApiKey(Activity act) {

        String apiKey = App.app.getFCM_TokenId();
        // A missing or empty token is shown, and copied, as the text N/A.
        if (apiKey == null || apiKey.equals("")) {
            apiKey = "N/A";
        }

        // The anonymous listener can only capture an effectively final local, and apiKey is
        // reassigned above, so its final value is copied into SMSG for the Copiar button to use.
        String SMSG = apiKey;

        MsgBox.Alrt_TWO_BTN(act, "API KEY", SMSG
                , "Copiar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ClipboardManager clipboard = (ClipboardManager)
                                App.app.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Texto Copiado", SMSG);
                        clipboard.setPrimaryClip(clip);
                    }
                }, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }
        );

    }

    public static void showAcercade(final Activity Act) {


        // Posted to the UI thread so the dialog can be built even when this is called from a
        // background thread.
        Act.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String equipo = "";

                // Without loaded data the operator block stays empty and the text runs straight
                // from the about resource to the device ID line.
                if (VALUES.getInstance().data != null) {
                    equipo = "\n\n- DATOS OPERADOR -";
                    equipo += "\nID: " + VALUES.getInstance().data.contact_CURRENT.getID();
                    equipo += "\nCodigo: " + VALUES.getInstance().data.contact_CURRENT.getCode();
                    equipo += "\nNombre: " + VALUES.getInstance().data.contact_CURRENT.getName();
                }


                String STR = APP_Name +
                        "\nVersion actual app: " + App.getAppVersionName() +
                        "\nUltima version app: " + App.app.getLastAppVersion() +
                        "\n" + Act.getResources().getString(R.string.acerca_de)
                        + equipo;

                // Appended after the operator block, so the device ID is always the last line.
                STR += "\n\nID Equipo: " + App.app.getUniqueID();

                MsgBox.Alrt(Act, "Acerca de", STR);

            }

        });
    }

}
