package bridatia.point;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * BRIDATIA Point model instance for a channel for cases where only channel infiltration is modeled.
 *
 */
public class Channel {

    /**
     * Default slope.
     */
    public static final double DEF_SLOPE = 0.01; // [m/m]

    /**
     * Default channel length.
     */
    public static final double DEF_LENGTH = 1000; // [m]

    /**
     * Channel width.
     */
    public static final double DEF_WIDTH = 2; // [m]

    /**
     * Channel depth.
     */
    public static final double DEF_DEPTH = 1; // [m]

    /**
     * Manning's roughness parameter.
     */
    public static final double DEF_N_MANNING = 0.04;

    /**
     * Maximum potential infiltration rate.
     */
    public static final double DEF_MAX_INFILTRATION = 0.000001; // [m/s]

    /**
     * Initial flow in the channel.
     */
    public static final double DEF_INIT_FLOW = 10; // [m³/s]

    /**
     * Slope.
     */
    public double slope;
    /**
     * Channel length.
     */
    public double length; // [m]
    /**
     * Width.
     */
    public double width; // [m]
    /**
     * Depth.
     */
    public double depth; //[m]
    /**
     * Manning's roughness parameter.
     */
    public double nManning;
    /**
     * Maximum potential infiltration rate.
     */
    public double maxInfiltration; // [m/s]
    /**
     * Initial flow in the channel.
     */
    public double initFlow; // [m³/s]

    /**
     * Constructs a Channel object with the default file params.
     */
    public Channel() {
        // Defaults describe a 1000 m long, 2 m wide, 1 m deep channel at 1% slope holding 10 m³/s
        // at the start.
        slope = DEF_SLOPE; // [m/m]
        length = DEF_LENGTH; // [m]
        width = DEF_WIDTH; // [m]
        depth = DEF_DEPTH; //[m]
        nManning = DEF_N_MANNING;
        maxInfiltration = DEF_MAX_INFILTRATION; // [m/s]
        initFlow = DEF_INIT_FLOW; // [m³/s]
    }

    /**
     * Constructs a Channel object from the specified param values.
     */
    public Channel(double slope, double length, double width, double depth, double nManning, double maxInfiltration,
                   double initFlow) {
        this.slope = slope; // [m/m]
        this.length = length; // [m]
        this.width = width; // [m]
        this.depth = depth; //[m]
        this.nManning = nManning;
        this.maxInfiltration = maxInfiltration; // [m/s]
        this.initFlow = initFlow; // [m³/s]
    }

    /**
     * Writes the channel input files (of, un, ma, rp).
     *
     * @param folder             parent folder for files.
     * @param classFileName      class file name.
     * @param networkFileName    network file name.
     * @param mapFileName        map file name.
     * @param routingFileName    routing parameters file name.
     * @throws IOException
     */
    public void writeToFiles(String folder, String classFileName, String networkFileName, String mapFileName, String routingFileName) throws IOException {

        // Class file
        String path = folder + "/" + classFileName;
        // Class record: class id 1, then width, depth, Manning's n and maximum infiltration, in
        // that order.
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(path)));
        String line = "1 " + width + " " + depth + " " + nManning + " " + maxInfiltration;
        out.println(line);
        out.close();

        // Network file
        path = folder + "/" + networkFileName;
        out = new PrintWriter(new BufferedWriter(new FileWriter(path)));
        // Slope is printed with 12 fixed decimals and a point in any default locale, so the
        // default 0.01 becomes "0.010000000000". Length and the other numbers use Java's default
        // double text, e.g. "1000.0".
        line = "1 1 " + String.format(Locale.ROOT, "%.12f", slope) + " " + length + " " + 1 + " 0";
        out.println(line);
        out.close();

        // Map file
        path = folder + "/" + mapFileName;
        out = new PrintWriter(new BufferedWriter(new FileWriter(path)));
        // The map record repeats length, depth and width. It must agree with the class and network
        // records because all three come from the same fields.
        line = "0 0 1 " + length + " " + depth + " " + width;
        out.println(line);
        out.close();

        // Routing file
        path = folder + "/" + routingFileName;
        out = new PrintWriter(new BufferedWriter(new FileWriter(path)));
        // The routing file holds a single record of four zeros whatever the channel parameters
        // are.
        line = "0 0 0 0";
        out.println(line);
        out.close();
    }

    /**
     * Writes the channel initial state file (se).
     *
     * @param folder            path to the file parent folder.
     * @param dateTime          initial date and time.
     * @throws IOException
     */
    public void writeStateFile(String folder, LocalDateTime dateTime) throws IOException {
        // The timestamp pattern uses dots throughout. A start of 2 Mar 2020 08:00:00 gives
        // "Channel.State.03.02.2020.08.00.00".
        DateTimeFormatter dtFormat = DateTimeFormatter.ofPattern("MM.dd.yyyy.HH.mm.ss");
        String timeStamp = dateTime.format(dtFormat);
        String path = folder + "/Channel.State." + timeStamp;
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(path)));
        // Segment id 1 followed by the initial flow, e.g. "1 10.0" with the defaults.
        String line = "1 " + initFlow;
        out.println(line);
        // The same record is written a second time, so the file always holds two identical lines.
        out.println(line);
        out.close();
    }
}
