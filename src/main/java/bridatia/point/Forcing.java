package bridatia.point;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * BRIDATIA Point model instance forcing (met file).
 *
 */
public class Forcing {

    /**
     * Default air temperature.
     */
    public static final float DEF_AIR_TEMPERATURE = 15; // [°C]

    /**
     * Default wind speed.
     */
    public static final float DEF_WIND_SPEED = 0; // [m/s]

    /**
     * Default relative humidity.
     */
    public static final float DEF_RELATIVE_HUMIDITY = 0; // [%]

    /**
     * Default short wave radiation.
     */
    public static final float DEF_SW_RADIATION = 0; // [W/m²]

    /**
     * Default long wave radiation.
     */
    public static final float DEF_LW_RADIATION = 0; // [W/m²]

    /**
     * Default precipitation.
     */
    public static final float DEF_PRECIPITATION = 0; // [m/s]

    /**
     * Date time format string: MM-dd-yyyy-HH.mm.ss
     */
    public static final String DATETIME_FORMAT = "MM-dd-yyyy-HH.mm.ss";

    /**
     * Date Time
     */
    private LocalDateTime dateTime;
    /**
     * Air Temperature.
     */
    private float airTemperature; // [°C]
    /**
     * Wind Speed.
     */
    private float windSpeed; // [m/s]
    /**
     * Relative Humidity.
     */
    private float relativeHumidity; // [%]
    /**
     * Short Wave Radiation.
     */
    private float swRadiation; // [W/m²]
    /**
     * Long Wave Radiation.
     */
    private float lwRadiation; // [W/m²]
    /**
     * Precipitation.
     */
    private float precipitation; // [m/s]

    /**
     * Constructs a Forcing object with the default file params.
     *
     * @param dateTime forcing date and time.
     */
    public Forcing(LocalDateTime dateTime) {
        // Only the timestamp is taken from the caller. All met values start at the class defaults,
        // which are zero except air temperature (15).
        this.dateTime = dateTime;
        this.airTemperature = DEF_AIR_TEMPERATURE; // [°C]
        this.windSpeed = DEF_WIND_SPEED; // [m/s]
        this.relativeHumidity = DEF_RELATIVE_HUMIDITY; // [%]
        this.swRadiation = DEF_SW_RADIATION; // [W/m²]
        this.lwRadiation = DEF_LW_RADIATION; // [W/m²]
        this.precipitation = DEF_PRECIPITATION; // [m/s]
    }

    /**
     * Constructs a Forcing object specifying the forcing params in a string.
     *
     * @param values a string with the forcing params, tab separated.
     */
    public Forcing(String values) {
        // Expects at least seven tab-separated fields: timestamp, temperature, wind, humidity,
        // shortwave, longwave and precipitation. Fewer fields throw
        // ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
        String[] tokens = values.split("\t");
        // The same pattern as toFileLine, so a line it produces can be parsed back. An unmatched
        // timestamp throws DateTimeParseException.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATETIME_FORMAT);
        this.dateTime = LocalDateTime.parse(tokens[0], formatter);
        this.airTemperature = Float.valueOf(tokens[1]);
        this.windSpeed = Float.valueOf(tokens[2]);
        this.relativeHumidity = Float.valueOf(tokens[3]);
        this.swRadiation = Float.valueOf(tokens[4]);
        this.lwRadiation = Float.valueOf(tokens[5]);
        this.precipitation = Float.valueOf(tokens[6]);
    }

    /**
     * Gets the date and time of the forcing.
     *
     * @return date and time.
     */
    public LocalDateTime getDateTime() {
        return dateTime;
    }

    /**
     * Sets the date and time of the forcing.
     *
     * @param dateTime date and time.
     */
    public void setDateTime(LocalDateTime dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Gets the air temperature.
     *
     * @return air temperature [°C].
     */
    public float getAirTemperature() {
        return airTemperature;
    }

    /**
     * Sets the air temperature.
     *
     * @param airTemperature air temperature [°C].
     */
    public void setAirTemperature(float airTemperature) {
        this.airTemperature = airTemperature;
    }

    /**
     * Gets the wind speed.
     *
     * @return wind speed [m/s].
     */
    public float getWindSpeed() {
        return windSpeed;
    }

    /**
     * Sets the wind speed.
     *
     * @param windSpeed wind speed [m/s]
     */
    public void setWindSpeed(float windSpeed) {
        this.windSpeed = windSpeed;
    }

    /**
     * Gets the relative humidity.
     *
     * @return relative humidity [%].
     */
    public float getRelativeHumidity() {
        return relativeHumidity;
    }

    /**
     * Sets the relative humidity.
     *
     * @param relativeHumidity relative humidity [%].
     */
    public void setRelativeHumidity(float relativeHumidity) {
        this.relativeHumidity = relativeHumidity;
    }

    /**
     * Gets the short wave radiation.
     *
     * @return short wave radiation [W/m²].
     */
    public float getSwRadiation() {
        return swRadiation;
    }

    /**
     * Sets the short wave radiation.
     *
     * @param swRadiation short wave radiation [W/m²]
     */
    public void setSwRadiation(float swRadiation) {
        this.swRadiation = swRadiation;
    }

    /**
     * Gets the long wave radiation.
     *
     * @return long wave radiation [W/m²].
     */
    public float getLwRadiation() {
        return lwRadiation;
    }

    /**
     * Sets the long wave radiation.
     *
     * @param lwRadiation long wave radiation [W/m²].
     */
    public void setLwRadiation(float lwRadiation) {
        this.lwRadiation = lwRadiation;
    }

    /**
     * Gets the precipitation.
     *
     * @return precipitation [m/s].
     */
    public float getPrecipitation() {
        return precipitation;
    }

    /**
     * Sets the precipitation.
     *
     * @param precipitation precipitation [m/s].
     */
    public void setPrecipitation(float precipitation) {
        this.precipitation = precipitation;
    }

    /**
     * Returns a string with the forcing parameter formatted to be used in the input met file.
     *
     * @return string with the forcing parameters separated by tabs.
     */
    public String toFileLine() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATETIME_FORMAT);
        // A Forcing built with a null dateTime fails here with NullPointerException.
        String line = this.dateTime.format(formatter);
        // Floats are concatenated in Java's default text form, so 15 prints as "15.0" and 0 as
        // "0.0".
        line += "\t" + this.airTemperature + "\t" + this.windSpeed + "\t" + this.relativeHumidity;
        line += "\t" + this.swRadiation + "\t" + this.lwRadiation;
        // Precipitation alone is fixed to 5 decimals. 0.000012 m/s prints as "0.00001", and any
        // rate below 0.000005 m/s prints as "0.00000", with a point in any default locale. The
        // field order here must mirror the order the String constructor reads.
        line += "\t" + String.format(Locale.ROOT, "%.5f",this.precipitation);

        return line;
    }
}
