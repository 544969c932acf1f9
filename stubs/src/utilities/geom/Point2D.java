// Stand-in for the maker's utilities library: only the members this project calls.
package utilities.geom;

public class Point2D {
	public double x;
	public double y;

	public Point2D(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
