/*
 * Represents one cached image file whose name encodes its type, owner, group, creation time and
 * page, and decodes that file into a bitmap only when asked. The constructor takes the first
 * character of the name as the type and parses the rest in base 36. getBitmap starts an AsyncTask
 * that registers the entry with the cache's recently-used list before decoding, and the cache may
 * later call recycleBitmap to free the bitmap. Decoding and recycling both lock on the entry.
 */
package thumbcache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;

public abstract class CacheEntry
{
	protected File file;
	protected EntryCache cache;
	protected int pageIndex;
	protected Date created;
	protected int ownerId;
	protected int groupId;
	protected boolean bookmarked = false;
	protected Bitmap bitmap;
	protected char type = '.';
	
	public CacheEntry()
	{
		
	}
	
	protected CacheEntry(File file, EntryCache cache)
	{
		this.file = file;
		type = file.getName().charAt(0);
		this.cache = cache;
		
		// name after the type char: owner_group_created_page[_stamp], all in base 36
		String filename = file.getName().substring(1);
		// Four parts mean a plain page and five mean a bookmark; any other count, or a part that
		// is not base 36, throws, so callers must catch.
		String[] split = filename.split("_");
		
		if(split.length == 4)
			bookmarked = false;
		else if(split.length == 5)
		{
			bookmarked = true;
			pageIndex = Integer.parseInt(split[4], 36);
		}
		else throw new IllegalArgumentException();
		
		ownerId = Integer.parseInt(split[0], 36);
		groupId = Integer.parseInt(split[1], 36);
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Long.parseLong(split[2], 36));
		
		created = c.getTime();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_WEEK);
		int _day = c.get(Calendar.DAY_OF_MONTH);
		
		// This runs after the branch above, so pageIndex always comes from the fourth part.
		// Example: '.a_b_x_z' gives owner 10, group 11 and page 35.
		pageIndex = Integer.parseInt(split[3], 36);
	}
	
	public final synchronized void recycleBitmap()
	{
		if(bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	public final Bitmap getBitmap(EntryLoadListener l)
	{
		// With no listener, the current bitmap is returned without loading and may be null.
		// Otherwise a missing bitmap starts a background decode and null is returned until the
		// listener fires.
		if(bitmap == null && l != null)
		{
			new BitmapLoader(l).execute((Void)null);
			return null;
		}
		
		return bitmap;
	}
	
	final class BitmapLoader extends AsyncTask<Void, Void, Void>
	{
		public BitmapLoader(EntryLoadListener l)
		{
			entry = l;
		}

		private EntryLoadListener entry;

		@Override
		protected final Void doInBackground(Void... args)
		{
			Bitmap bitmap = null;
			
			synchronized(CacheEntry.this)
			{
				cache.touch(CacheEntry.this);
				
				FileInputStream fin = null;
				
				try
				{
					fin = new FileInputStream(file);
					bitmap = BitmapFactory.decodeStream(fin);
				}
				catch(Throwable t) {}
				finally
				{
					try { fin.close(); }
					catch(Throwable t) {}
				}
			}
			
			CacheEntry.this.bitmap = bitmap;
			
			return null;
		}
		
		@Override
		protected final void onPostExecute(Void args)
		{
			// This runs on the UI thread even when decoding failed and left the bitmap null.
			entry.onEntryLoaded(CacheEntry.this);
		}
	}
	
	public final File getFile()
	{
		return file;
	}
	
	public final String getPageLabel()
	{
		return String.valueOf(pageIndex + 1);
	}
	
	public final int getGroupId()
	{
		return groupId;
	}
	
	public final int getPageIndex()
	{
		return pageIndex;
	}
	
	public final Date getCreated()
	{
		return created;
	}
	
	public char getType()
	{
		return type;
	}
	
	@Override
	public final String toString()
	{
		return super.toString();
	}
	
	public interface EntryLoadListener
	{
		public boolean onEntryLoaded(CacheEntry entry);
	}
}
