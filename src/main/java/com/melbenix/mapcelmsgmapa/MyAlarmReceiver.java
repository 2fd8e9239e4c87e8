package com.melbenix.mapcelmsgmapa;

import DTO.Data;
import DTO.Message;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import db_utils.DS_Message;

import java.util.ArrayList;

import others.SERVER;
import others.SenderParamsBG;
import others.VALUES;

import utils.Ex;
import utils.Logger;
import utils.MediaPlayerManager;
import utils.NotificationAddOnManager;
import utils.PREF;

/**
 * Periodic work every VALUES.minutos_renvio minutes (pref reenvio_minutos): resends the messages
 * not yet sent, reminds of unread messages older than three minutes with the second tone, sends
 * the queued date reports and tells the server this device is alive.
 */
public class MyAlarmReceiver extends BroadcastReceiver {

    private static final int REQUEST_CODE = 1001;

    /**
     * Setting it again replaces the previous alarm (same PendingIntent), so a changed interval
     * applies from the next Init.
     */
    public static void setAlarm(Context context) {
        try {
            int minutos = VALUES.getInstance().minutos_renvio;
            if (minutos < 1)
                minutos = 1;
            long intervalo = minutos * 60L * 1000L;

            Intent intent = new Intent(context.getApplicationContext(), MyAlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), REQUEST_CODE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalo, intervalo, pendingIntent);

            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "ALARM", "", "setAlarm cada " + minutos + " min"));
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "ALARM", "", "onReceive"));

            // Touched here, on the main thread: creating VALUES starts its SenderParamsBG cycle,
            // which needs a Looper.
            VALUES.getInstance();
            Data.loadDataIfNeeded();

            // Recordatorio de mensajes sin leer
            if (DS_Message.hasUnreadMessageAndOld()) {
                MediaPlayerManager.playMedia(PREF.Get_INT("tono_notificacion_2", 0));
                NotificationAddOnManager.configNotification(null, false, false);
            }

            if (!App.app.hasNetwork()) {
                Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "ALARM", "", "onReceive: sin red"));
                return;
            }

            // Fechas de recibido/leido pendientes; its onPostExecute schedules the next run.
            new SenderParamsBG().Send();

            final PendingResult pendingResult = goAsync();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<Message> noEnviados = DS_Message.getAllMessagesNotSent();
                        int enviados = 0;
                        for (int i = 0; i < noEnviados.size(); i++) {
                            if (ServiceOnBG_SendMessages.getInstance().tryToSendOneMessage(noEnviados.get(i)))
                                enviados++;
                        }
                        Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "ALARM", "", "reenvio: " + enviados + " de " + noEnviados.size()));

                        SERVER.send_KeepAlive(App.app.getUniqueID());
                    } catch (Exception ex) {
                        Ex.onError(ex);
                    } finally {
                        if (pendingResult != null)
                            pendingResult.finish();
                    }
                }
            }).start();
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }
}
