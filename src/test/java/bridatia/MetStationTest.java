/*
 * Checks that a station writes five configuration lines, each key followed by the given index,
 * with its fields copied as they stand.
 */
package bridatia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class MetStationTest {

	@Test
	public void fileLinesCarryTheStationIndex() {
		MetStation station = new MetStation("Valley", 4500000.5, 350000.0, 1200.0, "met/valley.txt");

		assertArrayEquals(new String[] {
				"Station Name     2 = Valley",
				"North Coordinate 2 = 4500000.5",
				"East Coordinate  2 = 350000.0",
				"Elevation        2 = 1200.0",
				"Station File     2 = met/valley.txt"}, station.toFileLines(2));
	}
}
