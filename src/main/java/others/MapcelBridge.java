/*
 * Obtains a login token and user name from a separate app's bound service and passes them to one
 * listener. getToken binds to the service. When the connection comes up, the bridge sends a
 * request message carrying a reply Messenger. ResponseHandler checks the reply and calls either
 * onResponseObtained or sendError. Both of those paths unbind. The bridge holds the caller's
 * Context and listener only weakly. If either has been collected, binding or delivery is silently
 * skipped.
 */
package others;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;

import utils.Ex;
import utils.Logger;

public class MapcelBridge {

    /**
     * The bridge sends this code as msg.what to the service and expects the same code back.
     * ResponseHandler's switch acts on no other value, so any other reply is dropped without
     * calling the listener.
     */
    public static final int CALL_GET_TOKEN = 1001;

    public interface OnGetToken_Listener {
        /**
         * On success TOKEN and USER are set and _ERROR is 0. On failure both strings are null and
         * _ERROR carries a nonzero code. The last argument is the value given to the constructor,
         * so a listener shared by several bridges can tell which request answered.
         */
        public void onGetToken(String TOKEN, String USER, int _ERROR, int _ListenerProcessType);
    }

    /**
     * Weak references mean the bridge does not keep an Activity or listener alive. If they are
     * collected before the reply arrives, the result is lost without notice.
     */
    private WeakReference<OnGetToken_Listener> _listener;
    private WeakReference<Context> _weak_ref_context;
    /**
     * Set only in onServiceConnected and cleared on disconnect. sendCallToService reads it only
     * after checking _isBound.
     */
    Messenger _messenger = null;
    boolean _isBound;
    int _ListenerProcessType = -1;

    public MapcelBridge(Context _context, OnGetToken_Listener _mlistener, int ListenerProcessType) {
        _messenger = null;
        _isBound = false;
        _ListenerProcessType = ListenerProcessType;
        _listener = new WeakReference<>(_mlistener);
        _weak_ref_context = new WeakReference<>(_context);
    }

    /**
     * The handler is static and holds its parent through a WeakReference, so a reply still queued
     * in the handler does not pin the bridge. It is constructed without a Looper inside
     * sendCallToService. It therefore binds to the looper of the thread running
     * onServiceConnected, which Android calls on the main thread.
     */
    private static class ResponseHandler extends Handler {
        private final WeakReference<MapcelBridge> _parent;


        private ResponseHandler(MapcelBridge parent_) {
            _parent = new WeakReference<>(parent_);
        }

        @Override
        public void handleMessage(Message msg) {
            MapcelBridge parent_ = _parent.get();
            if (parent_ == null) {
                Log.d("CLIENT", "Parent is null on response");
                return;
            }
            switch (msg.what) {
                //Caso de obtencion de Token
                case CALL_GET_TOKEN: {
                    String _token = msg.getData().getString("TOKEN");
                    // The checks run in a fixed order. A reply without a USER key gives error 400,
                    // and an empty USER gives 401. Only then is the result logged, and an empty
                    // TOKEN gives 404. For example, a bundle with a non-empty USER but no TOKEN
                    // key reaches the last check and reports 404.
                    if (!msg.getData().containsKey("USER")) {
                        Log.d("CLIENT", "User not in blundle");
                        parent_.sendError(400);
                        return;
                    }
                    String _user = msg.getData().getString("USER");
                    if (_user == null || TextUtils.isEmpty(_user)) {
                        Log.d("CLIENT", "User null");
                        parent_.sendError(401);
                        return;
                    }
                    Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 200, "Bridge", "", "token:" + (TextUtils.isEmpty(_token) ? "empty" : "received") + ", user:" + _user));
                    if (TextUtils.isEmpty(_token)) {
                        Log.d("CLIENT", "Not logged");
                        parent_.sendError(404);
                        return;
                    }
                    Log.d("CLIENT", "Token received");
                    parent_.onResponseObtained(_token, _user);
                }
                break;
            }
        }
    }

    private ServiceConnection _serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            Log.d("CLIENT", "Service connection established");

            // The request is sent only from this callback, because _messenger exists only once the
            // binder is delivered. Calling sendCallToService earlier would hit the _isBound guard
            // and report -2.
            _messenger = new Messenger(binder);
            _isBound = true;
            sendCallToService(CALL_GET_TOKEN);
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "Bridge", "", "onServiceConnected"));
        }

        public void onServiceDisconnected(ComponentName className) {
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "Bridge", "", "ERROR->onServiceDisconnected"));
            Log.e("CLIENT", "Service connection disconnected: ERROR");
            // Clearing the messenger and flag before sendError keeps later sends from using a dead
            // binder. The listener then receives error -1.
            _messenger = null;
            _isBound = false;
            sendError(-1);
        }
    };

    /**
     * Any exception from unbindService, for example when no binding is registered, is passed to
     * Ex.onError and not rethrown. This lets both result paths call it unconditionally.
     */
    public void unbind() {
        try {
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, -1, "Bridge", "", "unbind"));
            Context context = _weak_ref_context.get();
            if (context != null)
                context.unbindService(_serviceConnection);
            _isBound = false;
        } catch (Exception e) {
            Ex.onError(e);
        }
    }

    /**
     * Nothing happens, and the listener is never called, when the Context has already been
     * collected. With BIND_AUTO_CREATE the service is started if needed, and the rest of the flow
     * continues in _serviceConnection.
     */
    public void getToken() {
        Context context = _weak_ref_context.get();
        if (context == null) return;
        Intent intent = new Intent(
                "mapaloca.apps.mapcel.MapCELService");
        intent.setPackage("mapaloca.apps.mapcel");
        context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The bridge unbinds before the listener runs, so the listener may start a new getToken
     * without meeting a live binding.
     */
    public void onResponseObtained(String _TOKEN, String _USER) {
        OnGetToken_Listener _mlistener = _listener.get();
        unbind();
        if (_mlistener != null)
            _mlistener.onGetToken(_TOKEN, _USER, 0, _ListenerProcessType);
    }

    /**
     * Here the listener runs first and unbinding follows. Success reports error 0, so any nonzero
     * code here marks a failure.
     */
    public void sendError(int _error) {
        OnGetToken_Listener _mlistener = _listener.get();
        Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, -1, "Bridge", "",
                "sendError->error: " + _error + " listener: " + (_mlistener == null ? "null" : "object")));
        if (_mlistener != null)
            _mlistener.onGetToken(null, null, _error, _ListenerProcessType);
        unbind();
    }


    /**
     * Failure codes raised here are -2 when the service is not bound and -3 when the send throws
     * RemoteException.
     */
    private void sendCallToService(int msg_what) {
        Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "Bridge", "", "sendCallToService"));
        if (!_isBound) {
            Log.d("CLIENT", "Service not bound");
            sendError(-2);
            return;
        }
        Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "Bridge", "", "message->obtain"));
        // Create and send message
        Message msg = Message.obtain(null, msg_what);
        try {
            // A new ResponseHandler and reply Messenger are made for each request. The service
            // answers through msg.replyTo, not through a channel held by the bridge.
            msg.replyTo = new Messenger(new ResponseHandler(this));
            _messenger.send(msg);
            Log.d("CLIENT", "Message sent");
        } catch (RemoteException e) {
            Log.e("CLIENT", "Error sending msg: " + e.getMessage());
            sendError(-3);
        }
    }
}
