/*
 * Accepts a file name that starts with any of the given prefixes; with no prefixes, every name is
 * rejected.
 */
package thumbcache;

import java.io.File;
import java.io.FilenameFilter;

final class PrefixFilter implements FilenameFilter
{
	final String[] prefixes;

	PrefixFilter(String[] _prefixes)
	{
		prefixes = _prefixes;
	}
	
	@Override
	public final boolean accept(File dir, String name)
	{
		for(int j = 0; j < prefixes.length; j++)
		{
			if(name.startsWith(prefixes[j]))
				return true;
		}
		
		return false;
	}
}
