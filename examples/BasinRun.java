/*
 * Builds a small basin in memory and runs it with the model under stubs/bridatia. The basin has
 * one soil class, one vegetation class, three streams feeding one outlet, six 2 x 3 input maps and
 * a uniform initial state. A one-station list is written into the run folder, and RunContinuous
 * takes the whole setup and computes hourly steps over one day. Afterwards the outlet hydrograph
 * and the basin-aggregated precipitation series are printed in time order.
 */
import bridatia.MetStation;
import bridatia.Soil;
import bridatia.Vegetation;
import bridatia.grid.Input;
import bridatia.grid.RunContinuous;
import bridatia.grid.State;
import bridatia.stream.Stream;
import bridatia.stream.StreamCell;
import bridatia.stream.StreamClass;
import bridatia.stream.StreamNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Sets up a 2 x 3 grid basin, runs it over one day through stubs/bridatia, and prints the
 * hydrograph and the basin's precipitation series.
 */
public class BasinRun {

    public static void main(String[] args) throws Exception {
        // The run folder is made absolute because RunContinuous receives it as a plain string.
        // Files.createDirectories does not fail when the folder already exists, so the example can
        // be rerun.
        Path run = Paths.get("target/example-run").toAbsolutePath();
        Files.createDirectories(run);
        LocalDateTime start = LocalDateTime.of(2020, 3, 2, 0, 0);
        LocalDateTime end = start.plusDays(1);

        // one soil and one vegetation class
        ArrayList<Soil> soils = new ArrayList<>(List.of(new Soil("Loam")));
        ArrayList<Vegetation> vegetations = new ArrayList<>(List.of(new Vegetation("Forest")));

        // three streams joining at the outlet
        StreamNetwork network = new StreamNetwork();
        StreamClass streamClass = new StreamClass(1);
        network.addStreamClass(streamClass);
        // The outlet is built first because both tributaries pass it as their downstream stream,
        // and null gives it none. The sixth argument is the stream's initial flow, 2.0 m³/s here.
        Stream outlet = new Stream(3, streamClass, 2, 0.005, 150, 2.0, null);
        Stream west = new Stream(1, streamClass, 1, 0.02, 100, 0.5, outlet);
        Stream east = new Stream(2, streamClass, 1, 0.02, 100, 0.8, outlet);
        network.addStream(west);
        network.addStream(east);
        network.addStream(outlet);
        // Each stream cell ties one grid cell to a stream; its last argument equals that stream's
        // length.
        network.addStreamCell(new StreamCell(0, 0, west, 100));
        network.addStreamCell(new StreamCell(2, 0, east, 100));
        network.addStreamCell(new StreamCell(1, 1, outlet, 150));

        // input maps and the initial state
        Input input = new Input(new float[][]{{120, 110, 125}, {105, 100, 108}},
                new int[][]{{1, 1, 1}, {1, 1, 1}}, new float[][]{{2, 2, 2}, {1.5f, 1.5f, 1.5f}},
                new int[][]{{1, 1, 1}, {1, 1, 1}}, new int[][]{{1, 1, 1}, {1, 1, 1}},
                new int[][]{{4, 4, 4}, {2, 0, 6}});
        // Every cell of the 2 x 3 grid starts from the same point state, dated at the run start,
        // so the grid size must match the input maps.
        State state = new State(new bridatia.point.State(start), 2, 3);

        // one met station
        Path stations = Files.write(run.resolve("stations.txt"),
                List.of(new MetStation("Valley", 4500100, 350150, 100, "met/station.txt").toFileLines(1)));

        // The second part is the station list just written. Its station file, met/station.txt, is
        // relative to the run folder; the source of that file is passed separately to the
        // constructor.
        String[] confFileParts = {"examples/conf/area.txt", stations.toString(), "examples/conf/output.txt",
                "examples/conf/end.txt"};
        // The two nulls request no pixel series and no saved states. With a one-hour step over one
        // day the run yields 24 steps, the first at start plus one hour.
        RunContinuous basin = new RunContinuous(run.toString(), start, end, Duration.ofHours(1), input, state,
                soils, vegetations, network, confFileParts, new String[]{"examples/met/station.txt"}, null, null);
        basin.compute(Paths.get("stubs/bridatia").toAbsolutePath().toString(), false);

        System.out.println("Outlet flow [m³/s]");
        // Copying into a TreeMap prints the entries sorted by time, whatever the order of the
        // returned map.
        new TreeMap<>(basin.getHydrograph())
                .forEach((time, flow) -> System.out.printf("%s  %.3f%n", time, flow));
        System.out.println("Precipitation [m]");
        // VAR_INDEX_AGG_PRECIP selects the precipitation column of the aggregated series, a depth
        // per step in metres.
        new TreeMap<>(basin.getAggTimeSeries(RunContinuous.VAR_INDEX_AGG_PRECIP))
                .forEach((time, depth) -> System.out.printf("%s  %.3f%n", time, depth));
    }
}
