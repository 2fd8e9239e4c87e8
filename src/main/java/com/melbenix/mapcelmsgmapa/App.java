/*
 * Holds the process-wide application object plus typed accessors over PREF keys, which serve as
 * the app's persistent state: the FCM token, unique id, user, last-data timestamp, version-prompt
 * flags, a one-contact input draft and a comma-separated list of muted contact ids. onCreate
 * publishes the instance in the static app field, so getContext and every App.app caller work only
 * after it has run. Several methods share keys. setLastDateData, hasFcmToken and RESET_ALL_DATA
 * all write last_data, which isNewDayOfData reads. The version-suffixed first-use key ties
 * isFirsTimeUsingThisVersionApp, setThisVersionAppIsUsed and hasFcmToken together.
 */
package com.melbenix.mapcelmsgmapa;

import DTO.Config;
import DTO.ContactAbstract;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import db_utils.DB;

import java.util.ArrayList;
import java.util.Date;

import others.VALUES;

import utils.Ex;
import utils.MediaPlayerManager;
import utils.PREF;

public class App extends Application {

    /* Debe coincidir con el versionName de la app */
    private static String APP_VERSION = "1.7.40";

    /**
     * Static handle to the running instance, assigned in onCreate; it stays null until then, so
     * static callers must not run before the application is created.
     */
    public static App app;

    public static Context getContext() {

        return App.app.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before anything else in onCreate so that code reached from the following calls
        // can already use App.app and getContext.
        App.app = this;
        MediaPlayerManager.setApplication(this);

        getFCM_TokenId();

    }

    /**
     * Cached lazily by hasNetwork so the system service is looked up only once per process.
     */
    ConnectivityManager connectivityManager;

    /**
     * Returns true only when there is an active network that reports itself connected; no active
     * network, or any exception while querying, gives false.
     */
    public boolean hasNetwork() {

        try {

            if (connectivityManager == null) // Obtenerlo una sola vez
                connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (null != networkInfo) {

                return networkInfo.isConnected();
            } else {

                return false;
            }

        } catch (Exception ex) {

            Ex.onError(ex);
        }

        return false;
    }

    /**
     * Returns the device API level; -1 appears only if reading it throws.
     */
    public int getCurrentVersionSDK() {

        int result = -1;

        try {

            result = Build.VERSION.SDK_INT;

        } catch (Exception ex) {

            Ex.onError(ex);
        }

        return result;
    }

    /**
     * Compares the stored last_data time with now by local calendar year, month and day, not by
     * elapsed hours. For example, data stored at 23:59 and checked at 00:01 the next day counts as
     * a new day, while 00:01 to 23:59 on the same date does not. A stored value of 0 or less also
     * counts as new.
     */
    public boolean isNewDayOfData() {

        boolean result = false;

        Long dateLastData = this.getLastDateData();
        if (dateLastData <= 0) // < no tiene dato
            return true;

        Date date = new Date(dateLastData);

        Date currentDate = new Date();

        if (currentDate.getYear() != date.getYear() || currentDate.getMonth() != date.getMonth()
                || currentDate.getDate() != date.getDate()) // New Day
            result = true;

        return result;
    }

    /**
     * Same calendar-day test as isNewDayOfData, applied to the time saved by
     * setDateMsgNewVersionApp; a missing value (0) means the message is due.
     */
    public boolean isNewDayVersionApp() {

        boolean result = false;

        long dateLast = PREF.Get_LONG("fechaMsgNewVersion", 0);
        if (dateLast <= 0) // < no tiene dato
            return true;

        Date date = new Date(dateLast);

        Date currentDate = new Date();

        if (currentDate.getYear() != date.getYear() || currentDate.getMonth() != date.getMonth()
                || currentDate.getDate() != date.getDate()) // New Day
            result = true;

        return result;
    }

    public void setDateMsgNewVersionApp() {

        PREF.Put_LONG("fechaMsgNewVersion", System.currentTimeMillis());
    }

