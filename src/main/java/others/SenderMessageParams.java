package others;

import DTO.Message;
import DTO.TypeToSend;

import android.os.AsyncTask;

import com.melbenix.mapcelmsgmapa.App;

import utils.Ex;

public class SenderMessageParams extends AsyncTask<String, Integer, String> {

    private Message _message;
    public SenderMessageParams(Message message)
    {
        this._message = message;
    }
    public void Send()
    {
        this.execute();
    }


    @Override
    protected String doInBackground(String... params) {
        // Offline, the message id is queued with type TYPE_AMBOS so SenderParamsBG can send it
        // later.
        if(!App.app.hasNetwork()) // no hay cobertura, se guarda para reenviar
        {
            TypeToSend ts = new TypeToSend(this._message.getID());
            ts.setType(TypeToSend.TYPE_AMBOS);
            ts.Save();
            return "";
        }
        int contador = 0;
        String soapResponse = "";

        try
        {
            // Up to five attempts: contador is incremented before the check, so values 1 to 4
            // continue and 5 stops.
            do {
                soapResponse = SERVER.sendMsgParams( this._message);
                contador++;
            }while(soapResponse.indexOf("OK") <= -1 && contador <= 4);
            // Still no "OK" after every attempt, so the message is queued with type TYPE_AMBOS just
            // as in the offline case.
            if(soapResponse.indexOf("OK")  <= -1)
            {
                // no se pudo enviar, se guarda para reenviar
                TypeToSend ts = new TypeToSend(this._message.getID());
                ts.setType(TypeToSend.TYPE_AMBOS);
                ts.Save();
            }

            return "";
        } catch (Exception ex)
        {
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

    }
}
