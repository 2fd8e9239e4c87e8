/*
 * A process-wide singleton holding shared app state and owning the timer that drives
 * SenderParamsBG. The first getInstance call creates it, schedules the first background send 40
 * seconds out and reads the resend interval from preferences. After that, each SenderParamsBG run
 * calls setTaskParamsBG to schedule the next one.
 */
package others;

import DTO.Chat;
import DTO.Config;
import DTO.ContactAbstract;
import DTO.Data;
import DTO.Message;

import android.os.Handler;

import java.util.ArrayList;

import utils.Ex;
import utils.PREF;

public class VALUES {

    //region fields
    private static VALUES mInstance = null;
    private Handler mHandler;
    private Runnable runTask;
    public int TIME_TO_RUN_BG_TOOLS1;
    public boolean hasMultipleCompanies = false;
    public String URI_WEB_VIEW = null;
    public String URI_WEB_VIEW_TITLE = null;
    public ContactAbstract contactAbstract_current = null;
    public Data data = null;
    public Config config = null;
    public int minutos_renvio;
    public ArrayList<Chat> chats;
    public Message MSG_CURRENT = null;


    //endregion

    //region methods

    public Runnable getRunnable()
    {
        // The same Runnable is reused so that removeCallbacks can find and cancel the one posted
        // earlier; a new Runnable on each call would leave old posts pending and stack up runs.
        if(this.runTask == null)
        {
            this.runTask = new Runnable() {
                @Override
                public void run() {
                    SenderParamsBG sender = new SenderParamsBG();
                    sender.Send();
                }
            };
        }
        return this.runTask;
    }

    public void setTaskParamsBG(int secs)
    {
        try {
            // The no-argument Handler binds to the looper of whichever thread makes the first
            // call.
            if(mInstance.mHandler == null) {
                mInstance.mHandler = new Handler();
            } else {
                // Cancelling before posting leaves at most one pending run of this Runnable, so a
                // later call replaces the earlier schedule.
                mHandler.removeCallbacks(mInstance.getRunnable());
            }

            // For example, 30 seconds becomes a delay of 30000 ms.
            mInstance.mHandler.postDelayed(mInstance.getRunnable(), secs * 1000);
        } catch (Exception e)
        {
            Ex.onError(e);
        }
    }
    public static synchronized VALUES getInstance() {
        if (mInstance == null) {
            mInstance = new VALUES();
            // mInstance must be assigned before this call because setTaskParamsBG works through
            // mInstance.
            mInstance.setTaskParamsBG(40);
            // The nested getInstance call re-enters the same lock on this thread and returns the
            // instance just stored; the interval defaults to 5 when the preference is missing.
            VALUES.getInstance().minutos_renvio = PREF.Get_INT("reenvio_minutos", 5);

        }
        return mInstance;
    }

    //endregion
}
