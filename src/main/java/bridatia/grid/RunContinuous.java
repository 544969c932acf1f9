/*
 * Sets up a run folder for an external model executable, launches that executable, and reads back
 * what it wrote. The public fields set by the constructor are shared by every method. compute
 * first creates the folder tree and then calls writeConfigFile, which joins four template files
 * with generated time, soil, vegetation, pixel and state sections. It then writes the input,
 * state, stream and date-filtered meteorological files and runs the executable with the folder as
 * working directory. The get* methods then parse files under folder/output into arrays or tables
 * keyed by date-time, so they need a completed compute.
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
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Scanner;

import utilities.geom.Point2D;

/**
 * Contains all the information necessary to execute a run of BRIDATIA.
 *
 */
public class RunContinuous {
	/**
	 * Each output file is parsed with its own pattern: Stream.Flow dates use dots and the
	 * aggregated or pixel files use slashes. The configuration file is written with slashes, and
	 * meteorological lines are parsed with dashes and dots, e.g. 01-15-2020-06.00.00.
	 */
	public static final String FLOW_DATE_TIME_FORMAT = "MM.dd.yyyy-HH:mm:ss";
	public static final String AGG_VAR_DATE_TIME_FORMAT = "MM/dd/yyyy-HH:mm:ss";
	public static final String CONF_FILE_TIME_FORMAT = "MM/dd/yyyy-HH:mm:ss";
	public static final String MET_FILE_TIME_FORMAT = "MM-dd-yyyy-HH.mm.ss";

	////////////////////////////////////////////////////////////////////////////
	// Variable indexes for file output/Aggregated.Values
	////////////////////////////////////////////////////////////////////////////
	public static final int VAR_INDEX_AGG_HAS_SNOW = 1;
	/**
	 * Each of these values is a token position in a line of Aggregated.Values split on whitespace.
	 * Token 0 holds the date-time, so the variable columns start at 1.
	 */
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

	public String folder;
	public LocalDateTime start;
	public LocalDateTime end;
	public Duration timeStep;
	public Input input;
	public State state;
	public ArrayList<Soil> soils;
	public ArrayList<Vegetation> vegetations;
	public StreamNetwork streamNetwork;
	/**
	 * Four template file paths, copied into the configuration in index order 0 to 3 around the
	 * generated sections.
	 */
	public String[] confFileParts;
	/**
	 * Each file is tab-separated, with a date-time in MET_FILE_TIME_FORMAT as its first token on
	 * every line.
	 */
	public String[] metFiles;
	/**
	 * Maps an output pixel name to a coordinate, where y is written as the north coordinate and x
	 * as the east coordinate.
	 */
	public Hashtable<String, Point2D> pointsToSave;
	/**
	 * writeConfigFile sorts this list in place, so after compute it is in chronological order for
	 * every later reader.
	 */
	public ArrayList<LocalDateTime> statesToSave;

	/**
	 * A null pointsToSave or statesToSave becomes an empty collection, so the configuration
	 * declares zero pixels or states and getOutputStates returns an empty table. The other
	 * arguments are stored as given, without copies.
	 */
	public RunContinuous(String folder, LocalDateTime start, LocalDateTime end,
						 Duration timeStep, Input input, State state, ArrayList<Soil> soils,
						 ArrayList<Vegetation> vegetations, StreamNetwork streamNetwork,
						 String[] confFileParts, String[] metFiles,
						 Hashtable<String, Point2D> pointsToSave,
						 ArrayList<LocalDateTime> statesToSave) {
		this.folder = folder;
		this.start = start;
		this.end = end;
		this.timeStep = timeStep;
		this.input = input;
		this.state = state;
		this.soils = soils;
		this.vegetations = vegetations;
		this.streamNetwork = streamNetwork;
		this.confFileParts = confFileParts;
		this.metFiles = metFiles;
		this.pointsToSave =
			pointsToSave == null ? new Hashtable<String, Point2D>() : pointsToSave;
		this.statesToSave =
			statesToSave == null ? new ArrayList<LocalDateTime>() : statesToSave;
	}

