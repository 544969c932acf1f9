package bridatia.point;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Scanner;

public class State{
	
	/* Default values for the different state types */
	public static final float DEF_OSTORY_RAIN_INT = 0.0f;
	public static final float DEF_USTORY_RAIN_INT = 0.0f;
	public static final float DEF_OSTORY_SNOW_INT = 0.0f;
	public static final float DEF_USTORY_SNOW_INT = 0.0f;
	public static final float DEF_OSTORY_TEMP_INT = 0.0f;
	public static final boolean DEF_SNOW_PRESENT = false;
	public static final int DEF_DAYS_LAST_SNOW = 10;
	public static final float DEF_SNOW_WATER_EQ = 0.0f;
	public static final float DEF_WATER_BOT_PACK = 0.0f;
	public static final float DEF_TEMP_BOT_PACK = 0.0f;
	public static final float DEF_WATER_TOP_PACK = 0.0f;
	public static final float DEF_TEMP_TOP_PACK = 0.0f;
	public static final float DEF_COLD_CONTENT = 0.0f;
	public static final float DEF_SOIL_MOISTURE[] = {0.3f, 0.3f, 0.3f};
	public static final float DEF_SOIL_MOIST_DEEP = 0.3f;
	public static final float DEF_SURFACE_TEMP = 0.0f;
	public static final float DEF_SOIL_TEMP[] = {0.0f, 0.0f, 0.0f};
	public static final float DEF_GROUND_HEAT = 0.0f;
	public static final float DEF_PONDING = 0.0f;
	
	/* Default file names for the different state types */
	public static final String DEF_INT_FILE = "Interception.State.";
	public static final String DEF_SNOW_FILE = "Snow.State.";
	public static final String DEF_SOIL_FILE = "Soil.State.";
	
	/* Time variables */
	private LocalDateTime dateTime;

	/* State variables */
	private float ostoryRainInt;
	private float ustoryRainInt;
	private float ostorySnowInt;
	private float ustorySnowInt;
	private float ostoryTempInt;
	private boolean snowPresent;
	private int daysLastSnow;
	private float snowWaterEq;
	private float waterBotPack;
	private float tempBotPack;
	private float waterTopPack;
	private float tempTopPack;
	private float coldContent;
	private float soilMoisture[];
	private float soilMoistDeep;
	private float surfaceTemp;
	private float soilTemp[];
	private float groundHeat;
	private float ponding;
	
	
	/* File names only for binary state files */
	private String intFile;
	private String snowFile;
	private String soilFile;
	
	
	/**
	 * Constructor which creates a state with all default values
	 * 
	 * @param dateTime Date and time of the state
	 */
	public State(LocalDateTime dateTime){
		/* Assigns date and time */
		this.dateTime = dateTime;
		
		/* Assigns default values for the water and energy balance components */
		ostoryRainInt = DEF_OSTORY_RAIN_INT;
		ustoryRainInt = DEF_USTORY_RAIN_INT;
		ostorySnowInt = DEF_OSTORY_SNOW_INT;
		ustorySnowInt = DEF_USTORY_SNOW_INT;
		ostoryTempInt = DEF_OSTORY_TEMP_INT;
		snowPresent = DEF_SNOW_PRESENT;
		daysLastSnow = DEF_DAYS_LAST_SNOW;
		snowWaterEq = DEF_SNOW_WATER_EQ;
		waterBotPack = DEF_WATER_BOT_PACK;
		tempBotPack = DEF_TEMP_BOT_PACK;
		waterTopPack = DEF_WATER_TOP_PACK;
		tempTopPack = DEF_TEMP_TOP_PACK;
		coldContent = DEF_COLD_CONTENT;
		// The default arrays are copied, so changing the array of one default state leaves the
		// defaults of every later state as they are.
		soilMoisture = DEF_SOIL_MOISTURE.clone();
		soilMoistDeep = DEF_SOIL_MOIST_DEEP;
		surfaceTemp = DEF_SURFACE_TEMP;
		soilTemp = DEF_SOIL_TEMP.clone();
		groundHeat = DEF_GROUND_HEAT;
		ponding = DEF_PONDING;
		
		/* Assigns file names */
		intFile = DEF_INT_FILE;
		snowFile = DEF_SNOW_FILE;
		soilFile = DEF_SOIL_FILE;
	}
	
