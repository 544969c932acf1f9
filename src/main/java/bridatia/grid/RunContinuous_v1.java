/*
 * Sets up a run folder for an external executable, fills it with the inputs the executable needs,
 * runs it, and reads its text output back as time series. compute creates the folders and writes a
 * Configuration.txt. That config is built from two template files with generated soil and
 * vegetation sections between them. compute then writes the grid, state and stream files, copies
 * the met file and waits for the process to finish. The three readers parse files under output,
 * which exist only after a successful compute. The VAR_INDEX constants select a column for
 * getAggTimeSeries.
 */
package bridatia.grid;

import bridatia.Soil;
import bridatia.Vegetation;
import bridatia.stream.StreamNetwork;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Scanner;

public class RunContinuous_v1 {
	/**
	 * Parses the first column of Stream.Flow: two-digit month, day and four-digit year separated
	 * by dots, then a hyphen and 24-hour time.
	 */
	public static final String FLOW_DATE_TIME_FORMAT = "MM.dd.yyyy-HH:mm:ss";
	/**
	 * Same fields as the flow format but separated by slashes, used for the first column of
	 * Aggregated.Values.
	 */
	public static final String AGG_VAR_DATE_TIME_FORMAT = "MM/dd/yyyy-HH:mm:ss";
	/**
	 * Column positions in a whitespace-split line of Aggregated.Values. Column 0 holds the
	 * timestamp, so the indices start at 1 and each is passed unchanged as getAggTimeSeries'
	 * variableIndex.
	 */
	public static final int VAR_INDEX_AGG_HAS_SNOW = 1;
	public static final int VAR_INDEX_AGG_SNOW_COVER = 2;
	public static final int VAR_INDEX_AGG_LAST_SNOW = 3;
	public static final int VAR_INDEX_AGG_SWE = 4;
	public static final int VAR_INDEX_AGG_MELT = 5;
	public static final int VAR_INDEX_AGG_PACK_WATER = 6;
	public static final int VAR_INDEX_AGG_T_PACK = 7;
	public static final int VAR_INDEX_AGG_TOT_EVAP = 8;
	public static final int VAR_INDEX_AGG_E_POT_0 = 9;
	public static final int VAR_INDEX_AGG_E_POT_1 = 10;
	public static final int VAR_INDEX_AGG_E_POT_2 = 11;
	public static final int VAR_INDEX_AGG_E_ACT_0 = 12;
	public static final int VAR_INDEX_AGG_E_ACT_1 = 13;
	public static final int VAR_INDEX_AGG_E_ACT_2 = 14;
	public static final int VAR_INDEX_AGG_E_INT_1 = 15;
	public static final int VAR_INDEX_AGG_E_INT_2 = 16;
	public static final int VAR_INDEX_AGG_E_SOIL_00 = 17;
	public static final int VAR_INDEX_AGG_E_SOIL_01 = 18;
	public static final int VAR_INDEX_AGG_E_SOIL_02 = 19;
	public static final int VAR_INDEX_AGG_E_SOIL_10 = 20;
	public static final int VAR_INDEX_AGG_E_SOIL_11 = 21;
	public static final int VAR_INDEX_AGG_E_SOIL_12 = 22;
	public static final int VAR_INDEX_AGG_E_SOIL = 23;
	public static final int VAR_INDEX_AGG_PRECIP = 24;
	public static final int VAR_INDEX_AGG_SNOW = 25;
	public static final int VAR_INDEX_AGG_INT_RAIN_0 = 26;
	public static final int VAR_INDEX_AGG_INT_RAIN_1 = 27;
	public static final int VAR_INDEX_AGG_INT_SNOW_0 = 28;
	public static final int VAR_INDEX_AGG_INT_SNOW_1 = 29;
	public static final int VAR_INDEX_AGG_SOIL_MOIST_1 = 30;
	public static final int VAR_INDEX_AGG_SOIL_MOIST_2 = 31;
	public static final int VAR_INDEX_AGG_SOIL_MOIST_3 = 32;
	public static final int VAR_INDEX_AGG_PERC_1 = 33;
	public static final int VAR_INDEX_AGG_PERC_2 = 34;
	public static final int VAR_INDEX_AGG_PERC_3 = 35;
	public static final int VAR_INDEX_AGG_TABLE_DEPTH = 36;
	public static final int VAR_INDEX_AGG_SAT_FLOW = 37;
	public static final int VAR_INDEX_AGG_RUNOFF = 38;
	public static final int VAR_INDEX_AGG_IMP_DS = 39;
	public static final int VAR_INDEX_AGG_I_EXCESS = 40;
	public static final int VAR_INDEX_AGG_SOIL_TEMP = 41;
	public static final int VAR_INDEX_AGG_Q_NET = 42;
	public static final int VAR_INDEX_AGG_Q_S = 43;
	public static final int VAR_INDEX_AGG_Q_E = 44;
	public static final int VAR_INDEX_AGG_Q_G = 45;
	public static final int VAR_INDEX_AGG_Q_ST = 46;
	public static final int VAR_INDEX_AGG_RA = 47;
	public static final int VAR_INDEX_AGG_RAD_BEAM = 48;
	public static final int VAR_INDEX_AGG_RAD_DIFF = 49;
	
