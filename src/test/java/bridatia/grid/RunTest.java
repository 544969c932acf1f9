/*
 * Drives RunContinuous, RunContinuous_v1, RunContinuous_v2 and RunTimeStep against the stub model
 * on a 2 x 2 grid with two streams. Each test writes its configuration parts and met files into a
 * temporary folder and calls compute. It then checks the met copies in the run folder, hydrographs
 * worked from precipitation, the stored states and series, and that a failing model raises
 * IOException within the time limit.
 */
package bridatia.grid;

import static org.junit.jupiter.api.Assertions.*;

import bridatia.FailingModel;
import bridatia.MetStation;
import bridatia.Soil;
import bridatia.Vegetation;
import bridatia.point.Forcing;
import bridatia.stream.Stream;
import bridatia.stream.StreamClass;
import bridatia.stream.StreamNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utilities.geom.Point2D;

/**
 * Runs the grid model classes against stubs/bridatia, whose outlet flow is the initial channel flow
 * plus 1000 times the step's mean precipitation depth over the stations.
 */
public class RunTest {

    private static final String MODEL = Paths.get("stubs/bridatia").toAbsolutePath().toString();
    private static final LocalDateTime START = LocalDateTime.of(2020, 3, 2, 0, 0);
    private static final LocalDateTime END = START.plusHours(2);

    @TempDir
    Path dir;

    /**
     * The mask leaves out the lower-right cell, matching the no-data ponding set in state().
     */
    private final Input input = new Input(new float[][]{{100, 101}, {102, 103}}, new int[][]{{1, 1}, {1, 1}},
            new float[][]{{2, 2}, {2, 2}}, new int[][]{{1, 1}, {1, 1}}, new int[][]{{1, 1}, {1, 0}},
            new int[][]{{4, 4}, {2, 0}});
    private final ArrayList<Soil> soils = new ArrayList<>(List.of(new Soil("Loam")));
    private final ArrayList<Vegetation> vegetations = new ArrayList<>(List.of(new Vegetation("Forest")));

    // initial flows 1.5 and 4.0 m³/s
    private StreamNetwork network() {
        StreamNetwork network = new StreamNetwork();
        StreamClass streamClass = new StreamClass(1);
        network.addStreamClass(streamClass);
        // The outlet is built first so the upstream stream can name it as its downstream stream.
        // The two initial flows sum to the 5.5 m³/s base of every hydrograph value.
        Stream outlet = new Stream(2, streamClass, 2, 0.01, 500, 4.0, null);
        network.addStream(new Stream(1, streamClass, 1, 0.01, 500, 1.5, outlet));
        network.addStream(outlet);
        return network;
    }

    /**
     * Each cell starts with three soil layers and 0.001 m ponding, and each test expects those
     * values. The masked cell gets no-data ponding.
     */
    private State state(LocalDateTime dateTime) {
        bridatia.point.State point = new bridatia.point.State(dateTime);
        point.setSoilMoisture(new float[]{0.2f, 0.25f, 0.3f});
        point.setPonding(0.001f);
        State state = new State(point, 2, 2);
        state.ponding[1][1] = State.BRIDATIA_NO_DATA;
        return state;
    }

    private String part(String name, String... lines) throws Exception {
        return Files.write(dir.resolve(name), List.of(lines)).toString();
    }

    /**
     * The hour offset is rounded to whole minutes. Precipitation is written as a rate: 0.00002
     * over a 3600 s step gives 0.072 m.
     */
    private static String metLine(double hours, float precipitation) {
        Forcing forcing = new Forcing(START.plusMinutes(Math.round(hours * 60)));
        forcing.setPrecipitation(precipitation);
        return forcing.toFileLine();
    }

    /**
     * Builds the METEOROLOGY section with the station count, then five lines per station, numbered
     * from 1.
     */
    private static String stations(String... files) {
        List<String> lines = new ArrayList<>(List.of("[METEOROLOGY]", "Number of Stations = " + files.length));
        for (int s = 0; s < files.length; s++) {
            lines.addAll(List.of(new MetStation("s" + s, 0, 0, 0, files[s]).toFileLines(s + 1)));
        }
        return String.join("\n", lines);
    }

    /**
     * Spans the same two hourly steps as START to END. RunContinuous_v1 takes no end argument and
     * relies on this section for it.
     */
    private static final String TIME = "[TIME]\nTime Step = 1\nModel Start = 03/02/2020-00:00:00\nModel End = 03/02/2020-02:00:00";
    private static final String OUTPUT = "[OUTPUT]\nOutput Directory = output/\nInitial State Directory = state/";

