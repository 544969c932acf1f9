/*
 * Describes a channel class that streams refer to: width, depth, Manning's n and maximum
 * infiltration, with a default for each.
 */
package bridatia.stream;

public class StreamClass {
	
	public static final double DEF_WIDTH = 2.0;
	public static final double DEF_DEPTH = 1.0;
	public static final double DEF_N_MANNING = 0.04;
	public static final double DEF_MAX_INFILTRATION = 0.000001;
	
	public int index;
	public double width;
	public double depth;
	public double nManning;
	public double maxInfiltration;
	
	public StreamClass(int index) {
		this.index = index;
		this.width = DEF_WIDTH;
		this.depth = DEF_DEPTH;
		this.nManning = DEF_N_MANNING;
		this.maxInfiltration = DEF_MAX_INFILTRATION;
	}
	
	public StreamClass(int index, double width, double depth, 
			double nManning, double maxInfiltration) {
		this.index = index;
		this.width = width;
		this.depth = depth;
		this.nManning = nManning;
		this.maxInfiltration = maxInfiltration;
	}
	
	/**
	 * Copies all five fields into a new object; StreamNetwork.clone relies on it so cloned streams
	 * point at new classes.
	 */
	public StreamClass clone() {
		return new StreamClass(index, width, depth, nManning, maxInfiltration);
	}
	

}
