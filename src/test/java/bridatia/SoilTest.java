/*
 * Checks how a soil class renders its configuration lines and that cloneList yields copies
 * independent of the source and of the defaults.
 */
package bridatia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class SoilTest {

	@Test
	public void fileConfTakesTheLayerCountFromTheShortestArray() {
		// The fourth array holds two values against three in the others. So two layers are
		// written, porosity prints only two of its three values, and the output still has nineteen
		// lines in fixed positions.
		Soil soil = new Soil(2, "Loam", 0.01, 1.0, 3.0, 0.00003, 0.07, 0.1,
				new double[] {0.4, 0.41, 0.42}, new double[] {0.25, 0.25}, new double[] {0.2, 0.2, 0.2},
				new double[] {0.35, 0.35, 0.35}, new double[] {0.25, 0.25, 0.25}, new double[] {1500.0, 1500.0, 1500.0},
				new double[] {0.01, 0.01, 0.01}, new double[] {7.0, 7.0, 7.0}, new double[] {1400000.0, 1400000.0, 1400000.0}, 0.01);

		String[] lines = soil.getFileConf();

		assertEquals(19, lines.length);
		assertEquals("Soil Description       2 = Loam", lines[1]);
		assertEquals("Number of Soil Layers  2 = 2", lines[8]);
		assertEquals("Porosity               2 = 0.4 0.41 ", lines[9]);
		assertEquals("Mannings n             2 = 0.01", lines[18]);
	}

	@Test
	public void cloneListCopiesEveryLayerArray() {
		// The default porosity is 0.45 per layer. The asserts show that the copy owns its array
		// and description, and that DEF_POROSITY is left untouched.
		Soil soil = new Soil("Sand");
		ArrayList<Soil> copies = Soil.cloneList(new ArrayList<>(List.of(soil)));

		copies.get(0).getPorosity()[0] = 0.1;
		copies.get(0).setDescription("Clay");

		assertEquals(0.45, soil.getPorosity()[0]);
		assertEquals(0.45, Soil.DEF_POROSITY[0]);
		assertEquals("Soil Description       1 = Sand", soil.getFileConf()[1]);
		assertEquals("Porosity               1 = 0.1 0.45 0.45 ", copies.get(0).getFileConf()[9]);
	}
}