    @Test
    public void continuousRunOverARange() throws Exception {
        // Station a has lines from hour 0 to hour 3, while station b has only hours 1 and 3. Both
        // run past END, so trimming can be checked.
        String[] mets = {
                part("a.txt", metLine(0, 0.00005f), metLine(1, 0.00001f), metLine(2, 0.00003f), metLine(3, 0.00009f)),
                part("b.txt", metLine(1, 0.00003f), metLine(3, 0.00009f))};
        String[] parts = {part("p1.txt", "[OPTIONS]"), part("p2.txt", stations("met/a.txt", "met/b.txt")),
                part("p3.txt", OUTPUT), part("p4.txt", "# end")};
        // One named point is sampled for pixel series; the run reads it back under the name
        // outlet.
        Hashtable<String, Point2D> pixels = new Hashtable<>(Map.of("outlet", new Point2D(350000, 4500000)));
        // The save dates are listed out of order; the saved states come back keyed by date.
        ArrayList<LocalDateTime> states = new ArrayList<>(List.of(END, START.plusHours(1)));
        RunContinuous run = new RunContinuous(dir.resolve("run").toString(), START, END, Duration.ofHours(1),
                input, state(START), soils, vegetations, network(), parts, mets, pixels, states);

        run.compute(MODEL, false);

        // Each copy keeps only the lines from START to END inclusive, so hour 3 is dropped from a
        // and b keeps hour 1 alone.
        assertEquals(List.of(metLine(0, 0.00005f), metLine(1, 0.00001f), metLine(2, 0.00003f)),
                Files.readAllLines(dir.resolve("run/met/a.txt")));
        assertEquals(List.of(metLine(1, 0.00003f)), Files.readAllLines(dir.resolve("run/met/b.txt")));
        // depths 0.072 m (mean of two stations) and 0.108 m over 5.5 m³/s
        assertArrayEquals(new double[]{77.5, 113.5}, run.getHydrographArray(), 1e-6);
        // At hour 1 the mean of 0.00001 and 0.00003 is 0.00002, times 3600 s gives 0.072 m, and
        // 5.5 + 72 = 77.5. At hour 2 only a has a line: 0.00003 * 3600 = 0.108 m, giving 113.5.
        assertEquals(Map.of(START.plusHours(1), 77.5, END, 113.5), run.getHydrograph());
        assertEquals(0.108, run.getAggTimeSeries(RunContinuous.VAR_INDEX_AGG_PRECIP).get(END), 1e-9);
        // The soil series reads the second layer's 0.25, unchanged by the stub.
        assertEquals(0.25, run.getPixelTimeSeries("outlet", RunContinuous.VAR_INDEX_AGG_SOIL_MOIST_2).get(END), 1e-6);
        Hashtable<LocalDateTime, State> saved = run.getOutputStates();
        // Ponding accumulates each step's depth: 0.001 + 0.072 = 0.073 after the first step, and
        // 0.073 + 0.108 = 0.181 at END.
        assertEquals(0.073f, saved.get(START.plusHours(1)).ponding[0][0], 1e-6);
        assertEquals(0.181f, saved.get(END).ponding[1][0], 1e-6);
        assertEquals(State.BRIDATIA_NO_DATA, saved.get(END).ponding[1][1]);
        // Stream flows in the saved state keep their initial values.
        assertEquals(Map.of(1, 1.5, 2, 4.0), saved.get(END).streamWater);
        // Both requested entries read 0.3 at END.
        ArrayList<Hashtable<LocalDateTime, Double>> moisture = run.getSoilMoisture(new int[][]{{0, 1, 2}, {1, 0, 3}});
        assertEquals(0.3, moisture.get(0).get(END), 1e-6);
        assertEquals(0.3, moisture.get(1).get(END), 1e-6);

        // a rerun in the same folder replaces the met files
        FailingModel.assertReported(() -> run.compute(FailingModel.PATH, false));
        // Three lines rather than six show that the copy was overwritten, not appended to.
        assertEquals(3, Files.readAllLines(dir.resolve("run/met/a.txt")).size());
    }

