package bridatia.stream;

/**
 * Surface routing direction from a source cell to a destination cell.
 */
public class RouteDirection {
	
	public int sourceX;
	public int sourceY;
	public int destinationX;
	public int destinationY;
	
	public RouteDirection(int sourceX, int sourceY, int destinationX, int destinationY) {
		this.sourceX = sourceX;
		this.sourceY = sourceY;
		this.destinationX = destinationX;
		this.destinationY = destinationY;
	}
	
	/**
	 * Copies the four coordinates into a new object; being ints, nothing is shared with the
	 * source.
	 */
	public RouteDirection clone() {
		return new RouteDirection(sourceX, sourceY, destinationX, destinationY);
	}

}
