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

/**
 * Drives one BRIDATIA run over a time range. It writes the config, inputs, initial state and a met
 * file cut to the range into folder, then reads the output files back.
 */
public class RunContinuous_v2 {
	
	public static final String FLOW_DATE_TIME_FORMAT = "MM.dd.yyyy-HH:mm:ss";
	public static final String AGG_VAR_DATE_TIME_FORMAT = "MM/dd/yyyy-HH:mm:ss";
	public static final String CONF_FILE_TIME_FORMAT = "MM/dd/yyyy-HH:mm:ss";
	public static final String MET_FILE_TIME_FORMAT = "MM-dd-yyyy-HH.mm.ss";
	
	// indexes in aggregated values for the given variables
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
	
	public String folder;
	public LocalDateTime start;
	public LocalDateTime end;
	public Duration timeStep;
	public Input input;
	public State state;
	public ArrayList<Soil> soils;
	public ArrayList<Vegetation> vegetations;
	public StreamNetwork streamNetwork;
	public String[] confFileParts;
	public String metFile;
	public ArrayList<LocalDateTime> statesToSave;
	
	public RunContinuous_v2(String folder, LocalDateTime start, LocalDateTime end, Duration timeStep, Input input, State state,
			ArrayList<Soil> soils,
			ArrayList<Vegetation> vegetations,
			StreamNetwork streamNetwork,
			String[] confFileParts,
			String metFile, ArrayList<LocalDateTime> statesToSave) {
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
		this.metFile = metFile;
		// A null list becomes empty, so writeConfigFile and getOutputStates can loop over it
		// without a null check.
		this.statesToSave = statesToSave == null ? new ArrayList<LocalDateTime>() : statesToSave;
	}
	
