/*
 * Returns the running-process entry whose pid matches the calling process. It returns null when no
 * entry matches or when the lookup throws.
 */
package com.obnomex.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

import java.util.List;

final public class ProcessFinder {

    public static RunningAppProcessInfo findCurrent(Context context) {

        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int pid = Process.myPid();
            List<RunningAppProcessInfo> list = manager.getRunningAppProcesses();
            RunningAppProcessInfo info;
            // The first entry carrying this process's pid wins.
            for (int pos = 0; pos < list.size(); ++pos) {
                info = list.get(pos);
                if (info.pid == pid) {
                    return info;
                }
            }
        } catch (Throwable e) {
            // ignore
        }
        return null;
    }
}
