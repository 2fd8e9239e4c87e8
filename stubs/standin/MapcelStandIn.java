// Stand-in for the MAPCel app's bound service (action mapaloca.apps.mapcel.MapCELService): answers
// a Messenger request what=1001 with a Bundle holding TOKEN and USER of its logged-in user.
package standin;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class MapcelStandIn {

    static final int CALL_GET_TOKEN = 1001;

    /**
     * Binder of the service for a user; a null token or user leaves that key out of the reply
     * (not logged in, no user).
     */
    public static IBinder binder(final String token, final String user) {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != CALL_GET_TOKEN || msg.replyTo == null)
                    return;
                Bundle data = new Bundle();
                if (token != null)
                    data.putString("TOKEN", token);
                if (user != null)
                    data.putString("USER", user);
                Message reply = Message.obtain(null, CALL_GET_TOKEN);
                reply.setData(data);
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    Log.e("MapcelStandIn", "reply: " + e.getMessage());
                }
            }
        };
        return new Messenger(handler).getBinder();
    }
}