	/**
	 * Constructor which creates a state from binary files
	 * 
	 * @param dateTime Date and time of the state
	 * @param folder   Folder containing the binary files
	 * @throws IOException When there is a problem reading one or more state files
	 */
	public State(LocalDateTime dateTime, String folder) throws IOException{
		/* Assigns file names */
		intFile = DEF_INT_FILE;
		snowFile = DEF_SNOW_FILE;
		soilFile = DEF_SOIL_FILE;
		
		/* The state is read from files */
		readFromFiles(dateTime, folder);
	}
	
	/**
	 * Constructor which creates a state from an array of string values
	 * 
	 * @param values Array of string values of the state
	 */
	public State(ArrayList<String> values){
		/* The time variable is assigned */
		dateTime = LocalDateTime.parse(values.get(0));
		
		/* The interception variables are assigned */
		ostoryRainInt = Float.valueOf(values.get(1));
		ustoryRainInt = Float.valueOf(values.get(2));
		ostorySnowInt = Float.valueOf(values.get(3));
		ustorySnowInt = Float.valueOf(values.get(4));
		ostoryTempInt = Float.valueOf(values.get(5));
		
		/* The snow variables are assigned */
		snowPresent = Boolean.valueOf(values.get(6));
		daysLastSnow = Integer.valueOf(values.get(7));
		snowWaterEq = Float.valueOf(values.get(8));
		waterBotPack = Float.valueOf(values.get(9));
		tempBotPack = Float.valueOf(values.get(10));
		waterTopPack = Float.valueOf(values.get(11));
		tempTopPack = Float.valueOf(values.get(12));
		coldContent = Float.valueOf(values.get(13));
		
		/* The soil variables are assigned */
		soilMoisture = new float[3];
		soilMoisture[0] = Float.valueOf(values.get(14));
		soilMoisture[1] = Float.valueOf(values.get(15));
		soilMoisture[2] = Float.valueOf(values.get(16));
		soilMoistDeep = Float.valueOf(values.get(17));
		surfaceTemp = Float.valueOf(values.get(18));
		soilTemp = new float[3];
		soilTemp[0] = Float.valueOf(values.get(19));
		soilTemp[1] = Float.valueOf(values.get(20));
		soilTemp[2] = Float.valueOf(values.get(21));
		groundHeat = Float.valueOf(values.get(22));
		ponding = Float.valueOf(values.get(23));
		
		/* Assigns file names */
		intFile = DEF_INT_FILE;
		snowFile = DEF_SNOW_FILE;
		soilFile = DEF_SOIL_FILE;
	}
	
	/**
	 * Constructor which creates a state from data in a file with an aggregated format.
	 * This is deprecated in favour of the individual binary state files.
	 * 
	 * @param file String representing the name of the file with the state data
	 * @throws FileNotFoundException When the file cannot be found
	 */
	@Deprecated
	public State(String file) throws FileNotFoundException{
		/* The state is read from the aggregated state file */
		readFromAggregatedFile(file);
		
		/* Assigns file names */
		intFile = DEF_INT_FILE;
		snowFile = DEF_SNOW_FILE;
		soilFile = DEF_SOIL_FILE;
	}
	
	public LocalDateTime getDateTime(){
		return dateTime;
	}
	
	public void setDateTime(LocalDateTime dateTime){
		this.dateTime = dateTime;
	}
	
	public float getOstoryRainInt(){
		return ostoryRainInt;
	}
	
	public void setOstoryRainInt(float ostoryRainInt){
		// Negative storage values are raised to 0.0; the same clamp is applied by the other water
		// and energy setters below, but not by the temperature setters.
		this.ostoryRainInt = ostoryRainInt < 0.0f ? 0.0f : ostoryRainInt;
	}
	
	public float getUstoryRainInt(){
		return ustoryRainInt;
	}
	
