package bridatia.grid;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * BRIDATIA grid model input maps, each a [row][col] grid of the basin.
 */
public class Input {

    public float[][] elevation; // [m]
    public int[][] soilType;
    public float[][] soilDepth; // [m]
    public int[][] landCover;
    public int[][] mask;
    public int[][] flowDirection;

    /**
     * The arrays are stored as given, not copied, so later edits show up in the next writeToFiles
     * call. All six must have the same row and column counts.
     */
    public Input(float[][] elevation, int[][] soilType, float[][] soilDepth, int[][] landCover,
                 int[][] mask, int[][] flowDirection) {
        this.elevation = elevation;
        this.soilType = soilType;
        this.soilDepth = soilDepth;
        this.landCover = landCover;
        this.mask = mask;
        this.flowDirection = flowDirection;
    }

    /**
     * Writes the six maps under the same names as bridatia.point.Input, row by row: elevation and
     * soil depth as 4-byte little-endian floats, the four codes as one byte a cell.
     */
    public void writeToFiles(String folder) throws IOException {
        writeFloats(folder + "/" + bridatia.point.Input.DEF_ELEVATION_FILE, elevation);
        writeBytes(folder + "/" + bridatia.point.Input.DEF_SOIL_TYPE_FILE, soilType);
        writeFloats(folder + "/" + bridatia.point.Input.DEF_SOIL_DEPTH_FILE, soilDepth);
        writeBytes(folder + "/" + bridatia.point.Input.DEF_LAND_COVER_FILE, landCover);
        writeBytes(folder + "/" + bridatia.point.Input.DEF_MASK_FILE, mask);
        writeBytes(folder + "/" + bridatia.point.Input.DEF_FLOW_DIRECTION_FILE, flowDirection);
    }

    private static void writeFloats(String route, float[][] grid) throws IOException {
        // Sized from the first row, so every row must be as long as it, and an empty grid fails on
        // grid[0]. A 2 x 3 grid takes 24 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(4 * grid.length * grid[0].length);
        // ByteBuffer is big-endian by default; without this every float would be written
        // byte-reversed.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (float[] row : grid) {
            for (float value : row) {
                buffer.putFloat(value);
            }
        }
        Files.write(Paths.get(route), buffer.array());
    }

    // Only the low 8 bits of each code are kept, as in bridatia.point.Input.
    private static void writeBytes(String route, int[][] grid) throws IOException {
        // Row i, column j lands at byte i * columns + j. On a 2 x 3 grid, cell (1,0) is byte 3.
        byte[] bytes = new byte[grid.length * grid[0].length];
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[0].length; j++) {
                // For example, a code of 300 is written as 44.
                bytes[i * grid[0].length + j] = (byte) grid[i][j];
            }
        }
        Files.write(Paths.get(route), bytes);
    }
}
