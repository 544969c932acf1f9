/*
 * Builds a Forcing with a value in each field, renders it as a tab-separated file line and parses
 * that line back, checking the exact text and every field of the parsed copy.
 */
package bridatia.point;

import static org.junit.jupiter.api.Assertions.*;

import bridatia.CommaDecimalLocale;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(CommaDecimalLocale.class)
public class ForcingTest {

    @Test
    public void fileLineParsesBack() {
        Forcing forcing = new Forcing(LocalDateTime.of(2020, 3, 2, 8, 0));
        forcing.setAirTemperature(12.5f);
        forcing.setWindSpeed(3f);
        forcing.setRelativeHumidity(80f);
        forcing.setSwRadiation(400f);
        forcing.setLwRadiation(300f);
        forcing.setPrecipitation(0.00002f);

        String line = forcing.toFileLine();
        Forcing parsed = new Forcing(line);

        // The date 2020-03-02 08:00 is written as month-day-year and then hour.minute.second.
        // Decimals use points even under this extension, and 0.00002 appears in plain notation
        // rather than as 2.0E-5.
        assertEquals("03-02-2020-08.00.00\t12.5\t3.0\t80.0\t400.0\t300.0\t0.00002", line);
        assertEquals(forcing.getDateTime(), parsed.getDateTime());
        assertEquals(12.5f, parsed.getAirTemperature());
        assertEquals(3f, parsed.getWindSpeed());
        assertEquals(80f, parsed.getRelativeHumidity());
        assertEquals(400f, parsed.getSwRadiation());
        assertEquals(300f, parsed.getLwRadiation());
        assertEquals(0.00002f, parsed.getPrecipitation());
    }
}
