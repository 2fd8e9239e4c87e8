/*
 * Wraps the app's default SharedPreferences in static typed getters and setters that never throw.
 * Each setter opens an editor, stores one value, commits synchronously and reports whether that
 * ran without an exception. Each getter returns the stored value or the caller's default, and on
 * any failure passes the exception to Ex.onError and falls back. Every method reads the same
 * default file through GET_PREF, so a key must be read back with the type it was written with.
 */
package utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melbenix.mapcelmsgmapa.App;

public class PREF {


    /**
     * Fetched anew on every call from the application context, so this class holds no instance and
     * App.getContext() must already be usable when any method here runs.
     */
    private static SharedPreferences GET_PREF() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }


    public static boolean Put_STR(String KEY, String value) {
        try {
            SharedPreferences.Editor editor = GET_PREF().edit();
            editor.putString(KEY, value);
            // commit() writes to disk before returning, blocking the calling thread; its own
            // boolean result is not examined, so the true below only means nothing threw.
            editor.commit();
            return true;
        } catch (Exception e) {
            Ex.onError(e);
        }
        return false;

    }

    public static boolean Put_INT(String KEY, int value) {
        try {
            SharedPreferences.Editor editor = GET_PREF().edit();
            editor.putInt(KEY, value);
            editor.commit();
            return true;
        } catch (Exception e) {
            Ex.onError(e);
        }
        return false;

    }

    public static boolean Put_LONG(String KEY, long value) {
        try {
            SharedPreferences.Editor editor = GET_PREF().edit();
            editor.putLong(KEY, value);
            editor.commit();
            return true;
        } catch (Exception e) {
            Ex.onError(e);
        }
        return false;
    }




    public static boolean Put_FLOAT(String KEY, float value) {
        try {
            SharedPreferences.Editor editor = GET_PREF().edit();
            editor.putFloat(KEY, value);
            editor.commit();
            return true;
        } catch (Exception e) {
            Ex.onError(e);
        }
        return false;

    }

    public static boolean Put_BOOL(String KEY, boolean value) {
        try {
            SharedPreferences.Editor editor = GET_PREF().edit();
            editor.putBoolean(KEY, value);
            editor.commit();
            return true;
        } catch (Exception e) {
            Ex.onError(e);
        }
        return false;
    }

    public static String Get_STR(String KEY, String Default) {
        String x = Default;

        try {
            x = GET_PREF().getString(KEY, Default);
        } catch (Exception e) {
            Ex.onError(e);
        }
        return x;
    }

    public static int Get_INT(String KEY, int Default) {
        int x = Default;

        try {
            // Reading a key saved by Put_STR makes getInt throw ClassCastException, which is
            // caught here, so the caller receives Default instead.
            x = GET_PREF().getInt(KEY, Default);
        } catch (Exception e) {
            Ex.onError(e);
        }
        return x;
    }

    public static long Get_LONG(String KEY, long Default) {
        long x = Default;

        try {
            x = GET_PREF().getLong(KEY, Default);
        } catch (Exception e) {
            Ex.onError(e);
        }
        return x;
    }



    public static float Get_FLOAT(String KEY, float Default) {
        float x = Default;

        try {
            x = GET_PREF().getFloat(KEY, Default);
        } catch (Exception e) {
            Ex.onError(e);
        }
        return x;
    }

    /**
     * An absent key and any failure both yield false.
     */
    public static boolean Get_BOOL(String KEY) {
        boolean x = false;

        try {
            x = GET_PREF().getBoolean(KEY, false);
        } catch (Exception e) {
            Ex.onError(e);
        }
        return x;
    }

    public static boolean Get_BOOL(String KEY, boolean Default) {
        // on error this returns false, not the default
        boolean x = false;

        try {
            x = GET_PREF().getBoolean(KEY, Default);
        } catch (Exception e) {
            Ex.onError(e);
        }
        return x;
    }

}
