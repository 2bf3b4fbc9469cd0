package de.torremex.diezeit.epaper.android;

import app.access.Issue;

import java.util.Comparator;

/**
 * Orders issues by Issue.BY_RELEASE_DESC, then by id, then title, so distinct issues rarely
 * compare equal and collapse as TreeMap keys.
 */
final class IssueOrderComparator implements Comparator {

	@Override
	public final int compare(final Object p, final Object q) {
		int sortValue;
		final Issue left = (Issue) p;
		final Issue right = (Issue) q;
		sortValue = Issue.BY_RELEASE_DESC.compare(left, right);
		if (sortValue == 0) {
			sortValue = left.getId() - right.getId();
		}
		if (sortValue == 0) {
			sortValue = left.getTitle().compareTo(right.getTitle());
		}
		return sortValue;
	}

}