    /**
     * The key carries the version suffix, so with APP_VERSION 1.7.40 it reads
     * isFirsTimeUsingThisVersionApp1.7.40. Each new version starts as first use until
     * setThisVersionAppIsUsed stores TRUE under that version's key. Both null and empty count as
     * first use.
     */
    public boolean isFirsTimeUsingThisVersionApp() {

        boolean result;

        String value = PREF.Get_STR("isFirsTimeUsingThisVersionApp" + APP_VERSION, "");

        if (value == null)
            result = true;
        else
            result = value.equals("");

        return result;
    }

    public void setThisVersionAppIsUsed() {

        PREF.Put_STR("isFirsTimeUsingThisVersionApp" + APP_VERSION, "TRUE");
    }

    public void clear_AppVersion_MessageShowed() {

        PREF.Put_STR("messageVersionShowed", "");
    }

    /**
     * Reloads the extra config and then compares it with the built-in version. It returns false
     * when the config or its LastAppVersion is missing or empty, so a server that sends no version
     * never triggers a difference.
     */
    public boolean isAppVersionDifferent() {

        boolean result = false;

        Config.loadDataConfigExtra();

        if (VALUES.getInstance().config != null
        && VALUES.getInstance().config.LastAppVersion != null && !VALUES.getInstance().config.LastAppVersion.equals(""))
        {
            result = !App.APP_VERSION.equals(VALUES.getInstance().config.LastAppVersion);
        }

        return result;
    }

    /**
     * Order matters: tables first, then preferences back to defaults. Both the unversioned
     * first-use key and the versioned key that isFirsTimeUsingThisVersionApp reads are cleared.
     * unique_id and muted_contacts_ids are left as they are.
     */
    public void RESET_ALL_DATA() {

        // DROP & CREATE TABLAS
        DB.getInstance().DropAndCreateTables();

        // Limpiamos los PREF
        App.app.clearFcmToken();
        PREF.Put_STR("fcm_token_id", "");

        // A 0 here makes isNewDayOfData report true on its next call.
        PREF.Put_LONG("last_data", 0L);

        PREF.Put_BOOL("mantener_notification", true);
        PREF.Put_BOOL("silenciar_main", false);
        // Notification and resend settings return to their defaults here rather than being
        // removed, so later reads get these values and not the callers' fallbacks.
        PREF.Put_INT("reenvio_minutos", 5);
        PREF.Put_INT("tono_notificacion", 1);
        PREF.Put_INT("tono_notificacion_2", 0);

        PREF.Put_STR("uri_b2b_confirmar","");
        PREF.Put_STR("last_version_app", "");
        PREF.Put_BOOL("last_version_app_is_required", false);
        PREF.Put_STR("fechaLog", "");
        PREF.Put_STR("isFirsTimeUsingThisVersionApp", "");
        PREF.Put_STR("isFirsTimeUsingThisVersionApp" + APP_VERSION, "");
        PREF.Put_LONG("fechaMsgNewVersion", 0L);
        PREF.Put_STR("messageFromServer", "");
        PREF.Put_STR("messageVersionShowed", "");
        PREF.Put_STR("user", "");
    }

    // Firebase
    public String getFCM_TokenId() {

        String result = "";

        try {

            result = PREF.Get_STR("fcm_token_id", "");
            if (result.length() == 0)
                result = "";

        } catch (Exception ex) {

            result = "";
            Ex.onError(ex);
        }

        return result;
    }

    public void setFCM_TokenId(String TokenId){

        PREF.Put_STR("fcm_token_id", TokenId);
    }

    /**
     * Has a side effect. On the first run of a version it clears last_data, so isNewDayOfData then
     * reports true and data is reloaded, and it returns false even when a token is stored. It does
     * not mark the version as used, so this repeats until setThisVersionAppIsUsed is called.
     */
    public boolean hasFcmToken() {

        boolean result = true;

        if(App.app.isFirsTimeUsingThisVersionApp())
        {
            PREF.Put_LONG("last_data", 0L); // nos permitira cargar los datos desde el server con esta versionApp

            result = false;
        }
        else if (getFCM_TokenId().equals(""))
        {
            result = false;
        }

        return result;
    }

