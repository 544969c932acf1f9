// Stand-in for the maker's utilities library: only the members this project calls.
package utilities.geom;

public class Point2I {
	private int x;
	private int y;

	public Point2I(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
