/*
 * Holds one segment of a stream network: index, channel class, order, slope, length, initial flow
 * and the segment it drains into.
 */
package bridatia.stream;

public class Stream { 
	
	public static final int DEF_ORDER = 1;
	public static final double DEF_SLOPE = 0.01;
	public static final double DEF_LENGTH = 1000;
	public static final double DEF_INIT_FLOW = 10;
	
	public int index;
	public StreamClass streamClass;
	public int order;
	public double slope;
	public double length;
	public double initFlow;
	/**
	 * Null means no downstream; the network file writes it as 0.
	 */
	public Stream downstream;
	
	/**
	 * Order stays at Java's default 0 here; downstream is null until set.
	 */
	public Stream(int index, StreamClass streamClass) {
		this.index = index;
		this.streamClass = streamClass;
		this.slope = DEF_SLOPE;
		this.length = DEF_LENGTH;
		this.initFlow = DEF_INIT_FLOW;
		this.downstream = null;
	}
	
	public Stream(int index, StreamClass streamClass, int order, double slope, 
			double length, double initFlow, Stream downstream) {
		this.index = index;
		this.streamClass = streamClass;
		this.order = order;
		this.slope = slope;
		this.length = length;
		this.initFlow = initFlow;
		this.downstream = downstream;
	}

}
