package com.zalsanor.levrosh.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs one server call off the UI thread behind a progress dialog: the delegate's OnWaiterWork in
 * the background, then OnWaiterStop with its result on the UI thread.
 */
public class MyWaiter extends AsyncTask<Object, Object, Object> {

    public interface WaiterDelegate {
        Object OnWaiterWork(MyWaiter waiter, Object... params);

        void OnWaiterStop(MyWaiter waiter, Object result);

        /**
         * Does nothing by default, so delegates that never call UpdateWaiter need not implement
         * it.
         */
        default void OnWaiterUpdate(MyWaiter waiter, Object... params) {
        }
    }

    private final Context mCtx;
    private final WaiterDelegate mDel;
    private final String mMessage;
    private final int mTaskId;
    private ProgressDialog mDlg = null;

    public MyWaiter(Context ctx, WaiterDelegate del, String message, int taskId) {
        mCtx = ctx;
        mDel = del;
        mMessage = message;
        mTaskId = taskId;
    }

    public MyWaiter(Context ctx, WaiterDelegate del, String message) {
        // Task id 0 when none is given.
        this(ctx, del, message, 0);
    }

    public int GetTaskId() {
        return mTaskId;
    }

    /**
     * Called from OnWaiterWork; the values reach the delegate's OnWaiterUpdate on the UI thread.
     */
    public void UpdateWaiter(Object... values) {
        publishProgress(values);
    }

    /**
     * mDlg exists only from onPreExecute on, so this may be called only once the waiter is
     * executing.
     */
    public void SetTitleAndMessage(String title, String message) {
        mDlg.setTitle(title);
        mDlg.setMessage(message);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the work starts, so mCtx must be a context that can show a
        // dialog.
        mDlg = ProgressDialog.show(mCtx, null, mMessage);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return mDel.OnWaiterWork(this, params);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        mDel.OnWaiterUpdate(this, values);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The dialog is dismissed before the delegate sees the result, so OnWaiterStop may finish
        // the activity or show its own toast.
        mDlg.dismiss();
        mDel.OnWaiterStop(this, result);
    }
}
