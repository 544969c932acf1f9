/*
 * Round-trips a State through its binary files, its tab-separated report line and an aggregated
 * text file. Comparing report strings covers every reported field at once.
 */
package bridatia.point;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class StateTest {

    @TempDir
    Path dir;

    private static final LocalDateTime DATE = LocalDateTime.of(2020, 3, 2, 8, 0);

    /**
     * Builds a fresh, fully populated state on each call, so tests can compare two independently
     * built instances.
     */
    private State state() {
        State state = new State(DATE);
        state.setUstoryRainInt(0.001f);
        state.setSnowPresent(true);
        state.setDaysLastSnow(2);
        state.setSnowWaterEq(0.05f);
        state.setOstoryTempInt(-2f);
        state.setTempTopPack(-3f);
        state.setSoilMoisture(new float[]{0.2f, 0.25f, 0.3f});
        state.setSoilMoistDeep(0.35f);
        state.setSurfaceTemp(4f);
        state.setSoilTemp(new float[]{5f, 6f, 7f});
        state.setPonding(0.01f);
        return state;
    }

    @Test
    public void binaryFilesReadBack() throws Exception {
        state().writeToFiles(dir.toString());

        State read = new State(DATE, dir.toString());

        assertEquals(state().toReport(), read.toReport());
        assertEquals(-2f, read.getOstoryTempInt());
        // Binary file names carry the date as month.day.year.hour.minute.second.
        assertTrue(Files.exists(dir.resolve("Soil.State.03.02.2020.08.00.00.bin")));

        // A default State starts soil moisture layer one at 0.3, and changing one instance's array
        // must not reach a later instance.
        new State(DATE).getSoilMoisture()[0] = 0.1f;
        assertEquals(0.3f, new State(DATE).getSoilMoisture()[0]);
    }

    @Test
    public void reportLineParsesBack() {
        State state = state();

        State parsed = new State(new ArrayList<>(Arrays.asList(state.toReport().split("\t"))));

        assertEquals(state.toReport(), parsed.toReport());
        // The report has 24 tab-separated fields, and the third soil moisture layer is field 16.
        assertEquals(24, state.reportHeader().split("\t").length);
        assertEquals("soilMoisture3", state.reportHeader().split("\t")[16]);
    }

    @Test
    public void aggregatedFileIsRead() throws Exception {
        // Each value i is written as i.5, so every assertion shows which column a field came from.
        // Columns 0, 1 and 3 are replaced by a date, a boolean and an integer.
        String[] values = new String[47];
        for (int i = 0; i < values.length; i++) {
            values[i] = i + ".5";
        }
        values[0] = "03/02/2020-08:00:00";
        values[1] = "true";
        values[3] = "4";
        Path file = dir.resolve("aggregated.txt");
        // Two header lines precede the data, which is indented and separated by runs of spaces.
        Files.writeString(file, "header\nnames\n  " + String.join("   ", values) + "\n");

        State state = new State(file.toString());

        assertEquals(DATE, state.getDateTime());
        assertTrue(state.isSnowPresent());
        assertEquals(4, state.getDaysLastSnow());
        // Water in the top pack is column 4 minus column 6, and all three soil temperature layers
        // take column 41.
        assertEquals(4.5f - 6.5f, state.getWaterTopPack());
        assertEquals(26.5f, state.getOstoryRainInt());
        assertArrayEquals(new float[]{30.5f, 31.5f, 32.5f}, state.getSoilMoisture());
        assertArrayEquals(new float[]{41.5f, 41.5f, 41.5f}, state.getSoilTemp());
        assertEquals(46.5f, state.getGroundHeat());

        state.writeToFiles(dir.toString());
        assertEquals(state.toReport(), new State(DATE, dir.toString()).toReport());
    }
}
