package bridatia.point;

import bridatia.Soil;
import bridatia.Vegetation;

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
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Class used to execute a BRIDATIA Point model instance in continuous mode.
 */
public class RunContinuous {

    private String folder;
    private LocalDateTime start;
    private Input input;
    private State state;
    private Soil soil;
    private Vegetation vegetation;
    private Channel channel;
    private String[] confFileParts;
    private String metFile;

    /**
     * Constructs the model instance from the provided parameters.
     *
     * @param folder         working folder to be used as the model instance root folder.
     * @param start          start date time of the run.
     * @param input          input parameters.
     * @param state          initial state parameters.
     * @param soil           soil parameters.
     * @param vegetation     vegetation parameters.
     * @param channel        channel parameters.
     * @param confFileParts  an array with the name of the configuration file parts (organized in this way: file1 - model runtime, LAI, numeric stability and routing options; file2 - output section).
     * @param metFile        met file to be used.
     */
    public RunContinuous(String folder, LocalDateTime start, Input input, State state, Soil soil, Vegetation vegetation, Channel channel, String[] confFileParts, String metFile) {
        this.folder = folder;
        this.start = start;
        this.input = input;
        this.state = state;
        this.soil = soil;
        this.vegetation = vegetation;
        this.channel = channel;
        this.confFileParts = confFileParts;
        this.metFile = metFile;
    }

    /**
     * Gets the input parameters being used.
     *
     * @return input parameters.
     */
    public Input getInput() {
        return input;
    }

    /**
     * Gets the state parameters being used.
     *
     * @return state parameters.
     */
    public State getState() {
        return state;
    }

    /**
     * Gets the soil parameters being used.
     *
     * @return soil parameters.
     */
    public Soil getSoil() {
        return soil;
    }

    /**
     * Gets the vegetation parameters being used.
     *
     * @return vegetation parameters.
     */
    public Vegetation getVegetation() {
        return vegetation;
    }

    /**
     * Gets the channel parameters being used.
     *
     * @return channel parameters.
     */
    public Channel getChannel() {
        return channel;
    }

