/*
 * Holds the server configuration. getNew parses it from a SOAP response, and SaveOnDB writes it
 * into App and preferences. loadDataConfigExtra rebuilds it from those stored values into the
 * VALUES singleton. The log date moves between Date and text in the same "yyyy/MM/dd HH:mm:ss"
 * pattern on every path, so a stored value can be parsed back.
 */
package DTO;

import com.melbenix.mapcelmsgmapa.App;
import com.melbenix.mapcelmsgmapa.ChatsActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

import others.VALUES;

import utils.Ex;
import utils.MsgBox;
import utils.PREF;
import utils.TOOL;

public class Config {

    public Date FechaGuardarLog;
    public String Estatus;
    public String Descripcion;
    public String B2B_UriConfirmacion;
    public String LastAppVersion;
    public String URL_DownloadAPK;
    public String MessageFromServer;
    public boolean LastAppVersionIsRequired;

    public static Config getNew(SoapObject soapObject) {
        if (soapObject == null)
            return null;
        Config c = new Config();
        try {
            c.Estatus = TOOL.toValString(soapObject.getProperty("Estatus"));
            c.Descripcion = TOOL.toValString(soapObject.getProperty("Descripcion"));
            // Only an "OK" status reads the remaining fields; otherwise just Estatus and
            // Descripcion are set.
            if (c.Estatus.equals("OK")) {
                c.LastAppVersion = TOOL.toValString(soapObject.getProperty("LastAppVersion"));
                // The property name is read exactly as spelled here. Any text other than "true"
                // (case-insensitive) yields false.
                c.LastAppVersionIsRequired = (Boolean.parseBoolean(TOOL.toValString(soapObject.getProperty("LastAppVersionisRequired"))));

                c.B2B_UriConfirmacion = TOOL.toValString(soapObject.getProperty("B2B_UriConfirmacion"));
                c.MessageFromServer = TOOL.toValString(soapObject.getProperty("Mensaje"));

                // The download URL is optional; when the property is absent the field stays null.
                if(soapObject.hasProperty("URL_DownloadAPK")){
                    c.URL_DownloadAPK = TOOL.toValString(soapObject.getProperty("URL_DownloadAPK"));
                }

                String strFechaLog = TOOL.toValString(soapObject.getProperty("FechaGuardarLog"));
                SimpleDateFormat formatH = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                // A log date that does not parse leaves FechaGuardarLog null, while the fields
                // already read are kept.
                try {
                    c.FechaGuardarLog = formatH.parse(strFechaLog);
                } catch (ParseException e) {
                    Ex.onError(e);
                }
            }
        } catch (Exception e) {
            Ex.onError(e);
        }
        // The object is returned even after a failure part way through; fields after the failing
        // one keep their defaults.
        return c;
    }

    /**
     * Formatting FechaGuardarLog runs last, so the earlier values are already stored if it fails.
     * Any failure is reported and also shown to the user in an alert.
     */
    public void SaveOnDB() {
        try {
            App.app.setURI_B2B_Confirmar(B2B_UriConfirmacion);
            App.app.setLastAppVersion(LastAppVersion);
            App.app.setLastAppVersionIsRequired(LastAppVersionIsRequired);
            App.app.setMesageFromServer(MessageFromServer);
            // Stored under "url_download_apk", the same key loadDataConfigExtra reads back.
            PREF.Put_STR("url_download_apk", URL_DownloadAPK);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
            App.app.setFechaLog(sdf.format(FechaGuardarLog));
        } catch (Exception e) {
            Ex.onError(e);
            MsgBox.Alrt(ChatsActivity.mInstance, "Error al guardar datos (EG2)", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Replaces VALUES config with a fresh object filled from the stored values. An empty or
     * missing stored URL becomes null.
     */
    public static void loadDataConfigExtra() {
        try {
            VALUES.getInstance().config = new Config();
            VALUES.getInstance().config.B2B_UriConfirmacion = App.app.getURI_B2B_Confirmar();
            VALUES.getInstance().config.LastAppVersion = App.app.getLastAppVersion();
            VALUES.getInstance().config.LastAppVersionIsRequired = App.app.getLastAppVersionIsRequired();
            VALUES.getInstance().config.MessageFromServer = App.app.getMessageFromServer();
            String url = PREF.Get_STR("url_download_apk", "");
            VALUES.getInstance().config.URL_DownloadAPK = TOOL.StrIsNullOrEmpty(url) ? null : url;

            String strFechaLog = App.app.getFechaLog();
            try {
                SimpleDateFormat formatH = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                // When the stored date does not parse, FechaGuardarLog stays null and no error is
                // reported.
                VALUES.getInstance().config.FechaGuardarLog = formatH.parse(strFechaLog);
            } catch (ParseException e) {

            }
        } catch (Exception e) {
            Ex.onError(e);
        }
    }
}
