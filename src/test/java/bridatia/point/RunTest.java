/*
 * Drives RunContinuous and RunTimeStep end to end against a stub model executable. Each test
 * writes configuration parts and forcing into a temp dir, runs the model and checks the outlet
 * hydrograph or the returned State and written configuration. It then reruns the same object
 * against a failing model.
 */
package bridatia.point;

import static org.junit.jupiter.api.Assertions.*;

import bridatia.FailingModel;
import bridatia.MetStation;
import bridatia.Soil;
import bridatia.Vegetation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the point model classes against stubs/bridatia, whose outlet flow is the initial channel
 * flow plus 1000 times the step's precipitation depth.
 */
public class RunTest {

    /**
     * Resolved against the working directory when the class loads, giving the stub's full path.
     */
    private static final String MODEL = Paths.get("stubs/bridatia").toAbsolutePath().toString();
    private static final LocalDateTime START = LocalDateTime.of(2020, 3, 2, 0, 0);

    @TempDir
    Path dir;

    /**
     * Writes the lines to a file of that name in the temp dir and returns its path, for use as a
     * configuration part or forcing file.
     */
    private String part(String name, String... lines) throws Exception {
        return Files.write(dir.resolve(name), List.of(lines)).toString();
    }

    /**
     * Only precipitation is set; the time is START plus the given number of hours.
     */
    private static Forcing forcing(int hour, float precipitation) {
        Forcing forcing = new Forcing(START.plusHours(hour));
        forcing.setPrecipitation(precipitation);
        return forcing;
    }

    @Test
    public void continuousRunGivesTheHydrograph() throws Exception {
        // Forcing for hours 1 and 2. At a one-hour step the rates 0.00001 and 0.00002 give depths
        // of 0.036 m and 0.072 m (rate × 3600 s), so the flows are 10 + 1000 × 0.036 = 46 and 10 +
        // 1000 × 0.072 = 82.
        String met = part("rain.txt", forcing(1, 0.00001f).toFileLine(), forcing(2, 0.00002f).toFileLine());
        String[] parts = {
                part("part1.txt", "[TIME]", "Time Step = 1", "Model Start = 03/02/2020-00:00:00",
                        "Model End = 03/02/2020-03:00:00", "[METEOROLOGY]",
                        String.join("\n", new MetStation("site", 0, 0, 0, "met/met.txt").toFileLines(1))),
                part("part2.txt", "[OUTPUT]", "Output Directory = output/", "Initial State Directory = state/")};
        RunContinuous run = new RunContinuous(dir.resolve("run").toString(), START, new Input(), new State(START),
                new Soil("Loam"), new Vegetation("Forest"), new Channel(), parts, met);

        run.compute(MODEL, false);

        // initial flow 10 m³/s, depths 0.036 m and 0.072 m, then no rain
        assertArrayEquals(new double[]{46, 82, 10}, run.getOutputHydrograph(), 1e-6);
        FailingModel.assertReported(() -> run.compute(FailingModel.PATH, false));
    }

    @Test
    public void timeStepReturnsTheStateForItsDate() throws Exception {
        State initial = new State(START);
        initial.setPonding(0.001f);
        initial.setSoilMoisture(new float[]{0.2f, 0.25f, 0.3f});
        String[] parts = {
                part("part1.txt", String.join("\n", new MetStation("site", 0, 0, 0, "met/met.txt").toFileLines(1))),
                part("part2.txt", "# no more options"), part("part3.txt", "# end")};
        // The step ends at 01:00 and lasts one hour. The written configuration therefore gets
        // Model Start 00:00 and a per-date output subfolder, as checked below.
        RunTimeStep run = new RunTimeStep(dir.resolve("run").toString(), START.plusHours(1), Duration.ofHours(1),
                new Input(), initial, forcing(1, 0.00001f), parts);

        State result = run.compute(MODEL, true, true, false);

        assertEquals(START.plusHours(1), result.getDateTime());
        // 0.037 is the initial 0.001 plus the step's 0.036 m depth.
        assertEquals(0.037f, result.getPonding(), 1e-6);
        assertArrayEquals(new float[]{0.2f, 0.25f, 0.3f}, result.getSoilMoisture());
        List<String> conf = Files.readAllLines(dir.resolve("run/Configuration_20200302-01.00.00.txt"));
        assertTrue(conf.contains("Model Start\t\t\t= 03/02/2020-00:00:00"));
        assertTrue(conf.contains("Output Directory\t= output/20200302-01.00.00/"));
        // a failed step is no state, even with the last step's output still in the folder
        FailingModel.assertReported(() -> run.compute(FailingModel.PATH, true, true, false));
    }
}
