/*
 * Sends a rejection reason for one message id to the server off the UI thread, retrying a few
 * times, and returns "OK" when the server reports a positive result or null otherwise;
 * onPostExecute does nothing with that result.
 */
package others;

import android.os.AsyncTask;

import utils.Ex;

public class SendMotivoMsgRechazo_AsyncTask extends AsyncTask<String, Integer, String> {

    String _Motivo;
    long _MessageId;
    
    public SendMotivoMsgRechazo_AsyncTask(String motivo, long messageId) {
        super();

        this._Motivo = motivo;
        this._MessageId = messageId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            String soapResponse = null;
            int serverResult = -1;

            int intentos = 0;

            // Makes up to five calls: the counter is tested and advanced only after a non-positive
            // result, so values 0 to 3 allow another call and the fifth failure ends the loop.
            do{ // CON PEQUEÑA POLITICA DE REINTENTOS

                 serverResult = SERVER.send_MotivoMsgRechazo(_Motivo, _MessageId);

            } while (serverResult <= 0 && intentos++ <= 3);

            if (serverResult > 0) {
                soapResponse =  "OK";
            } else {

                soapResponse =  null;
            }

            return soapResponse;
        } catch (Exception ex) {

            // Any exception ends the retries at once and the task returns null.
            Ex.onError(ex);

        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
