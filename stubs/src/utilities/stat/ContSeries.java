// Stand-in for the maker's utilities library: only the members this project calls, handing on to
// commons-math3's descriptive statistics.
package utilities.stat;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.util.ResizableDoubleArray;

/**
 * A series of continuous values, optionally weighted. An empty series has NaN as its mean and
 * minimum.
 */
public class ContSeries {
	private boolean weighted;
	private ResizableDoubleArray values = new ResizableDoubleArray();
	private ResizableDoubleArray weights = new ResizableDoubleArray();

	public ContSeries(boolean weighted) {
		this.weighted = weighted;
	}

	public void addValue(double value) {
		addValue(value, 1);
	}

	public void addValue(double value, double weight) {
		values.addElement(value);
		weights.addElement(weight);
	}

	/**
	 * The weighted mean where the series is weighted, the plain mean otherwise.
	 */
	public double getMean() {
		if (weighted) {
			return new Mean().evaluate(values.getElements(), weights.getElements());
		}
		return StatUtils.mean(values.getElements());
	}

	public double getMin() {
		return StatUtils.min(values.getElements());
	}
}
