/*
 * Redraws the archive details list by telling the activity's adapter that its data changed; run()
 * does nothing while that adapter is still null.
 */
package de.torremex.diezeit.epaper.android;

import androidx.recyclerview.widget.RecyclerView;

final class ArchiveDetailsRefreshTask implements Runnable
{
    final ArchiveDetailsActivity activity;

    @Override
    public void run()
    {
        final RecyclerView.Adapter adapter = activity.adapter;
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }

    }

    ArchiveDetailsRefreshTask(ArchiveDetailsActivity activity)
    {
        this.activity = activity;
    }
}
