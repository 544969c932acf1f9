/*
 * Under a comma-decimal default locale, checks that a one-reach channel writes its class, network,
 * map and routing files and a dated state file, with points as decimal separators.
 */
package bridatia.point;

import static org.junit.jupiter.api.Assertions.*;

import bridatia.CommaDecimalLocale;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(CommaDecimalLocale.class)
public class ChannelTest {

    @TempDir
    Path dir;

    @Test
    public void writesNetworkAndStateFiles() throws Exception {
        // The six numbers reappear in the files as written, the small coefficient as 2.0E-6.
        Channel channel = new Channel(0.005, 800, 3, 1.2, 0.035, 0.000002, 4.5);

        channel.writeToFiles(dir.toString(), "class.txt", "network.txt", "map.txt", "routing.txt");
        // The state file name carries the date and time given here.
        channel.writeStateFile(dir.toString(), LocalDateTime.of(2020, 3, 2, 8, 0));

        assertEquals(List.of("1 3.0 1.2 0.035 2.0E-6"), Files.readAllLines(dir.resolve("class.txt")));
        assertEquals(List.of("1 1 0.005000000000 800.0 1 0"), Files.readAllLines(dir.resolve("network.txt")));
        assertEquals(List.of("0 0 1 800.0 1.2 3.0"), Files.readAllLines(dir.resolve("map.txt")));
        assertEquals(List.of("0 0 0 0"), Files.readAllLines(dir.resolve("routing.txt")));
        // The state file holds the same stream id and flow, 4.5, on two lines.
        assertEquals(List.of("1 4.5", "1 4.5"), Files.readAllLines(dir.resolve("Channel.State.03.02.2020.08.00.00")));
    }
}
