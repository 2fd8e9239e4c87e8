package com.melbenix.mapcelmsgmapa;

import DTO.ContactAbstract;
import DTO.Data;
import DTO.FechaGrupo;
import DTO.Message;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import db_utils.DS_FechasGrupos;
import db_utils.DS_Message;

import others.ProxyChatUtil;
import others.SendNewTokenAsyncTask;
import others.SenderMessageParams;
import others.VALUES;

import utils.Ex;
import utils.Logger;
import utils.STATICS;
import utils.TOOL;

/**
 * The app's messaging service, kept in the foreground. A push with a body is a new incoming
 * message; a push without a body (Message.messageBuilder leaves it null) carries the received/read
 * dates of one of my own messages, per member when it went to a group.
 */
public class FireMessagingServiceIntentService extends FirebaseMessagingService {

    private static final int NOTIFICATION_FOREGROUND_ID = 1;

    public static void Start(String caller) {
        try {
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "FireMessaging", "", "Start caller: " + caller));

            Intent service = new Intent(App.app, FireMessagingServiceIntentService.class);
            service.putExtra("caller", caller);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                App.app.startForegroundService(service);
            else
                App.app.startService(service);
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    /**
     * The base class keeps onStartCommand to itself, so the service goes foreground when it is
     * created, also when BootReceiver starts it with startForegroundService.
     */
    @Override
    public void onCreate() {
        try {
            super.onCreate();
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "FireMessaging", "", "onCreate"));

            startInForeground();

            // Created on the main thread so its SenderParamsBG cycle gets a Looper, also when the
            // process was started by the boot receiver.
            VALUES.getInstance();
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    private void startInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // After a boot ChatsActivity has not created the channel yet.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager.getNotificationChannel(STATICS.NOTIFICATION_CHANNEL_FOREGROUND_ID) == null) {
                NotificationChannel channel = new NotificationChannel(STATICS.NOTIFICATION_CHANNEL_FOREGROUND_ID,
                        STATICS.NOTIFICATION_CHANNEL_FOREGROUND_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
        }

        Intent notificationIntent = new Intent(this, ChatsActivity.class);
        notificationIntent.putExtra("ACTION", STATICS.ACTION_NOTIFICATION_CHATS);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, STATICS.NOTIFICATION_CHANNEL_FOREGROUND_ID);
        builder.setSmallIcon(R.drawable.ic_stat_addon_lleno);
        builder.setContentTitle("MapCEL Chats");
        builder.setContentText("Recibiendo mensajes");
        builder.setOngoing(true);
        builder.setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(NOTIFICATION_FOREGROUND_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            startForeground(NOTIFICATION_FOREGROUND_ID, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Message msg = Message.messageBuilder(remoteMessage);
            if (msg == null) {
                Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "FireMessaging", "", "onMessageReceived: sin mensaje"));
                return;
            }

            // Contacts and the current operator, for the notification names and the date reports.
            Data.loadDataIfNeeded();

            // Read from the data itself: messageBuilder also leaves the body null when a field
            // before it fails to parse.
            String body = remoteMessage.getData().get("body");
            if (TOOL.StrIsNullOrEmpty(body))
                updateFechas(msg, remoteMessage.getData().get("ext"));
            else if (msg.getBody() != null)
                addIncoming(msg);
            else
                Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "FireMessaging", "", "onMessageReceived: mensaje incompleto"));
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    /**
     * Stored once, like the pending messages downloaded by ChatsActivity: an id already stored
     * (and not a resend) is skipped.
     */
    private void addIncoming(Message msg) {
        if (DS_Message.existeMessageYNoEsReenviado(msg.getID())) {
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "FireMessaging", "", "addIncoming: ya existe ID " + msg.getID()));
            return;
        }

        if (TOOL.StrIsNullOrEmpty(msg.getfEnviado()))
            msg.setfEnviado(TOOL.getDateNowTOTALStr());
        // Received now, on this device, as Message.getNewFromSoapObject does; kept in the form
        // DS_Message compares in SQL.
        msg.setfRecido(TOOL.getDateNowTOTALStr());

        // Same rule as Message.getNewFromSoapObject: it answers an alert of mine.
        if (DS_Message.hasMessageWithReqResp(msg.getContactAbstract(), true, 1))
            msg.setResp(true);

        DS_Message.Save(msg);
        DS_Message.updateRespuestas(msg, true);

        // Fecha de recibido al servidor
        new SenderMessageParams(msg).Send();

        Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "FireMessaging", "", "addIncoming ID: " + msg.getID()));
        // The one-argument form also keeps a muted contact quiet in the open conversation.
        ProxyChatUtil.addMessage(msg);
    }

    /**
     * Only for a stored message of mine. One-to-one: the message's own dates. Group: the dates of
     * the member named in the extras ([FR:..|FL:..|MID:..|UID:..|UTYPE:..|UNAME:..]) or, without
     * them, the member the push comes from (from_id/from_type/name).
     */
    private void updateFechas(Message msg, String ext) {
        Message stored = DS_Message.get(msg.getID());
        if (stored == null || !stored.isOut()) {
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "FireMessaging", "", "updateFechas: no es mensaje propio ID " + msg.getID()));
            return;
        }

        boolean hayFechas = !TOOL.StrIsNullOrEmpty(msg.getfRecido()) || !TOOL.StrIsNullOrEmpty(msg.getfLeido());

        if ("G".equals(stored.getDestinyType())) {
            FechaGrupo fechaGrupo = null;
            if (ext != null && ext.contains("[") && ext.contains("]"))
                fechaGrupo = FechaGrupo.stringToFechaGrupo(ext);

            if (fechaGrupo == null && hayFechas && !"G".equals(msg.getDestinyType())) {
                fechaGrupo = new FechaGrupo();
                fechaGrupo.setUserId(msg.getDestinyId());
                fechaGrupo.setUserType(msg.getDestinyType());
                fechaGrupo.setName(msg.getDestinyName());
                fechaGrupo.setfRecivido(msg.getfRecido());
                fechaGrupo.setfLeido(msg.getfLeido());
            }

            if (fechaGrupo == null || fechaGrupo.getUserId() < 1 || TOOL.StrIsNullOrEmpty(fechaGrupo.getUserType())) {
                Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "FireMessaging", "", "updateFechas: sin integrante ID " + msg.getID()));
                return;
            }

            fechaGrupo.setIdMsg(stored.getID());
            DS_FechasGrupos.SaveOrUpdate(fechaGrupo);
        } else {
            if (!hayFechas)
                return;

            DS_Message.UpdateFechas(msg);
        }

        Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "FireMessaging", "", "updateFechas ID: " + msg.getID()));

        ContactAbstract ca = stored.getContactAbstract();
        if (ConversationActivity.FOCUSED && ConversationActivity.mInstance != null)
            ConversationActivity.mInstance.reloadMessages(ca, false);
    }

    @Override
    public void onNewToken(final String token) {
        try {
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "FireMessaging", "", "onNewToken"));
            App.app.setFCM_TokenId(token);

            final String uniqueID = App.app.getUniqueID();
            // Without the device id there is nothing to register yet; the next sync sends the
            // token (taskSynchronize).
            if (TOOL.StrIsNullOrEmpty(uniqueID))
                return;

            // AsyncTask and its retry Handler belong on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new SendNewTokenAsyncTask(uniqueID, false).execute();
                }
            });
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }
}
