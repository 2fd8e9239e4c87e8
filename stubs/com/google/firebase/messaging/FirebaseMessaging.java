// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (not served here): hands
// out this install's token, made once from a random UUID and kept in the stand-in's own
// SharedPreferences file so it stays the same until the app's data is cleared.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.melbenix.mapcelmsgmapa.App;

import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFS = "fcm_standin";
    private static final String KEY_TOKEN = "token";

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        try {
            SharedPreferences prefs = App.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            synchronized (this) {
                String token = prefs.getString(KEY_TOKEN, "");
                if (token.isEmpty()) {
                    token = "fcm-" + UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString(KEY_TOKEN, token).commit();
                }
                return Task.forResult(token);
            }
        } catch (Exception ex) {
            return Task.forException(ex);
        }
    }
}
