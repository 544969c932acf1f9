/*
 * Gathers stream classes, streams, grid cells and surface routing directions into one network that
 * the add methods or a routing file fill and that is then written out as space-separated text
 * files. Streams point at their class and downstream stream, and cells at their stream, by object;
 * the writers turn these links into indices, and clone rebuilds them between fresh copies through
 * index lookups. The four-argument constructor keeps the given lists themselves, so they stay
 * shared with the caller.
 */
package bridatia.stream;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Scanner;

public class StreamNetwork {
	
	public ArrayList<StreamClass> streamClasses;
	public ArrayList<Stream> streams;
	public ArrayList<StreamCell> streamCells;
	public ArrayList<RouteDirection> surfaceRouting;
	
	public StreamNetwork() {
		streamClasses = new ArrayList<StreamClass>();
		streams = new ArrayList<Stream>();
		streamCells = new ArrayList<StreamCell>();
		surfaceRouting = new ArrayList<RouteDirection>();
	}
	
	public StreamNetwork(ArrayList<StreamClass> streamClasses,
			ArrayList<Stream> streams,
			ArrayList<StreamCell> streamCells,
			ArrayList<RouteDirection> surfaceRouting) {
		this.streamClasses = streamClasses;
		this.streams = streams;
		this.streamCells = streamCells;
		this.surfaceRouting = surfaceRouting;
	}
	
	public void addStreamClass(StreamClass streamClass) {
		streamClasses.add(streamClass);
	}
	
	public void addStream(Stream stream) {
		streams.add(stream);
	}

	public void addStreamCell(StreamCell streamCell) {
		streamCells.add(streamCell);
	}
	
	/**
	 * Each nonblank line needs four integers, read as source Y, source X, destination Y,
	 * destination X, and is appended after any routes already loaded. A line of only spaces trims
	 * to one empty token, so Integer.valueOf throws NumberFormatException; fewer than four tokens
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public void loadSurfaceRouting(String file) throws FileNotFoundException {
		// The scanner is closed also when a line fails to parse.
		try (Scanner scanner = new Scanner(new FileInputStream(new File(file)))) {
			while(scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if(!line.equals("")) {
					String[] tokens = line.trim().split("\\s+");
					int sourceY = Integer.valueOf(tokens[0]);
					int sourceX = Integer.valueOf(tokens[1]);
					int destY = Integer.valueOf(tokens[2]);
					int destX = Integer.valueOf(tokens[3]);
					surfaceRouting.add(new RouteDirection(sourceX, sourceY, destX, destY));
				}
			}
		}
	}
	
	/**
	 * Passing an empty routing name makes the five-argument version skip the routing file.
	 */
	public void writeToFiles(String folder, String classFileName, String networkFileName, 
			String mapFileName) throws IOException  {
		writeToFiles(folder, classFileName, networkFileName, mapFileName, "");
	}
	
