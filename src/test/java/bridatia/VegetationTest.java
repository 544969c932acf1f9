/*
 * Checks the vegetation configuration lines in three ways. Values are rounded to four decimals.
 * The overstory and understory flags decide which layer values are written. Arrays are not shared
 * between cloneList copies and their source.
 */
package bridatia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class VegetationTest {

	@Test
	public void fileConfRoundsToFourDecimals() {
		Vegetation vegetation = new Vegetation("Forest");
		// 0.10833 rounds to 0.1083 in the Fractional Coverage entry.
		vegetation.fracCover = 0.10833;
		// The constant setters fill all twelve monthly values, so the overstory LAI entry repeats
		// 2.3457 twelve times and the understory albedo repeats 0.2.
		vegetation.setConstOSLAI(2.34567);
		vegetation.setConstUSAlbedo(0.2);

		String[] lines = vegetation.getFileConf();

		assertEquals(28, lines.length);
		assertEquals("Fractional Coverage      1 = 0.1083", lines[4]);
		assertEquals("Height                   1 = 20.0 0.5", lines[14]);
		assertEquals("Rpc                      1 = 0.108 0.108", lines[19]);
		assertEquals("Root Zone Depths         1 = 0.1 0.25 0.4 ", lines[21]);
		assertEquals("Overstory Monthly LAI    1 = " + "2.3457 ".repeat(12), lines[24]);
		assertEquals("Understory Monthly LAI   1 = 0.5 0.5 0.7 0.8 2.5 3.5 4.5 5.0 3.5 1.2 0.5 0.5 ", lines[25]);
		assertEquals("Understory Monthly Alb   1 = " + "0.2 ".repeat(12), lines[27]);
	}

	@Test
	public void oneOrNoStoryWritesOnlyOneLayerValue() {
		Vegetation vegetation = new Vegetation("Grass");
		// With only the overstory present, a single height is written: the overstory's 20.0.
		vegetation.hasUnderstory = false;
		assertEquals("Height                   1 = 20.0", vegetation.getFileConf()[14]);

		// With only the understory present, height, maximum resistance and moisture threshold all
		// take the understory value.
		vegetation.hasOverstory = false;
		vegetation.hasUnderstory = true;
		String[] understory = vegetation.getFileConf();
		assertEquals("Height                   1 = 0.5", understory[14]);
		assertEquals("Maximum Resistance       1 = 600.0", understory[15]);
		assertEquals("Moisture Threshold       1 = 0.13", understory[17]);

		// With neither story present, the understory flag is written as FALSE and maximum
		// resistance becomes 5000.0.
		vegetation.hasUnderstory = false;
		String[] lines = vegetation.getFileConf();
		assertEquals("Understory Present       1 = FALSE", lines[3]);
		assertEquals("Maximum Resistance       1 = 5000.0", lines[15]);
	}

	@Test
	public void cloneListSharesNoArray() {
		Vegetation vegetation = new Vegetation("Forest");
		ArrayList<Vegetation> copies = Vegetation.cloneList(new ArrayList<>(List.of(vegetation)));

		// These setters and the height write change only the copy. The original keeps its defaults
		// of 0.5 LAI, 0.05 albedo and 20.0 height.
		copies.get(0).setConstUSLAI(1.0);
		copies.get(0).setConstOSAlbedo(0.3);
		copies.get(0).height[0] = 5.0;

		assertEquals(0.5, vegetation.usMonthlyLAI[0]);
		assertEquals(0.05, vegetation.osMonthlyAlb[11]);
		assertEquals(20.0, vegetation.height[0]);
		assertEquals(1.0, copies.get(0).usMonthlyLAI[11]);
	}
}