	public void setUstoryRainInt(float ustoryRainInt){
		this.ustoryRainInt = ustoryRainInt < 0.0f ? 0.0f : ustoryRainInt;
	}
	
	public float getOstorySnowInt(){
		return ostorySnowInt;
	}
	
	public void setOstorySnowInt(float ostorySnowInt){
		this.ostorySnowInt = ostorySnowInt < 0.0f ? 0.0f : ostorySnowInt;
	}
	
	public float getUstorySnowInt(){
		return ustorySnowInt;
	}
	
	public void setUstorySnowInt(float ustorySnowInt){
		this.ustorySnowInt = ustorySnowInt < 0.0f ? 0.0f : ustorySnowInt;
	}
	
	public float getOstoryTempInt(){
		return ostoryTempInt;
	}
	
	public void setOstoryTempInt(float ostoryTempInt){
		this.ostoryTempInt = ostoryTempInt;
	}

	public boolean isSnowPresent(){
		return snowPresent;
	}
	
	public void setSnowPresent(boolean snowPresent){
		this.snowPresent = snowPresent;
	}
	
	public int getDaysLastSnow(){
		return daysLastSnow;
	}
	
	public void setDaysLastSnow(int daysLastSnow){
		this.daysLastSnow = daysLastSnow;
	}
	
	public float getSnowWaterEq(){
		return snowWaterEq;
	}
	
	public void setSnowWaterEq(float snowWaterEq){
		this.snowWaterEq = snowWaterEq < 0.0f ? 0.0f : snowWaterEq;
	}
	
	public float getWaterBotPack(){
		return waterBotPack;
	}
	
	public void setWaterBotPack(float waterBotPack){
		this.waterBotPack = waterBotPack < 0.0f ? 0.0f : waterBotPack;
	}
	
	public float getTempBotPack(){
		return tempBotPack;
	}
	
	public void setTempBotPack(float tempBotPack){
		this.tempBotPack = tempBotPack;
	}
	
	public float getWaterTopPack(){
		return waterTopPack;
	}
	
	public void setWaterTopPack(float waterTopPack){
		this.waterTopPack = waterTopPack < 0.0f ? 0.0f : waterTopPack;
	}
	
	public float getTempTopPack(){
		return tempTopPack;
	}
	
	public void setTempTopPack(float tempTopPack){
		this.tempTopPack = tempTopPack;
	}
	
	public float getColdContent(){
		return coldContent;
	}
	
	public void setColdContent(float coldContent){
		this.coldContent = coldContent < 0.0f ? 0.0f : coldContent;
	}
	
	public float[] getSoilMoisture(){
		return soilMoisture;
	}
	
	public void setSoilMoisture(float[] soilMoisture){
		this.soilMoisture = soilMoisture;
		/* Negative moisture values are raised to 0.0 */
		for(int i = 0; i < soilMoisture.length; i++){
			soilMoisture[i] = soilMoisture[i] < 0.0f ? 0.0f : soilMoisture[i];
		}
	}
	
	public float getSoilMoistDeep(){
		return soilMoistDeep;
	}
	
	public void setSoilMoistDeep(float soilMoistDeep){
		this.soilMoistDeep = soilMoistDeep;
	}
	
	public float getSurfaceTemp(){
		return surfaceTemp;
	}
	
	public void setSurfaceTemp(float surfaceTemp){
		this.surfaceTemp = surfaceTemp;
	}
	
	public float[] getSoilTemp(){
		return soilTemp;
	}
	
	public void setSoilTemp(float[] soilTemp){
		// Unlike moisture, soil temperatures are kept as given, including negatives.
		this.soilTemp = soilTemp;
	}
	
	public float getGroundHeat(){
		return groundHeat;
	}
	
	public void setGroundHeat(float groundHeat){
		this.groundHeat = groundHeat < 0.0f ? 0.0f : groundHeat;
	}
	
	public float getPonding(){
		return ponding;
	}
	
	public void setPonding(float ponding){
		this.ponding = ponding < 0.0f ? 0.0f : ponding;
	}