	/**
	 * Order matters: the configuration is written before the input files, and the executable runs
	 * only after every input file is closed. It throws IOException if a file cannot be written or
	 * the executable exits with a non-zero code.
	 */
	public void compute(String bridatiaExec, boolean printToConsole) throws IOException, InterruptedException {
		////////////////////////////////////////////////////////////////////////
		// Get ready to start
		////////////////////////////////////////////////////////////////////////
		// create folder directory structure
		try {
			// Each createDirectory throws when the directory already exists, and every such
			// IOException is ignored, so reruns into the same folder proceed. The root must come
			// first because createDirectory does not create missing parents.
			Files.createDirectory(FileSystems.getDefault().getPath(folder));
		} catch (IOException e) {
			// directory already exists
		}
		try {
			Files.createDirectory(FileSystems.getDefault().getPath(folder + "/input"));
		} catch (IOException e) { }
		try {
			Files.createDirectory(FileSystems.getDefault().getPath(folder + "/state"));
		} catch (IOException e) { }
		try {
			Files.createDirectory(FileSystems.getDefault().getPath(folder + "/met"));
		} catch (IOException e) { }
		try {
			Files.createDirectory(FileSystems.getDefault().getPath(folder + "/output"));
		} catch (IOException e) { }

		// write configuration file
		String configFile = writeConfigFile();

		// use the absolute path of the configuration file, with forward slashes
		File file = new File(configFile);
		// configFile is relative to the JVM's current directory, but the process runs inside
		// folder, so a relative path would resolve wrongly. For example,
		// C:\runs\a\Configuration.txt becomes C:/runs/a/Configuration.txt.
		configFile = file.getAbsolutePath();
		configFile = configFile.replaceAll("\\\\", "/");


		////////////////////////////////////////////////////////////////////////
		// Write input and initial state files
		////////////////////////////////////////////////////////////////////////
		// input and state files
		input.writeToFiles(folder + "/input");
		state.writeToFiles(folder + "/state");

		// stream files
		streamNetwork.writeToFiles(folder + "/input", "stream_class.txt", "stream_network.txt", "stream_map.txt", "surface_routing.txt");
		streamNetwork.writeStateFile(folder + "/state", start);

		// meteorological station files
		// remove all meteorological file lines outside the begin-end date
		// range
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(MET_FILE_TIME_FORMAT);
		for (String metFile : metFiles) {
			Scanner scanner = new Scanner(new File(metFile));
			// The file keeps its name under met/, whichever separators the platform's path uses.
			String fileName = new File(metFile).getName();
			String target = folder + "/met/" + fileName;
			// The writer replaces the file, so rerunning compute into the same folder leaves only
			// this run's filtered lines.
			PrintWriter out =
				new PrintWriter(new BufferedWriter(new FileWriter(target, false)));
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				String[] tokens = line.split("\t");
				// The range check keeps both ends inclusive: with start 01-01 00:00 and end 01-02
				// 00:00, lines at exactly either time are copied. A first token that does not
				// match the pattern throws DateTimeParseException.
				LocalDateTime dt = LocalDateTime.parse(tokens[0], formatter);
				if (!dt.isBefore(start) && !dt.isAfter(end)) {
					out.println(line);
				}
			}
			scanner.close();
			out.close();
		}


