/*
 * Deletes a batch of cache entries off the UI thread, removing each file and its slot in the
 * shared cache's entry list. Either a dialog or a listener reports the start and finish on the UI
 * thread. The collection is copied at construction, so later changes to the caller's collection
 * are not seen.
 */
package thumbcache;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

public final class DeleteTask extends AsyncTask<Void, Void, Void>
{
	private Dialog dialog = null;
	private DeleteListener listener = null;
	private Vector<CacheEntry> entries;
	
	public DeleteTask(ArrayList<CacheEntry> entries, DeleteListener l)
	{
		this.listener = l;
		this.entries = new Vector<CacheEntry>(entries);
	}
	
	public DeleteTask(HashSet<CacheEntry> entries, ProgressDialog dialog)
	{
		this.dialog = dialog;
		this.entries = new Vector<CacheEntry>(entries);
	}
	
	@Override
	protected final void onPreExecute()
	{
		if(dialog != null)
			dialog.show();
		if(listener != null)
			listener.onStarted();
	}
	
	@Override
	protected final Void doInBackground(Void... args)
	{
		//first, delete all entries
		for(int i = 0; i < entries.size(); i++)
		{
			try
			{
				// Each entry is wrapped separately, so one failure does not stop the rest of the
				// batch.
				CacheEntry entry = entries.get(i);
				try { entry.file.delete(); }
				catch(Throwable t) {}
				EntryCache.instance.entries.remove(entry);
			}
			catch(Throwable t) {}
		}
		
		return null;
	}
	
	@Override
	protected final void onPostExecute(Void args)
	{
		if(dialog != null)
			dialog.dismiss();
		if(listener != null)
			listener.onFinished();
	}
	
	public interface DeleteListener
	{
		public void onFinished();
		public void onStarted();
	}
}
