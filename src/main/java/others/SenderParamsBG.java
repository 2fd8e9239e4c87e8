/*
 * Drains the queue of pending TypeToSend entries. For each queued id it loads the message and
 * sends its params, deleting the entry once the server answers "OK" or once the message no longer
 * exists. onPostExecute runs after every run, including the early returns when offline or when the
 * queue is empty, and reschedules the task through VALUES. This makes it a loop that repeats every
 * 30 seconds.
 */
package others;

import DTO.Message;
import DTO.TypeToSend;

import android.os.AsyncTask;

import com.melbenix.mapcelmsgmapa.App;

import db_utils.DS_Message;

import java.util.ArrayList;

import utils.Ex;

public class SenderParamsBG extends AsyncTask<String, Integer, String> {
    public  void Send()
    {
        this.execute();
    }

    @Override
    protected String doInBackground(String... params) {
        if(!App.app.hasNetwork()) // no hay cobertura
        {
            return "";
        }
        ArrayList<TypeToSend> arr = TypeToSend.getAll();
        if(arr == null || arr.size() < 1)
        {
           return "";
        }

        String soapResponse = "";

        try {
            int i;
            for(i = 0; i < arr.size(); i++) {

                if(arr.get(i) == null) {
                    arr.get(i).Delete();
                }
                else
                {
                    Message m = DS_Message.get(arr.get(i).getId());
                    // A missing message, or one with an id below 1, has nothing to send, so its
                    // entry is dropped rather than kept for a retry.
                    if(m == null || m.getID() <1)
                    {
                        arr.get(i).Delete();
                    }
                    else
                    {
                        int _k = 0;
                        // _k++ <= 1 allows another call at 0 and at 1, giving up to three sends
                        // per message in one pass.
                        do{
                            soapResponse = SERVER.sendMsgParams(m);
                        }while(soapResponse.indexOf("OK") <= -1 && _k++ <= 1);
                        // Without "OK" the entry stays queued and is retried on the next scheduled
                        // pass.
                        if(soapResponse.indexOf("OK") > -1)
                        {
                            arr.get(i).Delete();
                        }
                    }
                }
            }
            return "";
        } catch (Exception ex)
        {
            // An exception stops the pass; entries not yet reached stay queued for the next run.
            Ex.onError(ex);
        }
        return "";
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);


        // para volver a ejecutarme en 30 segundos
        VALUES.getInstance().setTaskParamsBG(30);
    }




}