	/**
	 * Each file replaces any existing one in folder and gets one line per list entry, in list
	 * order.
	 */
	public void writeToFiles(String folder, String classFileName, String networkFileName, 
			String mapFileName, String surfaceRoutingFile) throws IOException {
		
		// Class file
		String path = folder + "/" + classFileName;
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(path)));
		for(StreamClass streamClass : streamClasses) {
			out.println(streamClass.index + " " + streamClass.width + " " + 
					    streamClass.depth + " " + streamClass.nManning + " " +
					    streamClass.maxInfiltration);
		}
		out.close();
		
		// Network file
		path = folder + "/" + networkFileName;
		out = new PrintWriter(new BufferedWriter(new FileWriter(path)));
		// Line columns: stream index, order, slope, length, class index, downstream index.
		for(Stream stream : streams) {
			// 0 stands for a stream with no downstream.
			int downstreamID = 0;
			Stream downstream = stream.downstream;
			if(downstream != null) {
				downstreamID = downstream.index;
			}
			// Slope gets fixed twelve decimals so small slopes are not written in exponent form;
			// for example 0.0001 prints as 0.000100000000, with a point in any default locale.
			out.println(stream.index + " " + stream.order + " " + 
					    String.format(Locale.ROOT, "%.12f",stream.slope) + " " + 
					    stream.length + " " +  stream.streamClass.index + " " +
					    downstreamID);
		}
		out.close();
		
		// Map file
		path = folder + "/" + mapFileName;
		out = new PrintWriter(new BufferedWriter(new FileWriter(path)));
		// Depth and width come from the stream's class, not the cell, so each cell needs a stream
		// with a class.
		for(StreamCell cell : streamCells) {
			Stream stream = cell.stream;
			out.println(cell.column + " " + cell.row + " " + 
					    stream.index + " " + cell.length + " " +
					    stream.streamClass.depth + " " + stream.streamClass.width);
		}
		out.close();
		
		// Skipped when no routes exist or no name is given; lines keep the Y-before-X order that
		// loadSurfaceRouting reads.
		if(surfaceRouting.size() > 0 && (!surfaceRoutingFile.equals(""))) {
			// stream surface routing direction file
			path = folder + "/" + surfaceRoutingFile;
			out = new PrintWriter(new BufferedWriter(new FileWriter(path)));
			for(RouteDirection dir : surfaceRouting) {
				String line = dir.sourceY + " " + dir.sourceX + " " +
							  dir.destinationY + " " + dir.destinationX;
				out.println(line);
			}
			out.close();
		}
		
	}
	
	/**
	 * The file name ends in month.day.year.hour.minute.second with 24-hour time; each line is a
	 * stream index and its initial flow.
	 */
	public void writeStateFile(String folder, LocalDateTime dateTime) throws IOException {
		DateTimeFormatter dtFormat = DateTimeFormatter.ofPattern("MM.dd.yyyy.HH.mm.ss");
		String timeStamp = dateTime.format(dtFormat);
		String path = folder + "/" + "Channel.State." + timeStamp;
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(path)));
		// Holds the last line written so the one-stream case can repeat it; with no streams the
		// file is left empty.
		String line = "";
		for(Stream stream : streams) {
			line = stream.index + " " + stream.initFlow;
			out.println(line);
		}
		// a single stream's line is written a second time
		if(streams.size() == 1) {
			out.println(line);
		}
		out.close();
	}

	/**
	 * ids[s] is the index of streams.get(s), so order follows the list.
	 */
	public int[] getStreamIDs() {
		int[] ids = new int[streams.size()];
		for(int s = 0; s < streams.size(); s++)  {
			ids[s] = streams.get(s).index;
		}
		return ids;
	}
	
	/**
	 * Builds a copy sharing no stream, class or cell objects with this one; streams and cells are
	 * rebuilt to point at the copies found by index.
	 */
	public StreamNetwork clone() {
		ArrayList<StreamClass> streamClassesCopy = new ArrayList<StreamClass>(streamClasses.size());
		ArrayList<Stream> streamsCopy = new ArrayList<Stream>(streams.size());
		ArrayList<StreamCell> streamCellsCopy = new ArrayList<StreamCell>(streamCells.size());
		ArrayList<RouteDirection> surfaceRoutingCopy = new ArrayList<RouteDirection>(surfaceRouting.size());
		
		Hashtable<Integer, StreamClass> streamClassLookup = 
				new Hashtable<Integer, StreamClass>(streamClasses.size());
		Hashtable<Integer, Stream> streamLookup = 
				new Hashtable<Integer, Stream>(streams.size());
		for(StreamClass streamClass : streamClasses) {
			StreamClass streamClassClone = streamClass.clone();
			streamClassesCopy.add(streamClassClone);
			streamClassLookup.put(streamClass.index, streamClassClone);
		}
		for(Stream stream : streams) {
			int index = stream.index;
			// A class index absent from streamClasses gives null here; with duplicate class
			// indices the last clone stored wins.
			StreamClass streamClass = streamClassLookup.get(stream.streamClass.index);
			Stream streamClone = new Stream(index, streamClass, stream.order, stream.slope,
					stream.length, stream.initFlow, null);
			streamsCopy.add(streamClone);
			streamLookup.put(index, streamClone);
		}
		// link downstream references once all copies exist
		for(Stream stream : streams) {
			if(stream.downstream != null) {
				// Lookups go by index, so a downstream stream missing from streams leaves the link
				// null.
				streamLookup.get(stream.index).downstream = streamLookup.get(stream.downstream.index);
			}
		}
		for(StreamCell streamCell : streamCells) {
			// A cell whose stream index is not in streams gets a null stream.
			Stream stream = streamLookup.get(streamCell.stream.index);
			streamCellsCopy.add(new StreamCell(streamCell.column, streamCell.row,
					stream, streamCell.length));
		}
		for(RouteDirection direction : surfaceRouting) {
			surfaceRoutingCopy.add(direction.clone());
		}
		
		return new StreamNetwork(streamClassesCopy, streamsCopy, 
				streamCellsCopy, surfaceRoutingCopy);
	}

}
