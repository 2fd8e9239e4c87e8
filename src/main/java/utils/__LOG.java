/*
 * Sends log messages to logcat and appends them to a text file at the root of external storage.
 * Add writes only while the current time is not past config.FechaGuardarLog, while AddAlways
 * writes unconditionally. Both prefix a timestamp line and hand the text to AddText, which checks
 * CanWrite before opening the file. Every public method is synchronized on the class, so appends
 * from different threads do not interleave.
 */
package utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

import others.VALUES;

public class __LOG {


    public static synchronized void AddText(String msg) {
        try {

            Log.d(STATICS.TAG, msg);

            if (CanWrite()) {

                String root = Environment.getExternalStorageDirectory().getAbsolutePath();

                // The name embeds APP_Name and APP_Version, ending for example in _LOG
                // V1.7.40.txt, and the true flag below opens it in append mode so earlier entries
                // are kept.
                File logFile = new File(root, STATICS.APP_Name + "_LOG V" + STATICS.APP_Version + ".txt");

                try (OutputStreamWriter f = new OutputStreamWriter(new FileOutputStream(logFile,true))) {
                    // Written as given with no newline added; Add and AddAlways end their text
                    // with one.
                    f.write(msg);
                }

            }

        } catch (Exception e) {
            Log.e(STATICS.TAG, "Error converting result " + e.toString());
        }
    }

    public static synchronized void Add(String msg) {

        if (VALUES.getInstance() == null) {
            return;
        }

        if (VALUES.getInstance().config == null) {
            return;
        }

        if (VALUES.getInstance().config.FechaGuardarLog == null) {
            return;
        }

        if (VALUES.getInstance().config.FechaGuardarLog == null) {
            return;
        }

        Date NOW = new Date();


        // Once the configured date has passed, Add drops messages entirely, without even the
        // logcat line AddText would emit.
        if (NOW.after(VALUES.getInstance().config.FechaGuardarLog)){
            return;
        }

        msg = "[" + TOOL.getDateNowTOTALStr() + "]" + "\n" + msg+"\n";

        AddText(msg);

    }

    public static synchronized void AddAlways(String msg) {

        try {
            // Together with AddText's Log.d, each message reaches logcat twice, at error and debug
            // level.
            Log.e(STATICS.TAG, "AddAlways log: " + msg);

            msg = "[" + TOOL.getDateNowTOTALStr() + "]" + "\n" + msg+"\n";

            AddText(msg);
        } catch (Exception ex) {
            Log.e(STATICS.TAG, "AddAlways: " +  ex.toString());
        }

    }


    private static boolean CanWrite() {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        try {
            String state = Environment.getExternalStorageState();

            // Only the mounted state sets both flags, so a read-only state, any other state or an
            // exception makes CanWrite return false.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }

        } catch (Exception e) {
            Log.e(STATICS.TAG, e.toString());
            return false;
        }

        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

}
