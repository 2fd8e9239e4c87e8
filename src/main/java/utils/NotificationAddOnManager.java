/*
 * Keeps a single status-bar notification, id 2, in step with the unread messages stored by
 * DS_Message. configNotification decides whether to post, re-post or cancel; setNotification
 * builds the notification that opens ChatsActivity, optionally vibrating and playing a tone
 * through MediaPlayerManager, and cancelNotification removes it.
 */
package utils;

import DTO.Message;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melbenix.mapcelmsgmapa.App;
import com.melbenix.mapcelmsgmapa.ChatsActivity;
import com.melbenix.mapcelmsgmapa.R;

import db_utils.DS_Message;

public class NotificationAddOnManager {
	/**
	 * Set true after setNotification posts and false after cancelNotification; a post blocked by
	 * the missing permission leaves it unchanged.
	 */
	public static boolean NOTIF_APP_LAUCHED = false;

	private static void cancelNotification() {
		try {
			NotificationManagerCompat notifManager = NotificationManagerCompat.from(App.getContext());
			// Both managers cancel the same id 2 that notify uses.
			notifManager.cancel(2);
			NotificationManager mNotifyMgr = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyMgr.cancel(2);
			NOTIF_APP_LAUCHED = false;
		} catch (Exception e) {
			Ex.onError(e);
		}
	}

	public static void configNotification(Message mr, boolean PlayTone, boolean PlayVibrat) {
		try {
			// Filled icon when unread messages exist, empty icon otherwise.
			int iconnotif= DS_Message.hasUnreadMessage()? R.drawable.ic_stat_addon_lleno: R.drawable.ic_stat_addon_vacio;

			boolean hasUnreadMessage = DS_Message.hasUnreadMessage();
			// Three cases: a new message with unread mail posts with the caller's tone and
			// vibration flags; no unread messages cancels; no message passed but unread ones left
			// cancels and re-posts the latest unread one silently.
			if (mr!= null && hasUnreadMessage) {
				setNotification(iconnotif, true, mr, PlayTone, PlayVibrat);
			} else {
				if (!hasUnreadMessage) {
					cancelNotification();
				} else {
					Message lastMessage = DS_Message.getLastUnreadMessage();
					cancelNotification();
					setNotification(iconnotif, true, lastMessage, false, false);
				}
			}
		} catch ( Exception e) {
			Ex.onError(e);
		}
	}

	private static void setNotification(int iconnotif, boolean ForceAlert, Message oMessage, boolean PlayTone, boolean PlayVibrat) {
		try {
			String str_nombre = "MapCEL Chats";
			String str_msg = oMessage!= null? oMessage.getBodyShort(): "Abrir aplicación.";
			if (oMessage!= null) {
				// A muted contact loses the tone but still vibrates if PlayVibrat is set.
				if (App.app.isContactIDMuted(oMessage.getContactAbstract().getIdAbstract()))
					PlayTone = false;
			}

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(App.getContext());
			NotificationCompat.Builder oBuilder = new NotificationCompat.Builder(App.getContext(), STATICS.NOTIFICATION_CHANNEL_ID);
			oBuilder.setSmallIcon(iconnotif);
			oBuilder.setWhen(System.currentTimeMillis());
			oBuilder.setTicker("MapCEL Chats");

			Intent notificationIntent;
			if (oMessage!= null) {
				oBuilder.setContentTitle("Msj para " + str_nombre);
				oBuilder.setContentText(str_msg);
				oBuilder.setSound(null);
				// The extra holds "id|type|name", and ACTION_NOTIFICATION_CONV goes with it.
				String notif_contact = Integer.toString(oMessage.getContactAbstract().getIdAbstract()) + "|"
						+ oMessage.getContactAbstract().getTypeAbstract() + "|" + oMessage.getContactAbstract().getName();
				notificationIntent = new Intent(App.getContext(), ChatsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("NotificationMessage", notif_contact);
				bundle.putInt("ACTION", STATICS.ACTION_NOTIFICATION_CONV);
				notificationIntent.putExtras(bundle);
				if (PlayVibrat) {
					// Timings in milliseconds alternate wait and vibrate, starting with no delay:
					// 200 on, 200 off, 200 on, 250 off and so on, 1800 ms in all; -1 plays it
					// once. Vibration happens only on Android O and above.
					long[] mVibratePattern = new long[]{0, 200, 200, 200, 250, 250, 150, 200, 150, 200};
					Vibrator v = (Vibrator) App.getContext().getSystemService(Context.VIBRATOR_SERVICE);
					if (v != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						VibrationEffect mVibrationEffect = VibrationEffect.createWaveform(mVibratePattern, -1);
						v.vibrate(mVibrationEffect);
					}
				}
				if (PlayTone)
					MediaPlayerManager.playMedia();
			} else {
				notificationIntent = new Intent(App.getContext(), ChatsActivity.class);
				oBuilder.setContentTitle(str_nombre);
				oBuilder.setContentText(str_msg);
				oBuilder.setSound(null);
			}

			// A fresh request code per call keeps PendingIntent from reusing an earlier one whose
			// extras point at another contact, since extras don't count when intents are matched.
			int requestCode = (int) System.currentTimeMillis();
			oBuilder.setContentIntent(PendingIntent.getActivity(App.getContext()
					, requestCode, notificationIntent, PendingIntent.FLAG_IMMUTABLE));
			// Notification Channel is required for Android O and above
			// Create Channel
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Low importance and no channel sound leave audio to MediaPlayerManager; creating
				// the channel again with the same id on later calls doesn't add another.
				NotificationChannel channel = new NotificationChannel(STATICS.NOTIFICATION_CHANNEL_ID
						, "MapCEL Channell", NotificationManager.IMPORTANCE_LOW);
				channel.setSound(null, null);
				notificationManager.createNotificationChannel(channel);
			}
			// Display notification
			// The permission is asked for only from Android 13, where it was introduced.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(App.app, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				// Without the permission nothing is posted; ChatsActivity's static instance is
				// asked to show the permission request.
				ChatsActivity.mInstance.showRequiredPermissions();
			} else {
				notificationManager.notify(2, oBuilder.build());
				NOTIF_APP_LAUCHED = true;
			}

		} catch (Exception ex) {
			Ex.onError(ex);
		}
	}

	public static NotificationManager mNotificationManager;

}
