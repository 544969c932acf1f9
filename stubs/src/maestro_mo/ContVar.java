// Stand-in for the maker's maestro_mo library: only the members this project calls.
package maestro_mo;

/**
 * A continuous decision variable with its name and its range.
 */
public class ContVar {
	private String name;
	private double min;
	private double max;

	public ContVar(String name, double min, double max) {
		this.name = name;
		this.min = min;
		this.max = max;
	}

	public String getName() {
		return name;
	}
}
