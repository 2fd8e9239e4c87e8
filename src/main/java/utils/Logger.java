/*
 * Formats log entries and appends them to text files in an AddOnLogs folder under the app's
 * external files directory, echoing each one to logcat. Callers build a Logger.Exception entry and
 * pass it to Log, which picks a file suffix and calls WriteToLog. That method checks storage,
 * creates the folder and file as needed, appends one line, then deletes files in the folder older
 * than two days. WriteToLog is static synchronized, so concurrent callers append whole lines one
 * at a time.
 */
package utils;

import android.util.Log;

import com.google.gson.Gson;
import com.melbenix.mapcelmsgmapa.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Logger {

    /**
     * Both switches are fixed to true, so file writing is always on and Debug entries are never
     * dropped by WriteToLog.
     */
    public static class Config {

        public static boolean getWriteToFile() {
            return true;
        }

        public static boolean getVerbose() { //CUALQUIER TYPE DE EX
            return true;
        }

    }

    public enum FName {
        MSG
    }

    public enum ExType {
        Unknown, Error, Warning, Info, Debug
    }

    /**
     * One log entry; the constructor stamps it with the current time string from TOOL and stores
     * "NULL" in place of null data, so a null payload prints as NULL.
     */
    public static class Exception {

        public Exception(ExType type, int code, String tag, String refId, String data) {
            Gson gson = new Gson();
            this.Date = TOOL.getDateNowStrLong();
            this.Type = type;
            this.Code = code;
            this.Tag = tag;
            this.RefId = refId;
            this.Data = (data==null?"NULL":data);
        }

        private String Date;
        private ExType Type = ExType.values()[0];
        private int Code;
        private String Tag;
        private String RefId;
        private String Data;

        public final String getDate() {
            return Date;
        }
        public final void setDate(String value) {
            Date = value;
        }

        public final ExType getType() {
            return Type;
        }
        public final void setType(ExType value) {
            Type = value;
        }

        public final int getCode() {
            return Code;
        }
        public final void setCode(int value) {
            Code = value;
        }

        public final String getTag() {
            return Tag;
        }
        public final void setTag(String value) {
            Tag = value;
        }

        public final String getRefId() {
            return RefId;
        }
        public final void setRefId(String value) {
            RefId = value;
        }

        public final String getData() {
            return Data;
        }
        public final void setData(String value) {
            Data = value;
        }

        /**
         * Fields are joined by single spaces; with type Info, tag "EX", an empty RefId and code 0
         * the line reads "<date> I EX  0 : <data>", the empty RefId leaving two spaces.
         */
        @Override
        public String toString() {
            return Date + " " + GetTypeString() + " " + TagNormalized()
                    + " " + RefNormalized() + " " + Integer.toString(Code) + " : " + Data;
        }

        /**
         * Cuts the tag to its first 15 characters to keep the column short; shorter tags are
         * returned unchanged.
         */
        private final String TagNormalized()
        {
            if (Tag.length() > 15) {
                return Tag.substring(0, 15);
            } else {
                return Tag;
            }
        }

        /**
         * Same rule for RefId with a limit of 25 characters.
         */
        private final String RefNormalized()
        {
            if (RefId.length() > 25) {
                return RefId.substring(0, 25);
            } else {
                return RefId;
            }
        }

        /**
         * Unknown falls to the default branch and prints "WK".
         */
        private String GetTypeString()
        {
            switch (Type) {
                case Error:
                    return "E";
                case Warning:
                    return "W";
                case Info:
                    return "I";
                case Debug:
                    return "D";
                default:
                    return "WK";
            }
        }
    }

    /**
     * Only MSG exists, so entries go to the file ending in "_Main"; the "_unk_" branch covers any
     * other FName value.
     */
    public static void Log(utils.Logger.FName name, utils.Logger.Exception oExLog) {
        if (!(Config.getWriteToFile())) {
            return;
        }
        switch (name) {
            case MSG:
                WriteToLog("_Main", oExLog);
                break;
            default:
                WriteToLog("_unk_", oExLog);
                break;
        }
    }

    /**
     * Returns whatever is in the log folder, or null when the folder is missing or can't be
     * listed; the count is only logged to logcat.
     */
    public static synchronized File[] GetLastFiles() {
        File folder = new File(GetPathString());
        File[] files = folder.listFiles();
        int lengthF = files != null ? files.length : 0;
        Log.d("Files", "Size: "+ lengthF);
        return files;
    }

    //FILES METHODS / PRIVATE
    private static synchronized void WriteToLog(String fileSuffix, utils.Logger.Exception oException) {
        // A null suffix becomes empty so GetFileName still builds a name.
        if (fileSuffix == null) {
            fileSuffix = "";
        }
        if (oException.getType() == ExType.Debug && !Config.getVerbose()) {
            return;
        }
        String data;
        try {
            // Logcat gets the line even when external storage can't be written.
            data = oException.toString() + System.lineSeparator();
            Log.d("MapCELChats", data);
            File folder = null;
            if (CanWrite()) { // Solo si puede escribirse el archivo.
                folder = GetAndCreateFolder();
                File file = new File(folder, GetFileName(fileSuffix));
                if (!file.exists() && !file.createNewFile()) {
                    throw new IOException("Cant able to create file");
                }
                // Append mode adds to the end of the file; try-with-resources closes the stream
                // even if the write fails.
                try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, true))) {
                    out.write(data);
                    out.flush();
                }

            }

            // Cleanup has its own catch so a failed delete is reported separately from a failed
            // write.
            try {
                DeleteFilesOlderThan(folder);
            } catch (java.lang.Exception ex) {
                Log.e("MapCELChats", ex.toString());
            }

        } catch (java.lang.Exception ex) {
            Log.e("MapCELChats", ex.toString());
        }
    }

    private static synchronized File GetAndCreateFolder() {
        File folder = new File(GetPathString());
        // mkdir makes only the last directory level; if it fails, createNewFile in WriteToLog
        // throws and the entry reaches logcat only.
        if (!folder.exists()) {
            folder.mkdir();
        }
        return folder;
    }

    private static synchronized String GetPathString() {
        return App.app.getApplicationContext().getExternalFilesDir(null) + "/AddOnLogs";
    }

    /**
     * Combines app name, version, the date string from TOOL and the suffix, so entries go to
     * whichever file that date string names and a new string starts a new file.
     */
    private static synchronized String GetFileName(String fileSuffix) {
        return "_LOG_" + STATICS.APP_Name + STATICS.APP_Version + "_" + TOOL.getDateNowStrFile() + fileSuffix + ".txt";
    }

    /**
     * Only the MEDIA_MOUNTED state counts as writable; read-only, any other state and any
     * exception give false.
     */
    private static boolean CanWrite() {
        boolean mExternalStorageWriteable = false;
        try {
            String state = android.os.Environment.getExternalStorageState();
            if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
                // We can read and write the media
                mExternalStorageWriteable = true;
            } else if (state.equals(android.os.Environment.MEDIA_MOUNTED_READ_ONLY)) {
                // We can only read the media
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need
                //  to know is we can neither read nor write
                mExternalStorageWriteable = false;
            }
        }catch (java.lang.Exception e){
            Log.e("MapCELChats", e.toString());
            return false;
        }
        return mExternalStorageWriteable;
    }


    private static String NewRefID() {
        return UUID.randomUUID().toString();
    }

    private static Gson getGson() {
        return new Gson();
    }

    /**
     * Missing files never count as old; the comparison is strict, so a file stamped exactly at the
     * cutoff is kept.
     */
    private static boolean isOlder(File file, long lastKnownDateInMillis) {
        if (!file.exists()) {
            return false;
        }
        if (file.lastModified() < lastKnownDateInMillis) {
            return true;
        }
        return false;
    }
    /**
     * Cutoff is now minus two days: a file last modified 49 hours ago is deleted, one modified 47
     * hours ago is kept. Every file in the folder is checked whatever its name, and delete results
     * are ignored.
     */
    private static void DeleteFilesOlderThan(File folder) {
        try {
            File[] listFiles = folder.listFiles();
            if (listFiles == null) {
                return;
            }
            int dayCount = 2;
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -dayCount);
            Date compareDate = cal.getTime();
            long compareDateMillis = compareDate.getTime();

            for (int i = 0; i < listFiles.length; i++) {
                if (isOlder(listFiles[i], compareDateMillis)) {
                    listFiles[i].delete();
                }
            }
        } catch (java.lang.Exception ex) {
            Log.e("MapCELChats", ex.toString());
        }

    }

}
