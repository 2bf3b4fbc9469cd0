/*
 * Handler subclass whose constructors pass a looper, and optionally an r_2 callback, straight to
 * Handler, so its messages run on that looper's thread.
 */
package app.handler;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cloudmessaging.r_2;

public class MainLooperHandler extends Handler
{
    public MainLooperHandler(Looper looper)
    {
        super(looper);

        Looper.getMainLooper();
    }

    public MainLooperHandler(Looper looper, r_2 callback)
    {
        super(looper, callback);

        Looper.getMainLooper();
    }
}
