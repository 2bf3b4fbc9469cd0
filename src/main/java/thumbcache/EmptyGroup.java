/*
 * A group with no cache or ids whose mutators do nothing, so its entry list stays empty, hasPage
 * is false and addPlaceholder yields null.
 */
package thumbcache;

import java.util.LinkedList;

public final class EmptyGroup extends EntryGroup
{
	public EmptyGroup()
	{
		super(null, -1, -1, null);
	}
	
	@Override
	public final void add(CacheEntry entry)
	{
		
	}
	
	@Override
	public final LinkedList getEntries()
	{
		return entries;
	}
	
	@Override
	public final boolean hasPage(int pageIndex)
	{
		return false;
	}
	
	@Override
	public final CacheEntry addPlaceholder(int index)
	{
		return null;
	}

	@Override
	public final void removePage(int index)
	{

	}
}