	/**
	 * Root of the run: input, state, met and output subfolders and Configuration.txt are placed
	 * under it, and it becomes the child process's working directory.
	 */
	public String folder;
	/**
	 * Passed to the stream network's state-file writer.
	 */
	public LocalDateTime start;
	public Input input;
	public State state;
	public ArrayList<Soil> soils;
	public ArrayList<Vegetation> vegetations;
	public StreamNetwork streamNetwork;
	/**
	 * Needs at least two paths: element 0 is copied before the generated soils section and element
	 * 1 after the vegetation section.
	 */
	public String[] confFileParts;
	/**
	 * Copied into the run as met/met.txt whatever its own name is.
	 */
	public String metFile;
	
	public RunContinuous_v1(String folder, LocalDateTime start, Input input, State state, 
			ArrayList<Soil> soils, ArrayList<Vegetation> vegetations, StreamNetwork streamNetwork,
			String[] confFileParts, String metFile) {
		super();
		this.folder = folder;
		this.start = start;
		this.input = input;
		this.state = state;
		this.soils = soils;
		this.vegetations = vegetations;
		this.streamNetwork = streamNetwork;
		this.confFileParts = confFileParts;
		this.metFile = metFile;
	}

	/**
	 * Builds the run folder, writes every input BRIDATIA reads, then runs the executable with the
	 * folder as its working directory. Files are written before the process starts, because the
	 * config refers to them by paths relative to that folder.
	 */
	public void compute(String bridatiaExec, boolean printToConsole) throws IOException, InterruptedException {
		
		// createDirectory throws when the folder exists, so swallowing the exception lets a rerun
		// reuse the same folder. Any other failure shows up later when files are written. The root
		// comes first because createDirectory does not create missing parents.
		try { Files.createDirectory(FileSystems.getDefault().getPath(folder)); } catch(IOException e) { }
		try { Files.createDirectory(FileSystems.getDefault().getPath(folder + "/input")); } catch(IOException e) { }
		try { Files.createDirectory(FileSystems.getDefault().getPath(folder + "/state")); } catch(IOException e) { }
		try { Files.createDirectory(FileSystems.getDefault().getPath(folder + "/met")); } catch(IOException e) { }
		try { Files.createDirectory(FileSystems.getDefault().getPath(folder + "/output")); } catch(IOException e) { }
		
		// The config only names files by relative path, so it can be written before the files it
		// refers to; all of them exist before the process starts.
		String configFile = writeConfigFile();
		input.writeToFiles(folder + "/input");
		state.writeToFiles(folder + "/state");
		// These names must match the config: surface_routing.txt is the routing file named in the
		// vegetation section.
		streamNetwork.writeToFiles(folder + "/input", "stream_class.txt", "stream_network.txt", "stream_map.txt", "surface_routing.txt");
		streamNetwork.writeStateFile(folder + "/state", start);
		
		// copy met file to meteorology directory
		Path path = FileSystems.getDefault().getPath(metFile);
		// FileOutputStream truncates an existing met.txt, so a rerun replaces rather than appends
		// the met data.
		String target = folder + "/met/" + "met.txt";
		// The stream is closed before BRIDATIA runs.
		try (OutputStream out = new FileOutputStream(new File(target))) {
			Files.copy(path, out);
		}
		
		// simulate BRIDATIA and print stream
		ProcessBuilder pb = new ProcessBuilder(bridatiaExec, configFile);
		pb.directory(new File(folder));
		// Stderr joins stdout, so the loop below drains both.
		pb.redirectErrorStream(true);
		Process process = pb.start();
		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		// The loop drains stdout even when nothing is printed. This keeps the child from stalling
		// on a full pipe, and compute returns only after stdout reaches end of stream and the
		// process exits; a non-zero exit code throws.
		while ((line = br.readLine()) != null) {
			if (printToConsole) {
				System.out.println(line);
			}
		}
		br.close();
		// waitFor is reached only after stdout hit end of stream, so it normally returns promptly
		// with the exit code.
		if (process.waitFor() != 0) {
			throw new IOException(bridatiaExec + " exited with code " + process.exitValue());
		}
	}
	
