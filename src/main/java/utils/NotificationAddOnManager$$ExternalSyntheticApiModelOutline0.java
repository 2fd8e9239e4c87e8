/*
 * Wraps the NotificationChannel constructor in a static method taking id, name and importance;
 * init has an empty body.
 */
package utils;

import android.app.NotificationChannel;

public final class NotificationAddOnManager$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel createChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static void init() {
    }
}
