/*
 * Responds to a broadcast by starting FireMessagingServiceIntentService, choosing the start call
 * by API level. From Android O it uses startForegroundService and tags the intent with caller
 * BootReceiver. On older versions it uses startService and tags the intent with RebootReceiver, so
 * the service can tell which path started it.
 */
package com.melbenix.mapcelmsgmapa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import utils.Logger;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Logger.Log(Logger.FName.MSG,
                    new Logger.Exception(Logger.ExType.Info, 0, "BOOT","","1 - onReceive start >= Build.VERSION_CODES.O"));

            // Desde Android O el servicio debe iniciarse en primer plano
            Intent service = new Intent(App.app, FireMessagingServiceIntentService.class);
            service.putExtra("caller", "BootReceiver");
            context.startForegroundService(service);

        } else {

            Logger.Log(Logger.FName.MSG,
                    new Logger.Exception(Logger.ExType.Info, 0, "BOOT","","onReceive start < Build.VERSION_CODES.O"));

            Intent service = new Intent(context, FireMessagingServiceIntentService.class);
            service.putExtra("caller", "RebootReceiver");
            context.startService(service);
        }
    }

}