		////////////////////////////////////////////////////////////////////////
		// Run the model
		////////////////////////////////////////////////////////////////////////
		ProcessBuilder pb = new ProcessBuilder(bridatiaExec, configFile);
		// The working directory is folder, so the relative paths in the configuration, such as
		// input/Soil.bin, resolve under the run folder.
		pb.directory(new File(folder));
		// stderr joins stdout, so the loop below drains both.
		pb.redirectErrorStream(true);
		Process process = pb.start();
		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		// The loop ends when the process closes its output. A non-zero exit code throws, so a run
		// that fails does not return normally.
		while ((line = br.readLine()) != null) {
			if (printToConsole) {
				System.out.println(line);
			}
		}
		br.close();
		// waitFor is called only after the output stream has been read to its end, so the process
		// never stalls on a full output buffer.
		if (process.waitFor() != 0) {
			throw new IOException(bridatiaExec + " exited with code " + process.exitValue());
		}
	}

	// Returns an array of stream flow, where the indexes correspond to
	// model timestep
	public double[] getHydrographArray() throws IOException {
		// Array index i is the i-th line of Stream.Flow, and the value comes from token 4, the
		// fifth column. An empty file gives a zero-length array. A line with leading whitespace
		// splits into an empty first token, which shifts every column by one.
		String flowFile = folder + "/output/Stream.Flow";
		Scanner scanner = new Scanner(new FileInputStream(new File(flowFile)));
		ArrayList<Double> flow = new ArrayList<Double>();
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			String[] tokens = line.split("\\s+");
			flow.add(Double.valueOf(tokens[4]));
		}
		scanner.close();

		double[] array = new double[flow.size()];
		for (int i = 0; i < flow.size(); i++) {
			array[i] = flow.get(i);
		}

		return array;
	}

	/**
	 * Lines with the same date-time overwrite each other, so the table holds the last value for
	 * each time. Hashtable gives no chronological iteration order, so callers must sort the keys
	 * if order matters.
	 */
	public Hashtable<LocalDateTime, Double> getHydrograph() throws IOException {
		////////////////////////////////////////////////////////////////////////
		// File is /output/Stream.Flow, one line per output time step. The
		// value is read from the 5th column.
		////////////////////////////////////////////////////////////////////////
		String flowFile = folder + "/output/Stream.Flow";
		Scanner scanner = new Scanner(new FileInputStream(
			new File(flowFile)));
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
	 * A variableIndex past the end of a line throws ArrayIndexOutOfBoundsException. Index 0 would
	 * try to parse the date-time token as a double and throw NumberFormatException.
	 */
	public Hashtable<LocalDateTime, Double> getAggTimeSeries(int variableIndex) throws IOException {
		////////////////////////////////////////////////////////////////////////
		// File is /output/Aggregated.Values, one line per output time step.
		// The column is chosen by variableIndex (see VAR_INDEX_AGG_*).
		////////////////////////////////////////////////////////////////////////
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
	 * pixelName must match a name given in pointsToSave, because the file name is Pixel. followed
	 * by that name. The lines are parsed like Aggregated.Values, with the same date format and
	 * column selection.
	 */
	public Hashtable<LocalDateTime, Double> getPixelTimeSeries(String pixelName, int variableIndex) throws IOException {
		////////////////////////////////////////////////////////////////////////
		// File is /output/Pixel.{pixelName}, one line per output time step.
		// The column is chosen by variableIndex.
		////////////////////////////////////////////////////////////////////////
		String pixelFile = folder + "/output/Pixel." + pixelName;
		Scanner scanner = new Scanner(new FileInputStream(new File(pixelFile)));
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
	 * One State is built for each date in statesToSave, read from folder/output and sized by the
	 * elevation grid. Rows come from the first dimension and columns from the length of row 0. A
	 * duplicate date replaces the earlier entry.
	 */
	public Hashtable<LocalDateTime, State> getOutputStates() throws IOException {
		Hashtable<LocalDateTime, State> states =
			new Hashtable<LocalDateTime, State>();
		for (LocalDateTime dateTime : statesToSave) {
			int rows = input.elevation.length;
			int cols = input.elevation[0].length;
			State outputState = new State(dateTime, folder + "/output", rows, cols);
			states.put(dateTime, outputState);
		}
		return states;
	}

	/**
	 * Each point is {row, col, layer}, and the returned list keeps the order of points. All saved
	 * states are loaded once per call and shared by every point. For example, {10, 4, 1} reads
	 * soilMoisture[10][4][1] at each date, while {10, 4, 3} or any higher layer reads
	 * soilMoistDeep[10][4].
	 */
	public ArrayList<Hashtable<LocalDateTime, Double>> getSoilMoisture(int[][] points) throws IOException {
		Hashtable<LocalDateTime, State> states = getOutputStates();
		ArrayList<Hashtable<LocalDateTime, Double>> timeSeries =
			new ArrayList<Hashtable<LocalDateTime, Double>>(points.length);
		for (int p = 0; p < points.length; p++) {
			Hashtable<LocalDateTime, Double> pointSeries =
				new Hashtable<LocalDateTime, Double>(statesToSave.size());
			int row = points[p][0];
			int col = points[p][1];
			int layer = points[p][2];
			for (LocalDateTime dateTime : statesToSave) {
				State state = states.get(dateTime);
				// layers 0-2 are the soil layers, anything higher is the deep layer
				double soilMoisture;
				if (layer < 3) {
					soilMoisture = state.soilMoisture[row][col][layer];
				} else {
					soilMoisture = state.soilMoistDeep[row][col];
				}
				pointSeries.put(dateTime, soilMoisture);
			}
			timeSeries.add(pointSeries);
		}
		return timeSeries;
	}


	/**
	 * The configuration is deleted first, and any failure, such as the file not existing, is
	 * ignored. Because of that, append mode starts from an empty file. The sections are written in
	 * this order: part 0, [TIME], part 1, [SOILS], [VEGETATION], part 2, pixels, states, part 3.
	 */
	private String writeConfigFile() throws IOException {
		String configFile = folder + "/Configuration.txt";
		try {
			Files.delete(FileSystems.getDefault().getPath(configFile));
		} catch (IOException e) {}
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(CONF_FILE_TIME_FORMAT);
		PrintWriter out =
			new PrintWriter(new BufferedWriter(new FileWriter(configFile, true)));

		////////////////////////////////////////////////////////////////////////
		// First included part
		////////////////////////////////////////////////////////////////////////
		include(out, confFileParts[0]);
		out.println("");

		////////////////////////////////////////////////////////////////////////
		// Time information
		////////////////////////////////////////////////////////////////////////
		double tsHours = timeStep.toMillis()/1000.0/60.0/60.0;
		out.println("[TIME]");
		out.println("Time Step\t\t\t= " + tsHours);
		out.println("Min Time Step\t\t= 6");
		out.println("Model Start       \t= " + start.format(formatter));
		out.println("Model End       \t= " + end.format(formatter));
		out.println("");

		////////////////////////////////////////////////////////////////////////
		// Second included part; soils and vegetation are written out
		//  directly below instead of being included.
		////////////////////////////////////////////////////////////////////////
		include(out, confFileParts[1]);

		////////////////////////////////////////////////////////////////////////
		// Soils
		////////////////////////////////////////////////////////////////////////
		out.println("[SOILS]");
		// These map paths are relative and point at files in input/, which compute writes through
		// input.writeToFiles.
		out.println("Soil Map File\t     = input/Soil.bin");
		out.println("Soil Depth File      = input/Soil_depth.bin");
		// The count is followed by one block per soil, each preceded by a blank line, in the
		// list's order. Soil.getFileConf supplies the lines of each block.
		out.println("Number of Soil Types = " + soils.size());
		for (Soil soil : soils) {
			out.println("");
			String[] soilParams = soil.getFileConf();
			for (int s = 0; s < soilParams.length; s++) {
				out.println(soilParams[s]);
			}
		}
		out.println("");

		////////////////////////////////////////////////////////////////////////
		// Vegetation
		////////////////////////////////////////////////////////////////////////
		out.println("[VEGETATION]");
		// The surface routing path matches the file name that compute passes to
		// streamNetwork.writeToFiles.
		out.println("Vegetation Map File        = input/Vegetation.bin");
		out.println("IMPERVIOUS SURFACE ROUTING FILE = input/surface_routing.txt");
		out.println("Number of Vegetation Types = " + vegetations.size());
		for (Vegetation vegetation : vegetations) {
			out.println("");
			String[] vegParams = vegetation.getFileConf();
			for (int s = 0; s < vegParams.length; s++) {
				out.println(vegParams[s]);
			}
		}
		out.println("");

		////////////////////////////////////////////////////////////////////////
		// Third included part
		////////////////////////////////////////////////////////////////////////
		include(out, confFileParts[2]);

		////////////////////////////////////////////////////////////////////////
		// Save pixels (time series output locations)
		////////////////////////////////////////////////////////////////////////
		out.println("Number of Output Pixels\t= " + pointsToSave.size());
		out.println("");
		// Pixels are numbered from 1 in the Hashtable's key iteration order, which need not match
		// insertion order. The name and its coordinates always share one number.
		int index = 1;
		for (String name : pointsToSave.keySet()) {
			Point2D coord = pointsToSave.get(name);
			out.println("North Coordinate         " + index + " = " + coord.y);
			out.println("East Coordinate          " + index + " = " + coord.x);
			out.println("Name                     " + index + " = " + name);
			index++;
		}

		////////////////////////////////////////////////////////////////////////
		// Model states to save
		////////////////////////////////////////////////////////////////////////
		Collections.sort(statesToSave);
		// The sort on the line above puts the state dates in chronological order, numbered from 1.
		// The sort changes the caller's list as well, and getOutputStates and getSoilMoisture
		// later walk that same order.
		out.println("Number of Model States\t\t= " + statesToSave.size());
		out.println("");
		for (int s = 0; s < statesToSave.size(); s++) {
			LocalDateTime dateTime = statesToSave.get(s);
			out.println("State Date               " + (s + 1) + " = " + dateTime.format(formatter));
		}

		out.println("");
		// The final template part is copied after a blank line, and closing the writer then
		// flushes the buffered content to disk.
		include(out, confFileParts[3]);


		out.close();

		return configFile;
	}


	/**
	 * Throws FileNotFoundException when a template path does not exist. Each line is written with
	 * the platform line separator, whatever separators the source file used.
	 */
	private void include(PrintWriter targetFile, String sourceFile) throws FileNotFoundException {
		Scanner source = new Scanner(new File(sourceFile));
		// Every line is copied, trailing blank lines at the end of a part included.
		while (source.hasNextLine()) {
			targetFile.println(source.nextLine());
		}
		source.close();
	}

}
