/*
 * Holds the entries of one group and the set of page indexes that have a non-bookmarked entry. New
 * entry files are created through the cache, named from the group's own owner, group and creation
 * values.
 */
package thumbcache;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

public class EntryGroup
{
	EntryCache cache;
	int ownerId;
	int groupId;
	Date created;
	
	LinkedList<CacheEntry> entries = new LinkedList<CacheEntry>();
	Hashtable<Character, LinkedList<CacheEntry>> entriesByType = new Hashtable<Character, LinkedList<CacheEntry>>();
	HashSet<Integer> pageIndexes = new HashSet<Integer>();
	
	public EntryGroup(EntryCache cache, int ownerId, int groupId, Date created)
	{
		this.cache = cache;
		this.ownerId = ownerId;
		this.groupId = groupId;
		this.created = created;
		
		char[] types = EntryCache.getTypeChars();
		
		for(int i = 0; i < types.length; i++)
			entriesByType.put(types[i], new LinkedList<CacheEntry>());
	}

	public void add(CacheEntry newEntry)
	{
		if(!newEntry.bookmarked)
			pageIndexes.add(newEntry.pageIndex);
		
		// Inserted at the head, unlike the tail appends in the methods below.
		entries.add(0, newEntry);
	}

	public CacheEntry addPlaceholder(int index)
	{
		// A four-part name marks a non-bookmarked page, so the index joins pageIndexes and the
		// entry goes at the tail.
		PlainEntry result = cache.createEntry(null, String.format(".%1$s_%2$s_%3$s_%4$s", Integer.toString(ownerId, 36), Integer.toString(groupId, 36), Long.toString(created.getTime(), 36), Integer.toString(index, 36)));

		if(result != null)
		{
			pageIndexes.add(index);
			entries.add(result);
		}

		return result;
	}
	
	public final PlainEntry addEntry(Bitmap bitmap, int pageIndex)
	{
		// The current time in units of 1024 ms, truncated to int, becomes the fifth name part that
		// marks a bookmark; pageIndexes is left alone.
		int timestamp = (int)(System.currentTimeMillis() >> 10 & -1L);

		PlainEntry result = cache.createEntry(bitmap, String.format(".%1$s_%2$s_%3$s_%4$s_%5$s", Integer.toString(ownerId, 36), Integer.toString(groupId, 36), Long.toString(created.getTime(), 36), Integer.toString(pageIndex, 36), Integer.toString(timestamp, 36)));

		if(result != null)
			result.bookmarked = true;
		
		if(result != null)
		{
			entries.add(result);
		}
		
		return result;
	}

	/**
	 * Deletes only the non-bookmarked entries for the page; bookmarks of that page stay in the
	 * list.
	 */
	public void removePage(int index)
	{
		pageIndexes.remove(index);
		
		Iterator<CacheEntry> iterator = entries.iterator();
		
		while(iterator.hasNext())
		{
			CacheEntry entry = iterator.next();
			
			if(entry.pageIndex == index && !entry.bookmarked)
			{
				try { entry.file.delete(); }
				catch(Throwable t) {}
				iterator.remove();
			}
		}
	}

	public LinkedList getEntries()
	{
		return entries;
	}

	public boolean hasPage(int pageIndex)
	{
		return pageIndexes.contains(pageIndex);
	}
}
