package com.obnomex.p4p;

import android.os.AsyncTask;

/**
 * AsyncTask adapter that delegates the work to runInBackground and returns its Boolean.
 */
public abstract class BooleanAsyncTask extends AsyncTask {
    protected final Object doInBackground(Object[] params) {
        Void[] unused = (Void[]) params;
        return this.runInBackground();
    }

    protected abstract Boolean runInBackground();
}
