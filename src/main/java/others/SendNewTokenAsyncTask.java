/*
 * Registers the app's current FCM token for a device id with the server in the background, making
 * up to five calls. On any failure, including having no token yet, onPostExecute schedules a new
 * task of the same kind three minutes later. Registration therefore keeps retrying every three
 * minutes until a run returns "OK".
 */
package others;

import android.os.AsyncTask;
import android.os.Handler;

import com.melbenix.mapcelmsgmapa.App;

import utils.Ex;

public class SendNewTokenAsyncTask extends AsyncTask<String, Integer, String> {

    String _UniqueID;
    boolean _UniqueIdIsIMEI;
    
    public SendNewTokenAsyncTask(String uniqueID, boolean uniqueIdIsIMEI) {
        super();

        _UniqueID = uniqueID;
        _UniqueIdIsIMEI = uniqueIdIsIMEI;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            String result = null;
            String FCMToken = App.app.getFCM_TokenId();

            // With no token the server is not called, but the null result still triggers the
            // delayed retry in onPostExecute.
            if(FCMToken == null || FCMToken.equals(""))
                return null;

            int finalResult = 0;
            int intentos = 0;

            do {
                finalResult = SERVER.sendGCMIdToServer(_UniqueID, _UniqueIdIsIMEI, FCMToken);

            } while (finalResult <= 0 && intentos++ <= 3);

            if (finalResult > 0) {
                result = "OK";
            } else {

                result = null;
            }
            
 
            return result;
        } catch (Exception ex) {
            Ex.onError(ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if(result == null || (result != "OK" && !result.equals("OK"))) {
            // onPostExecute runs on the main thread, so the no-argument Handler posts the retry to
            // the main looper; 180000 ms is 180 s, or 3 minutes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A fresh instance is needed because an AsyncTask can be executed only once.
                    new SendNewTokenAsyncTask(_UniqueID, _UniqueIdIsIMEI).execute();
                }
            }, 180000);
        }
    }
}
