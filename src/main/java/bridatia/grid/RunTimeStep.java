package bridatia.grid;

import bridatia.Soil;
import bridatia.Vegetation;
import bridatia.point.Forcing;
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
import java.util.Scanner;

/**
 * Runs BRIDATIA for the single step that ends at dateTime, using two forcing records. It returns the
 * state the model writes for dateTime.
 */
public class RunTimeStep {

    public static final String MET_FILE = "met.txt";

    public String folder;
    public LocalDateTime dateTime;
    public Duration timeStep;

    public int rows;
    public int cols;

    public Input input;
    public State state;
    public ArrayList<Soil> soils;
    public ArrayList<Vegetation> vegetations;
    public StreamNetwork streamNetwork;

    public String[] confFileParts;

    public Forcing forcing1;
    public Forcing forcing2;

    public RunTimeStep(String folder, LocalDateTime dateTime, Duration timeStep, int rows, int cols, Input input, State state, ArrayList<Soil> soils, ArrayList<Vegetation> vegetations, StreamNetwork streamNetwork, String[] confFileParts, Forcing forcing1, Forcing forcing2) {
        this.folder = folder;
        this.dateTime = dateTime;
        this.timeStep = timeStep;
        this.rows = rows;
        this.cols = cols;
        this.input = input;
        this.state = state;
        this.soils = soils;
        this.vegetations = vegetations;
        this.streamNetwork = streamNetwork;
        this.confFileParts = confFileParts;
        this.forcing1 = forcing1;
        this.forcing2 = forcing2;
    }

    /**
     * Runs time step.
     * 
     * @param bridatiaExec
     * @param writeInput
     * @param writeState
     * @param printToConsole
     * @return state is returned based on result from local BRIDATIA run
     * @throws IOException when a file can't be written or the model exits with a non-zero code
     */
    public State compute(String bridatiaExec, boolean writeInput, boolean writeState, boolean printToConsole) throws IOException, InterruptedException {
        // create folders
        try {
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

        // write out met file */met
        String metFile = this.folder + "/met/" + RunTimeStep.MET_FILE;
        // Overwrites met.txt on every call, so each step's met file holds only forcing1 and
        // forcing2.
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(metFile, false)));
        out.println(this.forcing1.toFileLine());
        out.println(this.forcing2.toFileLine());
        out.close();

        // run BRIDATIA
        ProcessBuilder pb = new ProcessBuilder(bridatiaExec, configFile);
        // The working directory is the run folder, so relative paths in the config resolve against
        // it.
        pb.directory(new File(this.folder));
        // stderr joins stdout, so the loop below drains both.
        pb.redirectErrorStream(true);
        Process process = pb.start();

        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // The output is drained to the end before reading results, so State is built only after
        // the process has closed its stdout and exited; a non-zero exit code throws instead.
        while ((line = br.readLine()) != null) {
            if (printToConsole)
                System.out.println(line);
        }
        br.close();
        if (process.waitFor() != 0)
            throw new IOException(bridatiaExec + " exited with code " + process.exitValue());

        String outputFolder = this.folder + "/output";
        // The state is read for dateTime, which is the model end time and the one saved state date
        // set in writeConfigFile.
        return new State(this.dateTime, outputFolder, this.rows, this.cols);
    }

    public double getDischarge() throws FileNotFoundException {
        // read in first line of Stream.Flow
        String flowFile = this.folder + "/output/Stream.Flow";
        Scanner scanner = new Scanner(new FileInputStream(new File(flowFile)));

        // Reads only the first line. nextLine throws NoSuchElementException if Stream.Flow is
        // empty.
        String line = scanner.nextLine();
        String[] tokens = line.split("\\s+");
        double discharge = Double.valueOf(tokens[4]);
        scanner.close();

        return discharge;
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
            Files.delete(FileSystems.getDefault().getPath(configFile));
        } catch (IOException e) {
            // do nothing in case it does not exist
        }

        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(configFile, true)));

        include(out, this.confFileParts[0]);

        // The run covers exactly one step: start = dateTime - timeStep. For example, a 3h step
        // ending at 12:00 runs from 09:00.
        LocalDateTime start = this.dateTime.minus(timeStep);
        LocalDateTime end = this.dateTime;

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy-HH:mm:ss");

        out.println("");
        out.println("[TIME]");
        // Fractional hours are kept here, so 5400 s is written as 1.5.
        out.println("Time Step\t\t\t= " + this.timeStep.getSeconds() / 3600. + "\t#(hours)");
        out.println("Min Time Step\t\t= 6\t#(sec)");
        out.println("Model Start" + "\t\t\t= " + start.format(formatter));
        out.println("Model End\t\t\t= " + end.format(formatter));

        out.println("");
        include(out, this.confFileParts[1]);

        out.println("");
        out.println("[SOILS]");
        out.println("");
        out.println("Soil Map File\t     = " + "input/Soil.bin");
        out.println("Soil Depth File      = " + "input/Soil_depth.bin");
        out.println("");
        out.println("Number of Soil Types = " + this.soils.size());
        for (Soil soil : this.soils) {
            out.println("");
            String[] soilParams = soil.getFileConf();
            for (int s = 0; s < soilParams.length; s++)
                out.println(soilParams[s]);
        }

        out.println("");
        out.println("[VEGETATION]");
        out.println("");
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
        out.println("[OUTPUT]");
        out.println("Output Directory" + "\t= " + "output/");
        out.println("Initial State Directory" + "\t= " + "state/");
        out.println("");
        out.println("Number of Output Pixels    = 0");
        out.println("");
        // Saves one state, at the end time, which matches the State that compute reads back.
        out.println("Number of Model States     =  1");
        out.println("");

        out.println("State Date               1 =  " + this.dateTime.format(formatter));

        out.println("");
        // Only three config parts are used here, at indices 0 to 2.
        include(out, this.confFileParts[2]);
        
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
        while (source.hasNextLine()) {
            String line = source.nextLine();
            targetFile.println(line);
        }
        source.close();
    }

}
