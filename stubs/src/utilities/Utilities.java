// Stand-in for the maker's utilities library: only the member this project calls.
package utilities;

import org.apache.commons.math3.util.Precision;

public class Utilities {

	/**
	 * Rounds value half up to the given number of decimals, e.g. round(0.10833, 4) gives 0.1083.
	 */
	public static double round(double value, int decimals) {
		return Precision.round(value, decimals);
	}
}
