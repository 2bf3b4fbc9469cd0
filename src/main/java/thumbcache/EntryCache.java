/*
 * Keeps one process-wide index of image files in a '.bookmarks' folder in external app storage,
 * grouping the parsed entries by group id. initialize must run before getInstance, reload or any
 * group call, because it sets the folder and the size limit. Entries whose names start with a
 * character other than '.' are built reflectively from the classes registered in typeClasses.
 * touch keeps a short recently-used list and frees the bitmaps of entries pushed out of it.
 */
package thumbcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

public final class EntryCache
{
	public static final int NONE = 0;
	/** The version of the entry files this cache writes. */
	public static final int VERSION = 1;
	
	protected static EntryCache instance;
	
	public static void initialize(Context context)
	{
		File f = context.getExternalFilesDir(null);
		instance = new EntryCache();
		// The limit is in bytes at four bytes per pixel, so 204800 allows about 51200 pixels.
		instance.maxPixels = 200 * 1024;
		instance.dir = new File(f, ".bookmarks");
		
		if(!instance.dir.exists())
			instance.dir.mkdirs();
	}
	
	public static EntryCache getInstance()
	{
		return instance;
	}

	public static char[] getTypeChars()
	{
		// Built once on the first call: index 0 is the plain type '.', followed by each registered
		// key, so types registered later are left out.
		if(typeChars == null)
		{
			typeChars = new char[typeClasses.size() + 1];
			typeChars[0] = '.';
			Enumeration<Character> keys = typeClasses.keys();
			
			for(int i = 1; keys.hasMoreElements(); i++)
				typeChars[i] = keys.nextElement();
		}
		
		return typeChars;
	}

	private static char[] typeChars;
	protected static Hashtable<Character, Class<? extends CacheEntry>> typeClasses = new Hashtable<Character, Class<? extends CacheEntry>>();
	
	protected Vector<CacheEntry> entries;
	protected HashMap<Integer, EntryGroup> groups;
	protected File dir;
	protected int maxPixels;
	
	private LinkedList<CacheEntry> recent = new LinkedList<CacheEntry>();
	
	protected EntryCache() {}
	
	@SuppressWarnings("unchecked")
	public final void reload()
	{
		try
		{
			//listing all cache files in memory, sorted by last modified date
			entries = new Vector<CacheEntry>();
			groups = new HashMap<Integer, EntryGroup>();
			
			//then, reconstruct cache
			File[] cacheFiles = dir.listFiles();
			Comparator<File> comparator = new LastModifiedComparator();
			// Newest files come first, so the flat list runs newest to oldest. group.add inserts
			// at the head, which leaves each group's list oldest first, and a group's owner and
			// date come from its newest file.
			Arrays.sort(cacheFiles, comparator);
			
			for(int i = 0; i < cacheFiles.length; i++)
			{
				CacheEntry entry = entryFromFile(cacheFiles[i]);
				
				if(entry != null)
				{
					entries.add(entry);
					
					//add entry to its correspondent group's entries list
					EntryGroup group = groups.get(entry.groupId);
					
					//create a new group if it's not yet created
					if(group == null)
					{
						group = new EntryGroup(this, entry.ownerId, entry.groupId, entry.created);
						groups.put(entry.groupId, group);
					}
					
					group.add(entry);
				}
			}
		}
		catch(Throwable t) {}
	}
	
