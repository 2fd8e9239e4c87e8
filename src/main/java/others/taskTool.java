/*
 * A generic background runner: the caller supplies the work through
 * taskToolListener.DoInBackground and receives its return value in OnPosExecute on the UI thread.
 * An optional loading indicator is shown before the work and hidden after that callback. The
 * second constructor adds two loading texts.
 */
package others;

import Interfaces.ILoadingProgressBar;

import android.os.AsyncTask;

import utils.Ex;

public class taskTool extends AsyncTask<Object, Integer, Object >
{
    private taskToolListener _listener;
    private ILoadingProgressBar _loadingProgressBar;
    private String _strLoading_1 = null;
    private String _strLoading_2 = null;
    public taskTool(ILoadingProgressBar loadingProgressBar, taskToolListener listener)
    {
        this._listener = listener;
        this._loadingProgressBar = loadingProgressBar;
    }
    public taskTool(ILoadingProgressBar loadingProgressBar, String loading_1, String loading_2, taskToolListener listener)
    {
        this._loadingProgressBar = loadingProgressBar;
        this._strLoading_1 = loading_1;
        this._strLoading_2 = loading_2;
        this._listener = listener;
    }

    public void Run()
    {
        this.execute();
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        try {
            // doInBackground runs on a worker thread, so the ILoadingProgressBar implementation
            // must cope with showLoading being called off the UI thread.
            if(this._loadingProgressBar != null) {
                // The plain call is used only when both texts are null; if just one is null, the
                // text overload still receives that null.
                if(_strLoading_1  == null && _strLoading_2 == null)
                {
                    _loadingProgressBar.showLoading(true);
                }
                else {
                    _loadingProgressBar.showLoading(true, _strLoading_1, _strLoading_2);
                }
            }
            // If the work throws, null is passed to OnPosExecute and the indicator is still hidden
            // afterwards.
            return _listener.DoInBackground();
        }
        catch (Exception e)
        {
            Ex.onError(e);
            return null;
        }
    }
    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);
    }
    @Override
    protected void onPostExecute(Object result)
    {
        super.onPostExecute(result);
        // The listener runs before the indicator is hidden, so an exception thrown from
        // OnPosExecute leaves the indicator showing.
        _listener.OnPosExecute(result);
        if(this._loadingProgressBar != null) {
            this._loadingProgressBar.showLoading(false);
        }

    }
    public interface taskToolListener
    {
        Object DoInBackground();
        void OnPosExecute(Object o);
    }
}
