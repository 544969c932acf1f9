/*
 * Ties one grid cell, by column and row, to a stream and a length for that cell.
 */
package bridatia.stream;

public class StreamCell {
	
	public int column;
	public int row;
	public Stream stream;
	public double length;
	
	public StreamCell(int column, int row, Stream stream, double length) {
		this.column = column;
		this.row = row;
		this.stream = stream;
		this.length = length;
	}

}