	/**
	 * Collects the fifth whitespace-separated token (index 4) of every Stream.Flow line in file
	 * order. An empty file gives a zero-length array. A blank line, or leading whitespace that
	 * makes token 0 empty and shifts every column by one, breaks the read or picks the wrong
	 * column.
	 */
	public double[] getHydrographArray() throws IOException {
		String flowFile = folder + "/output/Stream.Flow";
		Scanner scanner = new Scanner(new FileInputStream(new File(flowFile)));
		ArrayList<Double> flow = new ArrayList<Double>();
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			String[] tokens = line.split("\\s+");
			flow.add(Double.valueOf(tokens[4]));
		}
		scanner.close();
		// Unboxes the list into a primitive array of the same length and order.
		double[] array = new double[flow.size()];
		for (int i = 0; i < flow.size(); i++) {
			array[i] = flow.get(i);
		}
		return array;
	}
	
	/**
	 * Reads the same column as getHydrographArray but keys each value by its parsed timestamp. A
	 * repeated timestamp keeps the value of its last line. Hashtable iteration order is not
	 * chronological, so callers needing time order must sort the keys.
	 */
	public Hashtable<LocalDateTime, Double> getHydrograph() throws IOException {
		String flowFile = folder + "/output/Stream.Flow";
		Scanner scanner = new Scanner(new FileInputStream(new File(flowFile)));
		Hashtable<LocalDateTime, Double> hydrograph = new Hashtable<LocalDateTime, Double>();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(FLOW_DATE_TIME_FORMAT);
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			String[] tokens = line.split("\\s+");
			LocalDateTime dateTime = LocalDateTime.parse(tokens[0], formatter);
			double value = Double.valueOf(tokens[4]);
			hydrograph.put(dateTime, value);
		}
		scanner.close();
		return hydrograph;
	}
	
	/**
	 * Reads one column of Aggregated.Values keyed by timestamp. For example, VAR_INDEX_AGG_SWE (4)
	 * takes token 4, the fifth field of each line. An index past the line's last token throws
	 * ArrayIndexOutOfBoundsException, and duplicate timestamps keep the last value as in
	 * getHydrograph.
	 */
	public Hashtable<LocalDateTime, Double> getAggTimeSeries(int variableIndex) throws IOException {
		String valuesFile = folder + "/output/Aggregated.Values";
		Scanner scanner = new Scanner(new FileInputStream(new File(valuesFile)));
		Hashtable<LocalDateTime, Double> timeSeries = new Hashtable<LocalDateTime, Double>();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(AGG_VAR_DATE_TIME_FORMAT);
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			String[] tokens = line.split("\\s+");
			LocalDateTime dateTime = LocalDateTime.parse(tokens[0], formatter);
			double value = Double.valueOf(tokens[variableIndex]);
			timeSeries.put(dateTime, value);
		}
		scanner.close();
		return timeSeries;
	}
	
	/**
	 * Builds Configuration.txt in the run folder and returns its path for use as the executable's
	 * argument.
	 */
	private String writeConfigFile() throws IOException {
		String configFile = folder + "/Configuration.txt";
		
		// delete any existing file
		try { Files.delete(FileSystems.getDefault().getPath(configFile)); } catch(IOException e) { }
		
		// set up the writer
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(configFile, true)));
			
		// The first template supplies everything before the soils section, copied verbatim.
		include(out, confFileParts[0]);
		
		out.println("");
		out.println("################################################################################");
		out.println("# SOILS INFORMATION SECTION");
		out.println("################################################################################");
		out.println("[SOILS]");
		out.println("");
		// Paths are relative because the process runs with the run folder as its working
		// directory.
		out.println("Soil Map File\t     = input/Soil.bin");
		out.println("Soil Depth File      = input/Soil_depth.bin");
		out.println("");
		// The count must equal the number of parameter blocks that follow; one block is written
		// per soil, each preceded by a blank line.
		out.println("Number of Soil Types = " + soils.size());
		for (Soil soil : soils) {
			out.println("");
			String[] soilParams = soil.getFileConf();
			for (int s = 0; s < soilParams.length; s++) {
				out.println(soilParams[s]);
			}
		}
		out.println("");
		out.println("################################################################################");
		out.println("# VEGETATION INFORMATION SECTION");
		out.println("################################################################################");
		out.println("[VEGETATION]");
		out.println("");
		out.println("Vegetation Map File        = input/Vegetation.bin");
		out.println("IMPERVIOUS SURFACE ROUTING FILE = input/surface_routing.txt");
		// As with soils, the count matches the one block per vegetation written below.
		out.println("Number of Vegetation Types = " + vegetations.size());
		for (Vegetation vegetation : vegetations) {
			out.println("");
			String[] vegParams = vegetation.getFileConf();
			for (int s = 0; s < vegParams.length; s++) {
				out.println(vegParams[s]);
			}
		}
		out.println("");
		// The second template supplies the rest of the configuration after the vegetation section.
		include(out, confFileParts[1]);

		// Closing flushes the buffered writer; without it the config could be incomplete when the
		// process reads it.
		out.close();
		return configFile;
	}
	
	/**
	 * Copies the object at sourceFile to targetFile
	 * @param targetFile exists already, at the line where we want to insert source
	 * @param sourceFile exists
	 * @throws FileNotFoundException if sourceFile is not found
	 */
	private void include(PrintWriter targetFile, String sourceFile) throws FileNotFoundException {
		// Reads with the platform default charset. A missing source throws before anything is
		// written for this part, leaving the config unfinished and the writer open.
		Scanner source = new Scanner(new File(sourceFile));
		// Every line is copied, trailing blank or whitespace-only lines included.
		while (source.hasNextLine()) {
			targetFile.println(source.nextLine());
		}
		source.close();
	}
}
