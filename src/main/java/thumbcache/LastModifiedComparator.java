package thumbcache;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files newest first: with times 100 and 200, the file at 200 sorts ahead.
 */
final class LastModifiedComparator implements Comparator
{
	@Override
	public final int compare(Object arg0, Object arg1)
	{
		File left = (File)arg0, right = (File)arg1;
		
		return Long.valueOf(right.lastModified()).compareTo(left.lastModified());
	}
}
