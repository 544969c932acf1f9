/*
 * Holds a station's name, north and east coordinates, elevation and data file name in public
 * mutable fields, and renders them as five "Label index = value" lines.
 */
package bridatia;

public class MetStation {
	public String name;
	public double northCoordinate;
	public double eastCoordinate;
	public double elevation;
	public String dataFile;
	
	public MetStation(String name, double northCoordinate, double eastCoordinate, double elevation, String dataFile)
	{
		this.name = name;
		this.northCoordinate = northCoordinate;
		this.eastCoordinate = eastCoordinate;
		this.elevation = elevation;
		this.dataFile = dataFile;
	}
	
	/**
	 * The same index goes into all five lines; the doubles use Java's default string form, so an
	 * elevation of 250 prints as 250.0.
	 */
	public String[] toFileLines(int index)
	{
		String[] result = new String[5];
	
		result[0] = "Station Name     " + index + " = " + this.name;
		result[1] = "North Coordinate " + index + " = " + this.northCoordinate;
		result[2] = "East Coordinate  " + index + " = " + this.eastCoordinate;
		result[3] = "Elevation        " + index + " = " + this.elevation;
		result[4] = "Station File     " + index + " = " + this.dataFile;
		
		return result;
	}
}
