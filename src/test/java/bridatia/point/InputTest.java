/*
 * Writes a one-cell Input to a folder and checks the exact bytes of each of its six binary files.
 */
package bridatia.point;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class InputTest {

    @TempDir
    Path dir;

    @Test
    public void writesSixOneCellFilesIntoTheFolder() throws Exception {
        Path folder = Files.createDirectory(dir.resolve("input"));
        // The floats 2.0 and 1.5 produce four-byte files and the integers 3 and 4 one-byte files,
        // as the lengths of the expected arrays show.
        Input input = new Input(2.0f, 3, 1.5f, 4);
        input.setMask(0);
        input.setFlowDirection(300);

        input.writeToFiles(folder.toString());

        assertArrayEquals(new byte[]{0, 0, 0, 0x40}, Files.readAllBytes(folder.resolve("DEM.bin")));
        assertArrayEquals(new byte[]{3}, Files.readAllBytes(folder.resolve("Soil.bin")));
        assertArrayEquals(new byte[]{0, 0, (byte) 0xc0, 0x3f}, Files.readAllBytes(folder.resolve("Soil_depth.bin")));
        assertArrayEquals(new byte[]{4}, Files.readAllBytes(folder.resolve("Vegetation.bin")));
        assertArrayEquals(new byte[]{0}, Files.readAllBytes(folder.resolve("Mask.bin")));
        // Flow direction 300 is kept in a single byte, so it reads back as 300 − 256 = 44.
        assertArrayEquals(new byte[]{44}, Files.readAllBytes(folder.resolve("Flow_dir.bin")));
        // The temp dir holds only the input folder, so nothing is written beside it.
        assertEquals(1, Files.list(dir).count());
    }
}
