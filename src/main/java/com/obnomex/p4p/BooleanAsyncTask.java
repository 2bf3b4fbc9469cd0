/*
 * AsyncTask base whose background step just returns runInBackground(), so subclasses supply a
 * Boolean without handling varargs.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

public abstract class BooleanAsyncTask extends AsyncTask<Void, Void, Boolean> {
    protected final Boolean doInBackground(Void... params) {
        Void[] unused = params;
        return this.runInBackground();
    }

    protected abstract Boolean runInBackground();
}