	/**
	 * Specify the path to the BRIDATIA executable and run the model for the specified range of times.
	 * 
	 * @param bridatiaExec
	 * @throws IOException when a file can't be written or the model exits with a non-zero code
	 */
	public void compute(String bridatiaExec, boolean printToConsole) throws IOException, InterruptedException {
		// create folders
		try {
			// Any IOException is ignored here, not only "already exists". A real failure shows up
			// later, when the files are written.
			Files.createDirectory(FileSystems.getDefault().getPath(this.folder));
		} catch (IOException e) {
			// do nothing in case already exists
		}

		try {
			Files.createDirectory(FileSystems.getDefault().getPath(this.folder + "/input"));
		} catch (IOException e) {
			// do nothing in case already exists
		}

		try {
			Files.createDirectory(FileSystems.getDefault().getPath(this.folder + "/state"));
		} catch (IOException e) {
			// do nothing in case already exists
		}

		try {
			Files.createDirectory(FileSystems.getDefault().getPath(this.folder + "/met"));
		} catch (IOException e) {
			// do nothing in case already exists
		}

		try {
			Files.createDirectory(FileSystems.getDefault().getPath(this.folder + "/output"));
		} catch (IOException e) {
			// do nothing in case already exists
		}

		// write config file
		String configFile = this.writeConfigFile();

		// write out input in */input
		this.input.writeToFiles(this.folder + "/input");

		// write out state in */state
		this.state.writeToFiles(this.folder + "/state");

		// write out stream network in */input
		this.streamNetwork.writeToFiles(this.folder + "/input",
				"stream_class.txt", "stream_network.txt", "stream_map.txt", "surface_routing.txt");

		// write out initial state in */state
		this.streamNetwork.writeStateFile(this.folder + "/state", this.start);

		// write out met file */met
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(MET_FILE_TIME_FORMAT);
		// Copies only the met lines whose timestamp lies in [start, end], both ends inclusive. The
		// first tab-separated token must match MET_FILE_TIME_FORMAT, or parse throws and the run
		// never starts.
		Scanner scanner = new Scanner(new File(this.metFile));
		String target = this.folder + "/met/" + "met.txt";
		// Replaces the met.txt already there, so a second compute in the same folder reads only its
		// own range.
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(target, false)));
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			String[] tokens = line.split("\t");
			LocalDateTime dt = LocalDateTime.parse(tokens[0], formatter);
			if (!dt.isBefore(this.start) && !dt.isAfter(this.end))
				out.println(line);
		}
		scanner.close();
		out.close();

		// run BRIDATIA
		ProcessBuilder pb = new ProcessBuilder(bridatiaExec, configFile);
		pb.directory(new File(this.folder));
		// The command runs with the run folder as its working directory, which is why every path
		// written into the config file is relative, such as input/Soil.bin.
		// stderr joins stdout, so the loop below drains both.
		pb.redirectErrorStream(true);
		Process process = pb.start();

		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		// Reads stdout until the process closes it, even when nothing is printed; this keeps the
		// child from blocking on a full pipe. A non-zero exit code throws.
		while ((line = br.readLine()) != null) {
			if (printToConsole)
				System.out.println(line);
		}
		br.close();
		if (process.waitFor() != 0)
			throw new IOException(bridatiaExec + " exited with code " + process.exitValue());
	}

	/**
	 * Returns column 4 of every Stream.Flow line in file order, with no timestamps. Every line
	 * must have at least five whitespace-separated tokens.
	 */
	public double[] getHydrographArray() throws IOException {
		// read in all lines of Stream.Flow
		String flowFile = this.folder + "/output/" + "Stream.Flow";
		Scanner scanner = new Scanner(new FileInputStream(new File(flowFile)));

		ArrayList<Double> flow = new ArrayList<Double>();
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			String[] tokens = line.split("\\s+");
			flow.add(Double.valueOf(tokens[4]));
		}
		scanner.close();
		
		double[] array = new double[flow.size()];
		for (int i = 0; i < flow.size(); i++)
			array[i] = flow.get(i);

		return array;
	}

	/**
	 * The map key comes from column 0 parsed with FLOW_DATE_TIME_FORMAT. If a timestamp repeats,
	 * the later line's value wins, and Hashtable keeps no order.
	 */
	public Hashtable<LocalDateTime, Double> getHydrograph() throws IOException {
		// read in all lines of Stream.Flow
		String flowFile = this.folder + "/output/" + "Stream.Flow";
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
	 * The output configuration must turn on aggregated value output, or this file is missing and
	 * the constructor throws FileNotFoundException.
	 */
	public Hashtable<LocalDateTime, Double> getAggTimeSeries(int variableIndex) throws IOException {
		//Make the Model Configuration--> Option to Output Aggregated values:  TRUE
		// read in values from Aggregated Values for a given variable
		String valuesFile = this.folder + "/output/" + "Aggregated.Values";
		Scanner scanner = new Scanner(new FileInputStream(new File(valuesFile)));
		Hashtable<LocalDateTime, Double> timeSeries = new Hashtable<LocalDateTime, Double>();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(AGG_VAR_DATE_TIME_FORMAT);
		
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			String[] tokens = line.split("\\s+");
			LocalDateTime dateTime = LocalDateTime.parse(tokens[0], formatter);
			// variableIndex must be less than the token count of every line; a VAR_INDEX_AGG_*
			// constant is expected.
			double value = Double.valueOf(tokens[variableIndex]);
			timeSeries.put(dateTime, value);
		}
		scanner.close();

		return timeSeries;
	}
	
	/**
	 * Loads a State from output for each requested date. Dates that fail to load are printed and
	 * left out, so the map can hold fewer entries than statesToSave. Grid size comes from
	 * input.elevation, which must have at least one row.
	 */
	public Hashtable<LocalDateTime, State> getOutputStates() {
		Hashtable<LocalDateTime, State> states = new Hashtable<LocalDateTime, State>();
		for (LocalDateTime dateTime : this.statesToSave) {
			int rows = this.input.elevation.length;
			int cols = this.input.elevation[0].length;
			try {
				State outputState = new State(dateTime, this.folder + "/output", rows, cols);
				states.put(dateTime, outputState);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return states;
	}
	
	/**
	 * Translates this state (time, folder of files, soils, vegetations, etc) to a config file using different configuration parts
	 * 
	 * @return path of the written config file
	 * @throws IOException 
	 */
	private String writeConfigFile() throws IOException {

		String configFile = this.folder + "/Configuration.txt";
		try {
			// The file is deleted first because it is later opened in append mode. Without the
			// delete, a rerun would tack a second config onto the old one.
			Files.delete(FileSystems.getDefault().getPath(configFile));
		} catch (IOException e) {
			// do nothing in case it does not exist
		}

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(CONF_FILE_TIME_FORMAT);
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(configFile, true)));

		// confFileParts must hold at least four paths, included in order between the generated
		// sections: before [TIME], before [SOILS], before the state list, and at the end.
		include(out, this.confFileParts[0]);

		out.println("");
		out.println("[TIME]");
		out.println("Time Step\t\t\t= " + this.timeStep.toMillis()/1000.0/60.0/60.0);
		out.println("Min Time Step\t\t= 6");
		out.println("Model Start       \t= " + this.start.format(formatter));
		out.println("Model End       \t= " + this.end.format(formatter));

		out.println("");
		include(out, this.confFileParts[1]);

		out.println("[SOILS]");
		out.println("Soil Map File\t     = " + "input/Soil.bin");
		out.println("Soil Depth File      = " + "input/Soil_depth.bin");
		out.println("Number of Soil Types = " + this.soils.size());
		for (Soil soil : this.soils) {
			out.println("");
			String[] soilParams = soil.getFileConf();
            for (int s = 0; s < soilParams.length; s++)
                out.println(soilParams[s]);
		}

		out.println("");
		out.println("[VEGETATION]");
		out.println("Vegetation Map File        = " + "input/Vegetation.bin");
		out.println("IMPERVIOUS SURFACE ROUTING FILE = " + "input/surface_routing.txt");
		out.println("Number of Vegetation Types = " + this.vegetations.size());
		for (Vegetation vegetation : this.vegetations) {
			out.println("");
			String[] vegParams = vegetation.getFileConf();
            for (int s = 0; s < vegParams.length; s++)
                out.println(vegParams[s]);
		}

		out.println("");
		include(out, this.confFileParts[2]);

		// write out states
		Collections.sort(this.statesToSave);
		out.println("Number of Model States\t\t= " + this.statesToSave.size());
		out.println("");
		for (int s = 0; s < this.statesToSave.size(); s++) {
			LocalDateTime dateTime = this.statesToSave.get(s);
			out.println("State Date               " + (s + 1) + " = " + dateTime.format(formatter));
		}

		out.println("");
		include(out, this.confFileParts[3]);
		
		out.close();

		return configFile;
	}

	/**
	 * Adds entire file text of one file to file being written.
	 * 
	 * @param targetFile
	 * @param sourceFile
	 * @throws FileNotFoundException
	 */
	private void include(PrintWriter targetFile, String sourceFile) throws FileNotFoundException {
		Scanner source = new Scanner(new File(sourceFile));
		// Every line is copied, trailing blank lines after the last token included.
		while (source.hasNextLine()) {
			String line = source.nextLine();
			targetFile.println(line);
		}
		source.close();
	}

}