	public final EntryGroup loadGroup(String typePrefix)
	{
		try
		{
			// The first character is dropped, so any type character works; the next three base-36
			// parts give the owner, group and creation time.
			String[] split = typePrefix.substring(1).split("_");

			int ownerId = Integer.parseInt(split[0], 36);
			int groupId = Integer.parseInt(split[1], 36);
			Date date = new Date(Long.parseLong(split[2], 36));
			// This group is built fresh and is not stored in groups.
			EntryGroup group = new EntryGroup(this, ownerId, groupId, date);

			String[] prefixes = new String[getTypeChars().length];
			for(int i = 0; i < prefixes.length; i++)
				prefixes[i] = getTypeChars()[i] + typePrefix.substring(1);

			File[] files = dir.listFiles(new PrefixFilter(prefixes));
			
			for(int i = 0; i < files.length; i++)
			{
				CacheEntry entry = entryFromFile(files[i]);
				
				if(entry != null)
				{
					// Plain entries count toward hasPage only when not bookmarked. Other types are
					// filed under their character, which getTypeChars must have listed.
					if(entry.getType() == '.')
					{
						group.entries.add(entry);
						if(!entry.bookmarked)
							group.pageIndexes.add(entry.pageIndex);
					}
					else
						group.entriesByType.get(entry.getType()).add(entry);
				}
			}
			
			return group;
		}
		catch(Throwable t) {}
		
		return null;
	}
	
	public final PlainEntry createEntry(Bitmap bitmap, String key)
	{
		FileOutputStream fos = null;
		
		try
		{
			File file = new File(dir, key);
			
			// With no bitmap, an empty placeholder file is created, and any existing file is left
			// unchanged.
			if(bitmap == null)
			{
				if(!file.exists())
					file.createNewFile();
			}
			else
			{
				fos = new FileOutputStream(file);
				int bu = bitmap.getWidth() * bitmap.getHeight() * 4;
				
				if(bu > maxPixels)
				{
					//scaling the bitmap to reduce memory usage
					double w0 = (double)bitmap.getWidth();
					double h0 = (double)bitmap.getHeight();
					// Solves w*h*4 = maxPixels while keeping h/w equal to h0/w0. A 400x300 bitmap
					// (480000 bytes) becomes about 261x196, or 204624 bytes.
					double w = Math.sqrt(maxPixels * w0 / (4 * h0));
					double h = h0 * w / w0;
					
					int x = (int)Math.round(w), y = (int)Math.round(h);
					Point resolution = new Point(x, y);
					Bitmap top50 = Bitmap.createScaledBitmap(bitmap, resolution.x, resolution.y, true);
					bitmap = top50;
				}
				
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
			
			// The key must follow the entry name format, because the constructor parses it;
			// otherwise null is returned.
			return new PlainEntry(file, this);
		}
		catch(Throwable t) {}
		finally
		{
			try { fos.close(); }
			catch(Throwable _t) {}
		}
		
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public final void deleteGroup(int groupId)
	{
		EntryGroup group = groups.get(groupId);
		
		if(group == null)
			return;
		
		for(CacheEntry entry : (LinkedList<CacheEntry>) group.getEntries())
		{
			entries.remove(entry);
			try { entry.file.delete(); }
			catch(Throwable t) {}
		}
		
		groups.remove(groupId);
	}
	
	public final Vector getEntries()
	{
		return entries;
	}

	public final HashMap getGroups()
	{
		return groups;
	}

	protected final CacheEntry entryFromFile(File file)
	{
		try
		{
			char type = file.getName().charAt(0);

			CacheEntry entry;

			if(type == '.')
				entry = new PlainEntry(file, this);
			else
			{
				Class<? extends CacheEntry> classRef = typeClasses.get(type);
				// Registered classes need a public (File, EntryCache) constructor. An unregistered
				// character gives a null class here and so a null result.
				Constructor<? extends CacheEntry> constr = classRef.getConstructor(File.class, EntryCache.class);
				entry = constr.newInstance(file, this);
			}

			return entry;
		}
		catch(Throwable t) {}
		
		return null;
	}
	
	final synchronized void touch(CacheEntry entry)
	{
		boolean contains = recent.remove(entry);
		recent.addFirst(entry);
		
		// Only a newly added entry can push the list past 20, and the least recently touched entry
		// then loses its bitmap.
		if(!contains && recent.size() > 20)
			recent.removeLast().recycleBitmap();
	}
}
