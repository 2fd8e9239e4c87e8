/*
 * Turns exceptions or plain messages into Info-level entries with code 0 and tag "EX", and hands
 * them to Logger under FName.MSG, which writes them to the "_Main" log. If the Logger call itself
 * throws, the failure goes to logcat instead, so reporting an error never throws back to the
 * caller.
 */
package utils;

import android.util.Log;

public class Ex {

    /**
     * With ALL_STACK false only the first and last frames are kept: a three-frame trace gives
     * frames 0 and 2, each followed by " | "; with ALL_STACK true frames 0 through 2 all appear.
     */
    private static String stackToString(Exception ex, boolean ALL_STACK) {
        String result = "";
        if (ex.getStackTrace()!=null) {
            int cntStacks = ex.getStackTrace().length;
            result="\n -- Stack: " + ex.getStackTrace()[0].toString() + " | ";
            if (cntStacks>1) {
                if (ALL_STACK) {
                    for (int i = 1; i < cntStacks; i++) {
                        result += ex.getStackTrace()[i].toString() + " | ";
                    }
                } else {
                    result += ex.getStackTrace()[cntStacks-1].toString() + " | ";
                }
            }
        }
        return result;
    }

    private static void process(String msg) {
        try {
            Logger.Exception oLoggerEx = new Logger.Exception(Logger.ExType.Info, 0, "EX", "", msg);
            Logger.Log(Logger.FName.MSG, oLoggerEx);
        } catch (Exception e) {
            Log.e("MapCELChats", e.toString());
        }
    }

    private static void process2(String msg) {
        try {
            Logger.Exception oLoggerEx = new Logger.Exception(Logger.ExType.Info, 0, "EX", "", msg);
            Logger.Log(Logger.FName.MSG, oLoggerEx);
        } catch (Exception e) {
            Log.e("MapCELChats", e.toString());
        }
    }

    /**
     * Passes false, so the message carries the throw site and the outermost frame rather than the
     * whole trace.
     */
    public static void onError(java.lang.Exception ex) {
        String msg = " -- Error: " + ex.toString();
        msg += stackToString(ex, false);
        process(msg);
    }

    public static void onError(String msg) {
        process(msg);
    }

    public static void onError2(String msg) {
        process2(msg);
    }

}
