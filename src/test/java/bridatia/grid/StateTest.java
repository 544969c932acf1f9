/*
 * Checks the grid State's three storage forms: per-variable files, a flat value list under two
 * cell masks, and clone(). It also checks the masks and active cells derived from them. A shared
 * fixture starts from a point state and changes a few cells and three stream flows. Each test
 * compares a rebuilt or copied state with the fixture, value for value.
 */
package bridatia.grid;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class StateTest {

    private static final LocalDateTime DATE = LocalDateTime.of(2021, 5, 6, 7, 0);
    private static final float NO_DATA = State.BRIDATIA_NO_DATA;
    private static final boolean[][] MASK = {{true, true, false}, {true, true, true}};
    private static final boolean[][] OS_MASK = {{true, false, true}, {true, true, false}};

    @TempDir
    Path dir;

    // a 2 x 3 state from a point state, with a few cells and three streams set apart
    private State state() {
        // Snow is set present so that the snowPresent grid holds 1 in every cell. Three soil
        // layers set the layer count.
        bridatia.point.State point = new bridatia.point.State(DATE);
        point.setSnowPresent(true);
        point.setSnowWaterEq(0.1f);
        point.setSoilMoisture(new float[]{0.2f, 0.25f, 0.3f});
        State state = new State(point, 2, 3);
        // A few cells are changed so that round trips can be told apart from the uniform point
        // values.
        state.snowWaterEq[0][1] = 0.2f;
        state.ustorySnowInt[1][1] = 0.004f;
        state.soilMoisture[1][0] = new float[]{0.1f, 0.15f, 0.35f};
        state.ponding[1][2] = 0.03f;
        state.streamWater.put(1, 10.0);
        state.streamWater.put(2, 20.0);
        state.streamWater.put(3, 30.0);
        return state;
    }

    @Test
    public void filesReadBack() throws Exception {
        State state = state();
        state.writeToFiles(dir.toString());

        // The state is read back from the same folder by date and grid size. The channel file
        // names the state's date and time, and lists one id and flow line per stream in id order.
        State read = new State(DATE, dir.toString(), 2, 3);

        boolean[][] all = {{true, true, true}, {true, true, true}};
        assertEquals(state.toArray(all, all), read.toArray(all, all));
        assertEquals(state.streamWater, read.streamWater);
        // Presence is stored as a float, 1 for true.
        assertEquals(1f, read.snowPresent[1][2]);
        assertEquals(0.25f, read.soilMoisture[0][2][1]);
        assertEquals(3, read.getLayers());
        assertEquals(List.of("1 10.0", "2 20.0", "3 30.0"),
                Files.readAllLines(dir.resolve("Channel.State.05.06.2021.07.00.00")));
    }

    @Test
    public void valuesRebuildTheSameState() {
        State state = state();
        // Values are taken only for the cells the masks allow. The same masks, the layer count and
        // the stream ids are needed to rebuild the state.
        ArrayList<Double> values = state.toArray(MASK, OS_MASK);

        State rebuilt = new State(DATE, values, MASK, OS_MASK, state.getLayers(), state.getStreamIDs());

        assertEquals(state.streamWater, rebuilt.streamWater);
        assertEquals(values, rebuilt.toArray(MASK, OS_MASK));
        // Cell (0,2) is outside MASK, so its ponding comes back as no-data.
        assertEquals(NO_DATA, rebuilt.ponding[0][2]);
        // Understory rain interception at (0,1) comes back as no-data: MASK allows that cell but
        // OS_MASK does not.
        assertEquals(NO_DATA, rebuilt.ustoryRainInt[0][1]);
        boolean[][] both = {{true, false, false}, {true, true, false}};
        // Both mask getters return the cell-wise AND of MASK with the overstory mask held in the
        // rebuilt state.
        assertArrayEquals(both, rebuilt.getOSMask(MASK));
        assertArrayEquals(both, rebuilt.getOverStoryMask(MASK));
        List<String> cells = new ArrayList<>();
        // Active cells are the MASK cells in row-major order, printed as x,y.
        rebuilt.getActiveCells(MASK).forEach(p -> cells.add(p.getX() + "," + p.getY()));
        assertEquals(List.of("0,0", "0,1", "1,0", "1,1", "1,2"), cells);
    }

    @Test
    public void variableNamesLineUpWithValues() {
        State state = state();
        ArrayList<Double> values = state.toArray(MASK, OS_MASK);

        // Each name is built in the same order as the values, so indexOf on a name finds its
        // value. The stream flows come last, ending with StreamWater3.
        ArrayList<String> names = state.getVarNames(MASK, OS_MASK, new double[]{0.45, 0.45, 0.45});

        assertEquals(values.size(), names.size());
        assertEquals(0.2f, values.get(names.indexOf("0,1_SnowWaterEq")).floatValue());
        assertEquals(0.004f, values.get(names.indexOf("1, 1_USsnowInt")).floatValue());
        assertEquals(0.15f, values.get(names.indexOf("1,0_l2 soilMoist")).floatValue());
        assertEquals(0.03f, values.get(names.indexOf("1,2_Ponding")).floatValue());
        assertEquals("StreamWater3", names.get(names.size() - 1));
    }

    @Test
    public void cloneSharesNoGrid() {
        State state = state();

        // The clone's changes must not reach the source, while unchanged cells, stream flows and
        // ids must match it.
        State clone = state.clone();
        clone.soilMoisture[0][0][0] = 0.4f;
        clone.ponding[1][2] = 0f;

        assertEquals(0.2f, state.soilMoisture[0][0][0]);
        assertEquals(0.03f, state.ponding[1][2]);
        assertEquals(0.2f, clone.snowWaterEq[0][1]);
        assertEquals(0.35f, clone.soilMoisture[1][0][2]);
        assertEquals(state.streamWater, clone.streamWater);
        assertArrayEquals(state.getStreamIDs(), clone.getStreamIDs());
    }

    @Test
    public void cellsShareNoArrayWithTheDefaultsOrThePointState() {
        // Two default states must not share arrays. Writing ponding 0.5 into one leaves the other
        // at 0 ponding and 0.3 moisture.
        State state = new State(DATE);
        state.ponding[0][0] = 0.5f;
        state.soilMoisture[0][0][0] = 0.1f;
        State next = new State(DATE);
        assertEquals(0f, next.ponding[0][0]);
        assertEquals(0.3f, next.soilMoisture[0][0][0]);

        bridatia.point.State point = new bridatia.point.State(DATE);
        point.setSoilMoisture(new float[]{0.2f, 0.25f, 0.3f});
        point.setSoilTemp(new float[]{5f, 6f, 7f});
        // A grid built from a point state must share no array with the point state or between
        // cells. A write to one cell changes neither another cell nor the point's arrays.
        State grid = new State(point, 2, 3);
        grid.soilMoisture[0][0][0] = 0.4f;
        grid.soilTemp[1][2][2] = -1f;
        assertEquals(0.2f, grid.soilMoisture[1][2][0]);
        assertEquals(7f, grid.soilTemp[0][0][2]);
        assertArrayEquals(new float[]{0.2f, 0.25f, 0.3f}, point.getSoilMoisture());
        assertArrayEquals(new float[]{5f, 6f, 7f}, point.getSoilTemp());
    }
}
