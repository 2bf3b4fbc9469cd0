/*
 * Adds nothing to AsyncTask; LoadTask uses it as its base type.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

public abstract class BaseAsyncTask<_PARAMS, _PROGRESS, _RESULT> extends AsyncTask<_PARAMS, _PROGRESS, _RESULT> {
}
