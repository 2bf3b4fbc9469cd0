/*
 * Entry for files whose name starts with '.', the plain page type.
 */
package thumbcache;

import java.io.File;

public final class PlainEntry extends CacheEntry
{
	protected PlainEntry(File file, EntryCache cache)
	{
		super(file, cache);
	}

	@Override
	public final char getType()
	{
		return '.';
	}
}
