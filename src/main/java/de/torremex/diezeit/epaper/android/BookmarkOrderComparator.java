/*
 * Orders cache entries by their created value, falling back to page index on ties; e.g. equal
 * created values with page indexes 3 and 7 give -4, so page 3 sorts first.
 */
package de.torremex.diezeit.epaper.android;

import thumbcache.CacheEntry;

import java.util.Comparator;

final class BookmarkOrderComparator implements Comparator {

	@Override
	public final int compare(final Object p, final Object q) {
		int sortValue;
		final CacheEntry leftEntry = (CacheEntry) p;
		final CacheEntry rightEntry = (CacheEntry) q;
		sortValue = leftEntry.getCreated().compareTo(rightEntry.getCreated());
		if (sortValue == 0) {
			sortValue = leftEntry.getPageIndex() - rightEntry.getPageIndex();
		}
		return sortValue;
	}
}