    /**
     * Executes a continuous run of the BRIDATIA instance.
     *
     * @param bridatiaExec path to the BRIDATIA executable file.
     * @param printToConsole flag to enable or disable writing to the console the output of the BRIDATIA Point process.
     * @throws IOException when a file can't be written or the model exits with a non-zero code.
     */
    public void compute(String bridatiaExec, boolean printToConsole) throws IOException, InterruptedException {

        // Tries to create directories structure
        try {
            // Each createDirectory creates only one level. The root must come first so the
            // subfolders have a parent. Exceptions such as "already exists" are swallowed so
            // repeated runs reuse the same folder, but any other creation failure is also hidden
            // until a later write fails.
            Files.createDirectory(FileSystems.getDefault().getPath(folder));
        } catch (IOException e) {
        }
        try {
            Files.createDirectory(FileSystems.getDefault().getPath(folder + "/input"));
        } catch (IOException e) {
        }
        try {
            Files.createDirectory(FileSystems.getDefault().getPath(folder + "/state"));
        } catch (IOException e) {
        }
        try {
            Files.createDirectory(FileSystems.getDefault().getPath(folder + "/met"));
        } catch (IOException e) {
        }
        try {
            Files.createDirectory(FileSystems.getDefault().getPath(folder + "/output"));
        } catch (IOException e) {
        }

        // Write the configuration, parameters and states files
        String configFile = writeConfigFile();
        input.writeToFiles(folder + "/input");
        state.writeToFiles(folder + "/state");
        channel.writeToFiles(folder + "/input", "stream_class.txt", "stream_network.txt", "stream_map.txt", "surface_routing.txt");
        channel.writeStateFile(folder + "/state", start);

        // Copy the met file to the met folder
        Path path = FileSystems.getDefault().getPath(metFile);
        // Whatever the source file is called, the model sees it as met/met.txt.
        String target = folder + "/met/met.txt";
        try (OutputStream out = new FileOutputStream(new File(target))) {
            Files.copy(path, out);
        }

        // Executes the process
        ProcessBuilder pb = new ProcessBuilder(bridatiaExec, configFile);
        // The working directory is the run folder. Relative paths in the configuration, such as
        // "input/Soil.bin", therefore resolve against it.
        pb.directory(new File(folder));
        // Standard error joins standard output, so the loop below drains both.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        BufferedReader br = new BufferedReader(new
                InputStreamReader(process.getInputStream()));
        String line;
        // Standard output is drained to the end even when not printed. This call returns only
        // after the process closes its output, and a process whose output is never read can stall
        // once the pipe fills.
        while ((line = br.readLine()) != null) {
            if(printToConsole) {
                System.out.println(line);
            }
        }
        br.close();
        if (process.waitFor() != 0) {
            throw new IOException(bridatiaExec + " exited with code " + process.exitValue());
        }
    }

    /**
     * Reads the run output (Stream.Flow file) to get the generated hydrograph.
     *
     * @return array with the hydrograph flow values [m³/s].
     */
    public double[] getOutputHydrograph() throws IOException {

        String flowFile = folder + "/output/Stream.Flow";
        Scanner scanner = new Scanner(new FileInputStream(new File(flowFile)));
        ArrayList<Double> flow = new ArrayList<>();
        while (scanner.hasNextLine()){
            String line = scanner.nextLine();
            // Takes the fifth whitespace-separated field of every line as the flow. A line with
            // leading whitespace yields an empty first token, which shifts the fields by one. A
            // line with fewer fields throws.
            String[] tokens = line.split("\\s+");
            flow.add(Double.valueOf(tokens[4]));
        }
        scanner.close();

        double[] array = new double[flow.size()];
        for(int i = 0; i < flow.size(); i++){
            array[i] = flow.get(i);
        }

        return array;
    }

    private String writeConfigFile() throws IOException {

        // Join the configuration file
        String configFile = folder + "/Configuration.txt";
        try {
            // Deleting first is required because the writer below opens in append mode. Without
            // it, a second run would add to the previous configuration. A missing file is ignored.
            Files.delete(FileSystems.getDefault().getPath(configFile));
        } catch (IOException e) {
        }
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(configFile, true)));

        // Paste first part
        include(out, confFileParts[0]);

        //Soils (fixed definitions)
        out.println("");
        out.println("################################################################################");
        out.println("# SOILS INFORMATION SECTION");
        out.println("################################################################################");
        out.println("[SOILS]");
        out.println("");
        out.println("Soil Map File\t     = input/Soil.bin");
        out.println("Soil Depth File      = input/Soil_depth.bin");
        out.println("");
        // Soil and vegetation sections always declare exactly one type, matching the single-value
        // maps that Input writes.
        out.println("Number of Soil Types = 1");
        out.println("");
        String[] soilParams = soil.getFileConf();
        for(int s = 0; s < soilParams.length; s++){
            out.println(soilParams[s]);
        }
        out.println("");

        //Vegetation (fixed definitions)
        out.println("################################################################################");
        out.println("# VEGETATION INFORMATION SECTION");
        out.println("################################################################################");
        out.println("[VEGETATION]");
        out.println("");
        out.println("Vegetation Map File        = input/Vegetation.bin");
        out.println("Number of Vegetation Types = 1");
        out.println("");
        String[] vegParams = vegetation.getFileConf();
        for(int s = 0; s < vegParams.length; s++){
            out.println(vegParams[s]);
        }
        out.println("");

        //Add second part
        include(out, confFileParts[1]);

        out.close();

        return configFile;
    }

    private void include(PrintWriter targetFile, String sourceFile) throws FileNotFoundException {
        Scanner source = new Scanner(new File(sourceFile));
        // Every line is copied, trailing blank lines of the source included.
        while (source.hasNextLine()){
            targetFile.println(source.nextLine());
        }
        source.close();
    }
}
