// Stand-in for the maker's probDist library: only the members this project calls, handing on to
// commons-math3.
package probDist;

import org.apache.commons.math3.distribution.NormalDistribution;

public class Normal {
	private NormalDistribution distribution;

	public Normal(double mean, double stDev) {
		distribution = new NormalDistribution(mean, stDev);
	}

	/**
	 * The normal probability density at x.
	 */
	public double getpdf(double x) {
		return distribution.density(x);
	}
}