    public void clearFcmToken() {

        this.setFCM_TokenId("");
    }

    // UNIQUE ID
    public String getUniqueID() {

        return PREF.Get_STR("unique_id", "");
    }

    public void setUniqueID(String uniqueID) {

        PREF.Put_STR("unique_id", uniqueID);
    }

    /**
     * An empty stored id is never reported as different, so the first id stored causes no
     * mismatch. Once an id is stored, newUniqueID must be non-null, because it is the receiver of
     * equals.
     */
    public boolean isDifferentUniqueID(String newUniqueID) {

        boolean result = false;

        String lastUniqueID = PREF.Get_STR("unique_id", "");

        if (lastUniqueID == null || lastUniqueID.equals("")) // es null o es vacio
            result = false;
        else if (!newUniqueID.equals(lastUniqueID)) // diferente
            result = true;

        return result;
    }

    // USER
    public String getUser_2() {

        String result = null;

        result = PREF.Get_STR("user", "");

        if (result == null || result.equals(""))
            result = null;

        return result;
    }

    public void setUser(String user) {

        PREF.Put_STR("user", user);
    }

    /**
     * Follows the same rule as isDifferentUniqueID: with no stored user the result is false, and
     * otherwise newUser must be non-null.
     */
    public boolean isDifferentUser(String newUser) {

        boolean result = false;

        String lastUser = PREF.Get_STR("user", "");

        if (lastUser == null || lastUser.equals("")) { // es null o es vacio

            result = false;

        } else if (!newUser.equals(lastUser)) { // diferente

            result = true;
        }

        return result;
    }

    // DATE-TIME data
    public Long getLastDateData() {

        return PREF.Get_LONG("last_data", 0);
    }

    public void setLastDateData() {

        PREF.Put_LONG("last_data", System.currentTimeMillis());
    }

    // Input Msg BUFFER
    public String getTxtInput(ContactAbstract ctct) {

        String result = "";

        try {

            int Input_ID = PREF.Get_INT("INPUT_ID", -1);
            String Input_Type = PREF.Get_STR("INPUT_TYPE", "NULL");

            if (Input_ID != -1 && !Input_Type.equals("NULL")) {

                ContactAbstract inputCtct = new ContactAbstract(Input_ID, Input_Type);

                if (inputCtct.getIdAbstract() == ctct.getIdAbstract() && inputCtct.getTypeAbstract().equals(ctct.getTypeAbstract()))
                    result = PREF.Get_STR("INPUT_STR", "");
            }
        }
        catch (Exception ex){

            Ex.onError(ex);
        }

        return result;
    }

    /**
     * Overwrites the single draft slot, so saving for one contact discards any draft of another.
     */
    public void setTxtInput(ContactAbstract ctct, String str) {

        try {

            PREF.Put_INT("INPUT_ID", ctct.getIdAbstract());
            PREF.Put_STR("INPUT_TYPE", ctct.getTypeAbstract());
            PREF.Put_STR("INPUT_STR", str);

        }
        catch (Exception ex){

            Ex.onError(ex);
        }

    }

    // B2B Confirmar URI
    public String getURI_B2B_Confirmar() {

        return PREF.Get_STR("uri_b2b_confirmar", "http://www.examplesrv.example/B2BApi/Pages/ConfirmarFolio.aspx");
    }

    public void setURI_B2B_Confirmar(String URI) {

        PREF.Put_STR("uri_b2b_confirmar", URI);
    }

    // LAST App Version
    public String getLastAppVersion() {

        return PREF.Get_STR("last_version_app", "");
    }

    public void setLastAppVersion(String version) {

        PREF.Put_STR("last_version_app", version);
    }

