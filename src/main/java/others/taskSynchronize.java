/*
 * Runs the device sync in the background. It registers the FCM token with the server and, when a
 * new day of data is due, downloads the data and the extra config, validates both, replaces the
 * stored contacts and groups, and marks the day as synced. Progress text and the final outcome go
 * to the listener on the UI thread, and every callback dereferences the listener, so it must not
 * be null. The Integer result is 1 for success, 404 when the token is refused, -100 when
 * cancelled, -2 to -5 when data or config is missing or not OK, and -10 for an exception.
 */
package others;

import DTO.Config;
import DTO.Contact;
import DTO.Data;
import DTO.Grupo;

import android.os.AsyncTask;

import com.melbenix.mapcelmsgmapa.App;

import org.ksoap2.serialization.SoapObject;

import utils.Ex;
import utils.Logger;
import utils.STATICS;

public class taskSynchronize extends AsyncTask<String, String, Integer> {

    //region fields

    String _UniqueID;
    boolean _UniqueIdIsIMEI;
    taskSynchronizeListener _listener;

    //endregion

    //region Constructor

    public taskSynchronize(String UniqueID, boolean uniqueIdIsIMEI, taskSynchronizeListener listener)
    {
        super();
        _listener = listener;
        _UniqueID = UniqueID;
        _UniqueIdIsIMEI = uniqueIdIsIMEI;
    }

    //endregion

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        _listener.onPreExecuteSynchronize();
    }

    @Override
    protected Integer doInBackground(String... params) {

        try {

            Logger.Log(Logger.FName.MSG, new Logger.Exception(
            Logger.ExType.Info, 0, "taskSynchronize", "", "bckgrnd _UniqueID: " + _UniqueID + " _UniqueIdIsIMEI: " + _UniqueIdIsIMEI + " FCMId: " + App.app.getFCM_TokenId()));
            // Token registration is tried only once here, unlike the retry loop in
            // SendNewTokenAsyncTask.
            int status = SERVER.sendGCMIdToServer(_UniqueID, _UniqueIdIsIMEI, App.app.getFCM_TokenId());

            if (status < 1) {

                // A result below 1 clears the stored token and ends the task before any data work.
                App.app.clearFcmToken();
                return 404;

            }
            int i;
            // Once cancel() has been called, AsyncTask delivers the result to onCancelled instead
            // of onPostExecute, so -100 never reaches the listener.
            if (this.isCancelled())
                return -100;

            // When no new day is due, the download is skipped and the task returns 1 after
            // registering the token alone.
            if (App.app.isNewDayOfData()) {
                Logger.Log(Logger.FName.MSG, new Logger.Exception(
                        Logger.ExType.Info, 0, "taskSynchronize", "", "isNewDayOfData OK"));
                this.publishProgress("Descargando contactos");

                SoapObject dataSO = null;
                // Up to four attempts; setting i to 10 ends the loop at the first non-null reply.
                // If all four attempts fail, null is passed on to Data.getNew, and a null result
                // from it is caught by the -2 check.
                for (i = 0; i <= 3; i++) {
                    dataSO = SERVER.getData(_UniqueID, _UniqueIdIsIMEI);

                    if (dataSO != null)
                        i = 10;
                }

                if (this.isCancelled())
                    return -100;

                this.publishProgress("Cargando datos");
                // The result is stored in the shared singleton before it is validated, so other
                // code can see a null or non-OK data object even when this sync fails.
                VALUES.getInstance().data = Data.getNew(dataSO);

                if (this.isCancelled())
                    return -100;

                if (VALUES.getInstance().data == null)
                    return -2;

                // A null Estatus would throw here, and the task would end with -10 instead of -3.
                if (!VALUES.getInstance().data.Estatus.equals("OK")) {
                    Ex.onError("Estatus data: " + VALUES.getInstance().data.Estatus + "\nDesc data: " + VALUES.getInstance().data.Descripcion);
                    return -3;
                }

                if (this.isCancelled())
                    return -100;

                Logger.Log(Logger.FName.MSG, new Logger.Exception(
                        Logger.ExType.Info, 0, "taskSynchronize", "", "configExtra"));
                this.publishProgress("Descargando configuración extra");

                SoapObject configSO = null;
                for (i = 0; i <= 3; i++) {
                    // Uses the same retry pattern as the data download and also sends the app
                    // version.
                    configSO = SERVER.getConfigExtra_V2(_UniqueID, _UniqueIdIsIMEI, STATICS.APP_Version);

                    if (configSO != null)
                        i = 10;
                }
                if (this.isCancelled())
                    return -100;

                this.publishProgress("Cargando configuración extra");
                VALUES.getInstance().config = Config.getNew(configSO);

                if (this.isCancelled())
                    return -100;

                if (VALUES.getInstance().config == null)
                    return -4;

                if (!VALUES.getInstance().config.Estatus.equals("OK")) {
                    Ex.onError("Estatus data: " + VALUES.getInstance().config.Estatus + "\nDesc data: " + VALUES.getInstance().config.Descripcion);
                    return -5;
                }
                if (this.isCancelled())
                    return -100;

                Logger.Log(Logger.FName.MSG, new Logger.Exception(
                        Logger.ExType.Info, 0, "taskSynchronize", "", "saving"));
                this.publishProgress("Guardando datos");

                // Existing contacts and groups are cleared before saving, so the downloaded data
                // replaces them rather than merging; cancelling right after leaves the tables
                // empty until the next download.
                Contact.deleteAllContacts();
                Grupo.deleteAll();

                if (this.isCancelled())
                    return -100;

                // Data is saved before config; an exception in either gives -10 after the tables
                // have already been cleared, and the day is not marked done.
                VALUES.getInstance().data.SaveOnDB();
                VALUES.getInstance().config.SaveOnDB();

                // The day is marked done only once the data is saved, so a failure or
                // cancellation before this point downloads again the same day.
                App.app.setLastDateData();
            }

        } catch (Exception ex) {
            Ex.onError(ex);
            return -10;
        }

        return 1;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        _listener.onProgressUpdateSynchronize(values);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // The Integer is unboxed; only exactly 1 counts as success, and every other code, 404
        // included, goes to onFailureSynchronize.
        if(result == 1)
            _listener.onSuccessSynchronize(result);
        else
            _listener.onFailureSynchronize(result);

    }

    //region listener
    public interface taskSynchronizeListener
    {
        void onPreExecuteSynchronize();
        void onProgressUpdateSynchronize(String... values);
        void onSuccessSynchronize(int status);
        void onFailureSynchronize(int status);
    }

    //endregion
}