    @Test
    public void olderRunCopiesTheWholeMetFile() throws Exception {
        // This run copies the met file as it is, hour 3 line included.
        String met = part("met.txt", metLine(1, 0.00001f), metLine(3, 0.00009f));
        String[] parts = {part("p1.txt", TIME, stations("met/met.txt")), part("p2.txt", OUTPUT)};
        RunContinuous_v1 run = new RunContinuous_v1(dir.resolve("run").toString(), START, input, state(START),
                soils, vegetations, network(), parts, met);

        run.compute(MODEL, false);

        assertEquals(Files.readAllLines(Paths.get(met)), Files.readAllLines(dir.resolve("run/met/met.txt")));
        // Step 1 gets 0.00001 * 3600 = 0.036 m, so 5.5 + 36 = 41.5. Step 2 has no met line at hour
        // 2 and adds nothing, so it gives 5.5.
        assertArrayEquals(new double[]{41.5, 5.5}, run.getHydrographArray(), 1e-6);
        assertEquals(41.5, run.getHydrograph().get(START.plusHours(1)), 1e-6);
        assertEquals(0.036, run.getAggTimeSeries(RunContinuous_v1.VAR_INDEX_AGG_PRECIP).get(START.plusHours(1)), 1e-9);
        FailingModel.assertReported(() -> run.compute(FailingModel.PATH, false));
    }

    @Test
    public void olderRunOverARange() throws Exception {
        LocalDateTime end = START.plusHours(3);
        String met = part("met.txt", metLine(1.5, 0.00001f), metLine(3, 0.00002f), metLine(4.5, 0.00009f));
        String[] parts = {part("p1.txt", "[OPTIONS]"), part("p2.txt", stations("met/met.txt")),
                part("p3.txt", OUTPUT), part("p4.txt", "# end")};
        // A 90-minute step over three hours gives two steps, at 1.5 and 3 hours.
        RunContinuous_v2 run = new RunContinuous_v2(dir.resolve("run").toString(), START, end, Duration.ofMinutes(90),
                input, state(START), soils, vegetations, network(), parts, met, new ArrayList<>(List.of(end)));

        run.compute(MODEL, false);

        // The line at 4.5 hours falls past the end and is dropped.
        assertEquals(2, Files.readAllLines(dir.resolve("run/met/met.txt")).size());
        // depths 0.054 m and 0.108 m over 90-minute steps
        assertArrayEquals(new double[]{59.5, 113.5}, run.getHydrographArray(), 1e-6);
        assertEquals(113.5, run.getHydrograph().get(end), 1e-6);
        assertEquals(0.108, run.getAggTimeSeries(RunContinuous_v2.VAR_INDEX_AGG_PRECIP).get(end), 1e-9);
        // Ponding sums 0.001 + 0.054 + 0.108, where 0.00001 and 0.00002 are each multiplied by a
        // 5400 s step.
        assertEquals(0.163f, run.getOutputStates().get(end).ponding[0][1], 1e-6);

        // a rerun in the same folder replaces the met file
        FailingModel.assertReported(() -> run.compute(FailingModel.PATH, false));
        assertEquals(2, Files.readAllLines(dir.resolve("run/met/met.txt")).size());
    }

    @Test
    public void timeStepReturnsTheStateForItsDate() throws Exception {
        String[] parts = {part("p1.txt", "[OPTIONS]"), part("p2.txt", stations("met/met.txt")), part("p3.txt", "# end")};
        Forcing before = new Forcing(START);
        Forcing after = new Forcing(START.plusHours(1));
        after.setPrecipitation(0.00002f);
        // A single step ends at START plus one hour. The forcing passed as after supplies 0.00002,
        // which is 0.072 m over 3600 s.
        RunTimeStep run = new RunTimeStep(dir.resolve("run").toString(), START.plusHours(1), Duration.ofHours(1), 2, 2,
                input, state(START), soils, vegetations, network(), parts, before, after);

        // The returned state carries the step's end date, and its ponding is 0.001 + 0.072 =
        // 0.073.
        State result = run.compute(MODEL, true, true, false);

        assertEquals(START.plusHours(1), result.dateTime);
        assertEquals(0.073f, result.ponding[0][0], 1e-6);
        assertEquals(0.25f, result.soilMoisture[1][1][1]);
        // no channel state is written for a time step: the flow is the precipitation alone
        assertEquals(72.0, run.getDischarge(), 1e-6);
        // a failed step is no state, even with the last step's output still in the folder
        FailingModel.assertReported(() -> run.compute(FailingModel.PATH, true, true, false));
    }
}