    // LAST App Version REQUIRED
    public boolean getLastAppVersionIsRequired() {

        return PREF.Get_BOOL("last_version_app_is_required", false);
    }

    public void setLastAppVersionIsRequired(boolean is_required) {

        PREF.Put_BOOL("last_version_app_is_required", is_required);
    }

    // MESSAGE FROM SERVER
    public String getMessageFromServer() {

        return PREF.Get_STR("messageFromServer", "");
    }

    public void setMesageFromServer(String message) {

        PREF.Put_STR("messageFromServer", message);
    }

    // FECHA DEL SISTEMA
    public String getFechaLog() {

        return PREF.Get_STR("fechaLog", "");
    }

    public void setFechaLog(String strFecha) {

        PREF.Put_STR("fechaLog", strFecha);
    }

    // MENSAJE EMERGENTE VERSION APP

    public String getMessageAppVersionShowed() {

        return PREF.Get_STR("messageVersionShowed", "");
    }

    public void setMessageAppVersionShowed() {

        PREF.Put_STR("messageVersionShowed", "TRUE");
    }

    public static String getAppVersionName() {

        return APP_VERSION;
    }

    public String getSERVER_URL() {

        return "http://www." + PREF.Get_STR("server", "EXAMPLESRV").toLowerCase() + ".example/";
    }

    public void setSERVER(String server) {

        PREF.Put_STR("server", "EXAMPLESRV");
    }

    // CONTACTS MUTED
    public ArrayList<Integer> getContactIDsMuted() {

        String strContacts = PREF.Get_STR("muted_contacts_ids", "");
        if (strContacts == null || strContacts.equals(""))
            return null;

        String[] Stringcontacts = strContacts.split(",");

        ArrayList<Integer> IntegerList = new ArrayList<Integer>();

        for(int i = 0; i < Stringcontacts.length; i++) {
            IntegerList.add(Integer.parseInt(Stringcontacts[i]));
        }

        return IntegerList;
    }

    /**
     * Rebuilds the list without any copy of id and writes it back joined by commas. Removing the
     * last id stores an empty string, which getContactIDsMuted then reads as null.
     */
    public void removeContactIDMuted(int id) {

        ArrayList<Integer> list = this.getContactIDsMuted();
        if (list == null)
            return;

        ArrayList<Integer> aux = new ArrayList<>();

        for (int i = 0; i < list.size(); i++)
            if (list.get(i) != id)
                aux.add(list.get(i));

        String strContacts = "";
        for(int i = 0; i < aux.size(); i++) {
            if (!strContacts.equals(""))
                strContacts += ",";
            strContacts += Integer.toString(aux.get(i));
        }

        PREF.Put_STR("muted_contacts_ids", strContacts);
    }

    /**
     * Drops any existing copy of id and then appends it, so the list never holds duplicates and a
     * re-added id moves to the end. For example, "3,5" plus 3 becomes "5,3".
     */
    public void addContactIDMuted(int id) {

        ArrayList<Integer> list = this.getContactIDsMuted();
        if (list == null)
            list = new ArrayList<>();

        ArrayList<Integer> aux = new ArrayList<>();

        for (int i = 0; i < list.size(); i++)
            if (list.get(i) != id)
                aux.add(list.get(i));

        aux.add(id);

        String strContacts = "";
        for(int i = 0; i < aux.size(); i++) {

            if (!strContacts.equals(""))
                strContacts += ",";

            strContacts += Integer.toString(aux.get(i));
        }

        PREF.Put_STR("muted_contacts_ids", strContacts);
    }

    /**
     * Returns false when no list is stored; otherwise it scans for the first element whose unboxed
     * value equals id.
     */
    public boolean isContactIDMuted(int id) {

        boolean result = false;

        ArrayList<Integer> list = this.getContactIDsMuted();
        if (list == null)
            return false;

        ArrayList<Integer> aux = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {

            if (list.get(i) == id) {
                result = true;
                break;
            }
        }

        return result;
    }
}
