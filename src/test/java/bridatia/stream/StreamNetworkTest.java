/*
 * Writes a two-stream network to its class, network, cell-map, routing and channel-state files and
 * checks each line, then reads the routing back. It also checks that clone copies every object and
 * relinks the references within the copy.
 */
package bridatia.stream;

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
public class StreamNetworkTest {

	@TempDir
	Path dir;

	/**
	 * Stream 1 drains into stream 2, the outlet, which has no downstream stream. One cell lies on
	 * each stream, and one surface route is added.
	 */
	private StreamNetwork network() {
		StreamNetwork network = new StreamNetwork();
		StreamClass streamClass = new StreamClass(1);
		network.addStreamClass(streamClass);
		Stream outlet = new Stream(2, streamClass, 2, 0.0001, 500.0, 4.0, null);
		Stream upper = new Stream(1, streamClass, 1, 0.02, 800.0, 1.5, outlet);
		network.addStream(upper);
		network.addStream(outlet);
		network.addStreamCell(new StreamCell(0, 0, upper, 100.0));
		network.addStreamCell(new StreamCell(1, 1, outlet, 141.4));
		network.surfaceRouting.add(new RouteDirection(3, 4, 5, 6));
		return network;
	}

	@Test
	public void writtenFilesReadBack() throws Exception {
		StreamNetwork network = network();
		network.writeToFiles(dir.toString(), "class.txt", "network.txt", "map.txt", "routing.txt");
		network.writeStateFile(dir.toString(), LocalDateTime.of(2000, 1, 2, 3, 4, 5));

		assertEquals(List.of("1 2.0 1.0 0.04 1.0E-6"), Files.readAllLines(dir.resolve("class.txt")));
		// Each stream line holds its id, its third constructor argument, its slope to 12 decimals,
		// its length, its class id and its downstream id, with 0 for the outlet.
		assertEquals(List.of("1 1 0.020000000000 800.0 1 2", "2 2 0.000100000000 500.0 1 0"),
				Files.readAllLines(dir.resolve("network.txt")));
		assertEquals(List.of("0 0 1 100.0 1.0 2.0", "1 1 2 141.4 1.0 2.0"), Files.readAllLines(dir.resolve("map.txt")));
		// Routing coordinates are written y before x for both source and destination, and
		// loadSurfaceRouting swaps them back to 3, 4, 5, 6.
		assertEquals(List.of("4 3 6 5"), Files.readAllLines(dir.resolve("routing.txt")));
		// The channel state file has no extension and lists each stream id with its initial flow.
		assertEquals(List.of("1 1.5", "2 4.0"), Files.readAllLines(dir.resolve("Channel.State.01.02.2000.03.04.05")));

		StreamNetwork loaded = new StreamNetwork();
		loaded.loadSurfaceRouting(dir.resolve("routing.txt").toString());
		RouteDirection route = loaded.surfaceRouting.get(0);
		assertArrayEquals(new int[] {3, 4, 5, 6},
				new int[] {route.sourceX, route.sourceY, route.destinationX, route.destinationY});
	}

	@Test
	public void writeToFilesWithoutARoutingNameSkipsTheRoutingFile() throws Exception {
		// Only three names are passed, so no routing file is written.
		network().writeToFiles(dir.toString(), "class.txt", "network.txt", "map.txt");

		assertTrue(Files.exists(dir.resolve("map.txt")));
		assertFalse(Files.exists(dir.resolve("routing.txt")));
	}

	@Test
	public void cloneIsIndependentAndRelinked() {
		StreamNetwork network = network();
		StreamNetwork copy = network.clone();

		copy.streams.get(0).initFlow = 9.0;
		copy.streamClasses.get(0).width = 7.0;
		copy.surfaceRouting.get(0).destinationX = 0;

		// References in the copy must point at the copy's own streams and classes, while edits to
		// the copy leave the original's 1.5, 2.0 and 5 unchanged.
		assertSame(copy.streams.get(1), copy.streams.get(0).downstream);
		assertSame(copy.streams.get(1), copy.streamCells.get(1).stream);
		assertSame(copy.streamClasses.get(0), copy.streams.get(1).streamClass);
		assertEquals(1.5, network.streams.get(0).initFlow);
		assertEquals(2.0, network.streamClasses.get(0).width);
		assertEquals(5, network.surfaceRouting.get(0).destinationX);
		assertArrayEquals(new int[] {1, 2}, copy.getStreamIDs());
	}
}
