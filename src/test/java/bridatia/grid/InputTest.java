/*
 * Writes a 2 x 3 set of input maps to a temporary folder. Each file is then read back to check its
 * size, its row-major order and its encoding: little-endian floats or single bytes.
 */
package bridatia.grid;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class InputTest {

    @TempDir
    Path dir;

    @Test
    public void writesSixMapsRowByRow() throws Exception {
        Input input = new Input(new float[][]{{100f, 101.5f, 102f}, {103f, 104f, 105f}},
                new int[][]{{1, 2, 1}, {2, 1, 2}},
                new float[][]{{2f, 2f, 2f}, {1.5f, 1.5f, 0.5f}},
                new int[][]{{3, 3, 4}, {4, 3, 3}},
                new int[][]{{1, 1, 0}, {1, 1, 1}},
                new int[][]{{2, 4, 8}, {16, 32, 64}});

        input.writeToFiles(dir.toString());

        // 24 bytes is six cells times four bytes. A cell's byte offset is (row * 3 + col) * 4, so
        // byte 4 is row 0 column 1 and byte 12 is row 1 column 0.
        ByteBuffer dem = ByteBuffer.wrap(Files.readAllBytes(dir.resolve("DEM.bin"))).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(24, dem.limit());
        assertEquals(101.5f, dem.getFloat(4));
        assertEquals(103f, dem.getFloat(12));
        ByteBuffer depth = ByteBuffer.wrap(Files.readAllBytes(dir.resolve("Soil_depth.bin"))).order(ByteOrder.LITTLE_ENDIAN);
        // Byte 20 is (1 * 3 + 2) * 4, the last cell, which holds 0.5.
        assertEquals(0.5f, depth.getFloat(20));
        // The four code maps use one byte per cell in the same row order, so a 2 x 3 grid gives
        // six bytes.
        assertArrayEquals(new byte[]{1, 2, 1, 2, 1, 2}, Files.readAllBytes(dir.resolve("Soil.bin")));
        assertArrayEquals(new byte[]{3, 3, 4, 4, 3, 3}, Files.readAllBytes(dir.resolve("Vegetation.bin")));
        assertArrayEquals(new byte[]{1, 1, 0, 1, 1, 1}, Files.readAllBytes(dir.resolve("Mask.bin")));
        assertArrayEquals(new byte[]{2, 4, 8, 16, 32, 64}, Files.readAllBytes(dir.resolve("Flow_dir.bin")));
    }
}
