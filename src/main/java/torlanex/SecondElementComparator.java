package torlanex;

import java.util.Comparator;

/** Orders int arrays by their second element, descending. */
final class SecondElementComparator implements Comparator<int[]> {
	
	@Override
	public final int compare(final int[] first,
						final int[] second) {
		// Subtraction can overflow for values of opposite sign and large magnitude.
		return second[1] - first[1];
	}
}
