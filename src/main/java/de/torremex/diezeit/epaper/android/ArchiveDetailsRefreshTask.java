package de.torremex.diezeit.epaper.android;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Posted to refresh the archive details list; skipped while the adapter is still null.
 */
final class ArchiveDetailsRefreshTask implements Runnable
{
    final ArchiveDetailsActivity activity;

    @Override
    public void run()
    {
        final RecyclerView.d_2 adapter = activity.adapter;
        if(adapter != null)
        {
            adapter.g();
        }

    }

    ArchiveDetailsRefreshTask(ArchiveDetailsActivity activity)
    {
        this.activity = activity;
    }
}
