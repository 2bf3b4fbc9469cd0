/*
 * Refreshes the archive list: run() reads the activity's adapter when it runs and, if one exists,
 * reports all of its data as changed.
 */
package de.torremex.diezeit.epaper.android;

import androidx.recyclerview.widget.RecyclerView;

final class ArchiveRefreshTask implements Runnable
{
    final ArchiveActivity activity;

    ArchiveRefreshTask(ArchiveActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        final RecyclerView.Adapter adapter = activity.adapter;
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }

    }
}
