/*
 * Checks the soil-moisture helpers of the grid state on one fixture. The helpers are the masked
 * layer average, clamping each cell to the porosity of its soil type, and three smoothing schemes.
 * Results are compared cell by cell within 1e-5. The no-data cell and the neighbourless cell (0,3)
 * keep their values.
 */
package bridatia.grid;

import static org.junit.jupiter.api.Assertions.*;

import bridatia.Soil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A 2 x 4 grid of one layer and two soil types; cell (1,1) holds no data and cell (0,3) has no
 * neighbour of its own soil type. Expected values were worked out by hand from the normal density.
 */
public class SoilMoistureTest {

    private static final float NO_DATA = State.BRIDATIA_NO_DATA;
    private static final int[][] SOIL_TYPE = {{1, 1, 2, 1}, {1, 1, 2, 2}};

    private State state() {
        State state = new State(LocalDateTime.of(2021, 5, 6, 7, 0));
        state.soilMoisture = new float[][][]{{{0.10f}, {0.20f}, {0.40f}, {0.15f}},
                {{0.30f}, {NO_DATA}, {0.44f}, {0.36f}}};
        state.soilMoistDeep = new float[][]{{0.3f, 0.3f, 0.3f, 0.3f}, {0.3f, NO_DATA, 0.3f, 0.3f}};
        return state;
    }

    private static void assertLayer(float[][] expected, State state) {
        for (int i = 0; i < expected.length; i++) {
            for (int j = 0; j < expected[0].length; j++) {
                assertEquals(expected[i][j], state.soilMoisture[i][j][0], 1e-5, "cell " + i + "," + j);
            }
        }
    }

    @Test
    public void averageAndValidation() {
        State state = state();
        boolean[][] mask = {{true, true, true, true}, {true, false, true, true}};
        // The mask drops the no-data cell, so the average is (0.10 + 0.20 + 0.40 + 0.15 + 0.30 +
        // 0.44 + 0.36) / 7 = 1.95 / 7 = 0.278571.
        assertEquals(0.278571, state.getAvgSoilMoisture(0, mask), 1e-6);

        Soil soil1 = new Soil("one");
        soil1.setPorosity(new double[]{0.25, 0.45, 0.28});
        Soil soil2 = new Soil("two");
        soil2.setPorosity(new double[]{0.42, 0.45, 0.45});
        // The negative value is raised to 0. Cell (1,0), of type 1, drops from 0.30 to 0.25, soil
        // one's first porosity. Cell (1,2), of type 2, drops from 0.44 to 0.42.
        state.soilMoisture[0][1][0] = -0.05f;

        state.validateSoilMoisture(SOIL_TYPE, new ArrayList<>(List.of(soil1, soil2)));

        assertLayer(new float[][]{{0.10f, 0f, 0.40f, 0.15f}, {0.25f, NO_DATA, 0.42f, 0.36f}}, state);
        // Deep moisture is capped by each soil's third porosity. Type 1 allows 0.28, so 0.3 falls
        // to 0.28, while type 2 allows 0.45 and keeps 0.3.
        assertEquals(0.28f, state.soilMoistDeep[0][0]);
        assertEquals(0.3f, state.soilMoistDeep[1][2]);
        assertEquals(NO_DATA, state.soilMoistDeep[1][1]);
    }

    @Test
    public void gaussianSmoothing() {
        State state = state();
        // Cell (0,3) stays at 0.15 because it has no neighbour of its own soil type. Deep moisture
        // is not smoothed.
        state.smoothSoilMGauss(1.0, SOIL_TYPE);
        assertLayer(new float[][]{{0.182221f, 0.187913f, 0.404835f, 0.15f},
                {0.219928f, NO_DATA, 0.407112f, 0.392029f}}, state);
        assertEquals(0.3f, state.soilMoistDeep[0][0], 1e-6);
    }

    @Test
    public void smoothingScaledByTheSmallestNeighbourDifference() {
        State state = state();
        // The three type-1 cells get the same values as with the plain Gaussian, but the type-2
        // cells differ. Cell (0,3) and deep moisture are again unchanged.
        state.smoothSoilMoisture2(10.0, SOIL_TYPE);
        assertLayer(new float[][]{{0.182221f, 0.187913f, 0.401607f, 0.15f},
                {0.219928f, NO_DATA, 0.435153f, 0.363435f}}, state);
        assertEquals(0.3f, state.soilMoistDeep[0][3]);
    }

    @Test
    public void adaptiveGaussianSmoothing() {
        State state = state();
        // Cell (0,1) ends as with the plain Gaussian and cell (0,2) as with the
        // neighbour-difference scheme. The no-data cell stays no-data in the deep layer too.
        state.smoothSoilMAdapGauss(1, 2, 1, 10.0, 1.0, SOIL_TYPE);
        assertLayer(new float[][]{{0.19234f, 0.187913f, 0.401607f, 0.15f},
                {0.20816f, NO_DATA, 0.420035f, 0.377106f}}, state);
        assertEquals(NO_DATA, state.soilMoistDeep[1][1]);
    }
}