	public String getIntFile(){
		return intFile;
	}
	
	public void setIntFile(String intFile){
		this.intFile = intFile;
	}
	
	public String getSnowFile(){
		return snowFile;
	}
	
	public void setSnowFile(String snowFile){
		this.snowFile = snowFile;
	}

	public String getSoilFile(){
		return soilFile;
	}
	
	public void setSoilFile(String soilFile){
		this.soilFile = soilFile;
	}
	/**
	 * Reads state data from binary state files. The stored information is not
	 * unformatted but in binary format
	 * 
	 * @param dateTime Date and time of the state
	 * @param folder   Folder containing the binary files
	 * @throws IOException When there is a problem reading one or more state files
	 */
	public void readFromFiles(LocalDateTime dateTime, String folder) throws IOException{
		/* Stores date and time */
		this.dateTime = dateTime;
		
		/* Creates formatter for time stamps */
		DateTimeFormatter dtFormat = DateTimeFormatter.ofPattern("MM.dd.yyyy.HH.mm.ss");
		
		/* Creates complete time stamp */
		String timeStamp = dateTime.format(dtFormat);
		
		/* Reads the interception state file */
		String route = folder + "/" + intFile + timeStamp + ".bin";
		byte bytes[] = Files.readAllBytes(Paths.get(route));
		// All three state files are little-endian 32-bit floats; reading and writing must use the
		// same order or every value is garbled.
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		FloatBuffer values = buffer.asFloatBuffer();
		ostoryRainInt = values.get(0);
		ustoryRainInt = values.get(1);
		ostorySnowInt = values.get(2);
		ustorySnowInt = values.get(3);
		ostoryTempInt = values.get(4);

		/* Reads the snow state file */
		route = folder + "/" + snowFile + timeStamp + ".bin";
		bytes = Files.readAllBytes(Paths.get(route));
		buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		values = buffer.asFloatBuffer();
		// The flag is stored as a float; any positive value counts as snow present, matching the 1
		// or 0 written by writeToFiles.
		snowPresent = values.get(0) > 0.0f;
		// The day count is stored as a float and truncated back to an int here.
		daysLastSnow = (int)values.get(1);
		snowWaterEq = values.get(2);
		waterBotPack = values.get(3);
		tempBotPack = values.get(4);
		waterTopPack = values.get(5);
		tempTopPack = values.get(6);
		coldContent = values.get(7);
		
		/* Reads the soil state file */
		route = folder + "/" + soilFile + timeStamp + ".bin";
		bytes = Files.readAllBytes(Paths.get(route));
		buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		values = buffer.asFloatBuffer();
		// The soil file holds 2 * layers + 4 floats: moisture per layer, deep moisture, surface
		// temperature, temperature per layer, ground heat and ponding. For 3 layers that is 10
		// floats (40 bytes), so (10 - 4) / 2 = 3. An odd remainder is dropped by integer division.
		int soilLayers = (values.limit() - 4) / 2;
		soilMoisture = new float[soilLayers];
		soilTemp = new float[soilLayers];
		for(int layer = 0; layer < soilLayers; layer++){
			soilMoisture[layer] = values.get(layer);
			// Temperatures start after the moisture layers plus the deep moisture and surface
			// temperature slots, hence the offset of soilLayers + 2.
			soilTemp[layer] = values.get(layer + soilLayers + 2);
		}
		soilMoistDeep = values.get(soilLayers);
		surfaceTemp = values.get(soilLayers + 1);
		// Ground heat and ponding are the last two floats, after both per-layer blocks and the two
		// scalars between them.
		groundHeat = values.get(soilLayers * 2 + 2);
		ponding = values.get(soilLayers * 2 + 3);
	}

	/**
	 * Writes the state content to files with a binary representation of the state
	 * 
	 * @param folder Folder containing the state files
	 * @throws IOException When there is a problem writing one or more state files
	 */
	public void writeToFiles(String folder) throws IOException{
		/* Creates formatter for time stamps */
		DateTimeFormatter dtFormat = DateTimeFormatter.ofPattern("MM.dd.yyyy.HH.mm.ss");
		
		/* Creates complete time stamp */
		String timeStamp = dateTime.format(dtFormat);
		
		/* Writes the interception state file */
		String route = folder + "/" + intFile + timeStamp + ".bin";
		DataOutputStream os = new DataOutputStream(new FileOutputStream(route));
		// Five interception floats, 4 bytes each, in the order read back by readFromFiles.
		ByteBuffer buffer = ByteBuffer.allocate(5 * 4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putFloat(ostoryRainInt);
		buffer.putFloat(ustoryRainInt);
		buffer.putFloat(ostorySnowInt);
		buffer.putFloat(ustorySnowInt);
		buffer.putFloat(ostoryTempInt);
		byte[] bytes = buffer.array();
		os.write(bytes);
		os.close();
		
		/* Writes the snow state file */
		route = folder + "/" + snowFile + timeStamp + ".bin";
		os = new DataOutputStream(new FileOutputStream(route));
		// Eight snow floats, 4 bytes each; the boolean and the int are written as floats.
		buffer = ByteBuffer.allocate(8 * 4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putFloat(snowPresent ? 1 : 0);
		buffer.putFloat(daysLastSnow);
		buffer.putFloat(snowWaterEq);
		buffer.putFloat(waterBotPack);
		buffer.putFloat(tempBotPack);
		buffer.putFloat(waterTopPack);
		buffer.putFloat(tempTopPack);
		buffer.putFloat(coldContent);
		bytes = buffer.array();
		os.write(bytes);
		os.close();
		
		/* Writes the soil state file */
		route = folder + "/" + soilFile + timeStamp + ".bin";
		os = new DataOutputStream(new FileOutputStream(route));
		// Size matches the read layout: four scalars plus one float per moisture and per
		// temperature layer, 4 bytes each. The reader derives the layer count from this size, so
		// the layout only reads back as written when both arrays have the same length.
		int bufferSize = 4 * (4 + soilMoisture.length + soilTemp.length);
		buffer = ByteBuffer.allocate(bufferSize);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		for(int i = 0; i < soilMoisture.length; i++){
			buffer.putFloat(soilMoisture[i]);
		}
		buffer.putFloat(soilMoistDeep);
		buffer.putFloat(surfaceTemp);
		for(int i = 0; i < soilTemp.length; i++){
			buffer.putFloat(soilTemp[i]);
		}
		buffer.putFloat(groundHeat);
		buffer.putFloat(ponding);
		bytes = buffer.array();
		os.write(bytes);
		os.close();
	}
	
	/**
	 * Reads state data from an aggregated state file.
	 * This method is deprecated in favour of the binary file format.
	 * 
	 * @param file String representing the file with the state data.
	 * @throws FileNotFoundException When the file cannot be found
	 */
	@Deprecated
	public void readFromAggregatedFile(String file) throws FileNotFoundException{
		Scanner sc = new Scanner(new File(file));
		
		/* Ignores the two first lines */
		sc.nextLine();
		sc.nextLine();
		
		/* The state data is read */
		String line = sc.nextLine();
		// Values are separated by runs of spaces, so splitting on a single space leaves empty
		// tokens that are filtered out before indexing.
		String[] tokens = line.split(" ");
		
		/* Splits the line filtering the "" characters */
		ArrayList<String> filter = new ArrayList<String>();
		for(int i = 0; i < tokens.length; i++){
			if(!tokens[i].equals("")){
				filter.add(tokens[i]);
			}
		}
		// The filtered values are copied back over the start of the tokens array; slots past the
		// filtered count keep their unfiltered contents.
		filter.toArray(tokens);
		sc.close();
		
		dateTime = LocalDateTime.parse(tokens[0], DateTimeFormatter.ofPattern("MM/dd/yyyy-HH:mm:ss"));
		ostoryRainInt = Float.parseFloat(tokens[26]);
		ustoryRainInt = Float.parseFloat(tokens[27]);
		ostorySnowInt = Float.parseFloat(tokens[28]);
		ustorySnowInt = Float.parseFloat(tokens[29]);
		// The aggregated format has no value for this field, so it is set to zero, as are cold
		// content and ponding below.
		ostoryTempInt = 0.0f;
		snowPresent = Boolean.parseBoolean(tokens[1]);
		daysLastSnow = Integer.parseInt(tokens[3]);
		snowWaterEq = Float.parseFloat(tokens[4]);
		waterBotPack = Float.parseFloat(tokens[6]);
		tempBotPack = Float.parseFloat(tokens[7]);
		// The top pack water is derived as the remainder of the total: for a snow water equivalent
		// of 0.5 and a bottom pack of 0.2, the top pack holds 0.3.
		waterTopPack = snowWaterEq - waterBotPack;
		tempTopPack = Float.parseFloat(tokens[41]);
		coldContent = 0.0f;
		// Three moisture layers are built, as many as the temperature layers below, so the binary
		// files written from this state read back as written. Deep moisture is not assigned here
		// and keeps its Java default of 0.0.
		soilMoisture = new float[3];
		soilMoisture[0] = Float.parseFloat(tokens[30]);
		soilMoisture[1] = Float.parseFloat(tokens[31]);
		soilMoisture[2] = Float.parseFloat(tokens[32]);
		// Surface temperature and every soil layer temperature take the same token as the top pack
		// temperature.
		surfaceTemp = Float.parseFloat(tokens[41]);
		soilTemp = new float[3];
		for(int i = 0; i < soilTemp.length; i++){
			soilTemp[i] = surfaceTemp;
		}
		groundHeat = Float.parseFloat(tokens[46]);
		ponding = 0.0f;		
	}

	/**
	 * Creates the header of a report of the state fields
	 * 
	 * @return Header for the report
	 */
	public String reportHeader(){
		String line = "";
		
		line += "dateTime" + "\t";
		line += "ostoryRainInt" + "\t" + "ustoryRainInt" + "\t" + "ostorySnowInt" + "\t" + "ustorySnowInt" + "\t";
		line += "ostoryTempInt" + "\t";
		line += "snowPresent" + "\t" + "daysLastSnow" + "\t" + "snowWaterEq" + "\t";
		line += "waterBotPack" + "\t" + "tempBotPack" + "\t";
		line += "waterTopPack" + "\t" + "tempTopPack" + "\t" + "coldContent" + "\t";
		
		// The header has one column per soil layer, so it matches toReport only for the same
		// state, or states with the same layer counts.
		for(int i = 0; i < soilMoisture.length; i++){
			line += "soilMoisture" + (i + 1) + "\t";
		}
		line += "soilMoistDeep" + "\t" + "surfaceTemp" + "\t";
		
		for(int i = 0; i < soilTemp.length; i++){
			line += "soilTemp" + (i + 1) + "\t";
		}
		line += "groundHeat" + "\t" + "ponding";
		
		return line;
	}
	
	/**
	 * Creates a line containing the information about the state to be
	 * added to a state report
	 * 
	 * @return Line of the report for the state
	 */
	public String toReport(){
		String line = "";
		
		// The date and time are written in ISO form, which the list constructor can parse back
		// with LocalDateTime.parse.
		line += dateTime + "\t";
		line += ostoryRainInt + "\t" + ustoryRainInt + "\t" + ostorySnowInt + "\t" + ustorySnowInt + "\t";
		line += ostoryTempInt + "\t";
		line += snowPresent + "\t" + daysLastSnow + "\t" + snowWaterEq + "\t";
		line += waterBotPack + "\t" + tempBotPack + "\t";
		line += waterTopPack + "\t" + tempTopPack + "\t" + coldContent + "\t";
		
		for(int i = 0; i < soilMoisture.length; i++){
			line += soilMoisture[i] + "\t";
		}
		line += soilMoistDeep + "\t" + surfaceTemp + "\t";
		
		for(int i = 0; i < soilTemp.length; i++){
			line += soilTemp[i] + "\t";
		}
		line += groundHeat + "\t" + ponding;
		
		return line;
	}
	
}
