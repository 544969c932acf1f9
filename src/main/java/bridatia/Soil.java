/*
 * Holds the parameters of one soil type: scalar values for the whole soil and per-layer arrays,
 * rendered as indexed "Label index = value" lines. Values come either from the DEF_ constants
 * through the description-only constructor or from the full constructor, which clamps five scalars
 * at zero; the setters for those same five clamp the same way. getFileConf relies on
 * getSoilLayerCount to decide how many layer values to write, so arrays of unequal length are cut
 * to the shortest. clone and cloneList give copies whose arrays are independent of the source.
 */
package bridatia;

import java.util.ArrayList;

public class Soil {
	public static final int DEF_INDEX = 1;
	public static final double DEF_LAT_CONDUCTIVITY = 0.01;
	public static final double DEF_EXPON_DECREASE = 1.0;
	public static final double DEF_DEPTH_THRESHOLD = 3.0;
	public static final double DEF_MAX_INFILTRATION = 0.00003;
	public static final double DEF_CAPILLARY_DRIVE = 0.07;
	public static final double DEF_SURFACE_ALBEDO = 0.1;
	/**
	 * Default per-layer arrays describe three layers; the description-only constructor assigns
	 * these very array objects, so writing into an element through a getter changes the constants
	 * and every Soil built from defaults.
	 */
	public static final double[] DEF_POROSITY = {0.45, 0.45, 0.45};
	public static final double[] DEF_PORE_SIZE_DIST = {0.25, 0.25, 0.25};
	public static final double[] DEF_BUBBLING_PRESSURE = {0.2, 0.2, 0.2};
	public static final double[] DEF_FIELD_CAPACITY = {0.35, 0.35, 0.35};
	public static final double[] DEF_WILTING_POINT = {0.25, 0.25, 0.25};
	public static final double[] DEF_BULK_DENSITY = {1500.0, 1500.0, 1500.0};
	public static final double[] DEF_VERT_CONDUCTIVITY = {0.01, 0.01, 0.01};
	public static final double[] DEF_THERMAL_CONDUCT = {7.0, 7.0, 7.0};
	public static final double[] DEF_THERMAL_CAPACITY = {1400000.0, 1400000.0, 1400000.0};
	public static final double DEF_N_MANNING = 0.01;

	/**
	 * Number placed after each label and in the header line of getFileConf; nothing in this class
	 * checks it for uniqueness.
	 */
	private int index;
	private String description;
	private double latConductivity;
	private double exponDecrease;
	private double depthThreshold;
	private double maxInfiltration;
	private double capillaryDrive;
	private double surfaceAlbedo;
	private double[] porosity;
	private double[] poreSizeDist;
	private double[] bubblingPress;
	private double[] fieldCapacity;
	private double[] wiltingPoint;
	private double[] bulkDensity;
	private double[] vertConductivity;
	private double[] thermalConduct;
	private double[] thermalCapacity;
	private double nManning;

	/**
	 * Every field except the description comes from the DEF_ constants, so the soil starts with
	 * three layers and index 1.
	 */
	public Soil(String description)
	{
		this.description = description;
		this.index = Soil.DEF_INDEX;
		this.latConductivity = Soil.DEF_LAT_CONDUCTIVITY;
		this.exponDecrease = Soil.DEF_EXPON_DECREASE;
		this.depthThreshold = Soil.DEF_DEPTH_THRESHOLD;
		this.maxInfiltration = Soil.DEF_MAX_INFILTRATION;
		this.capillaryDrive = Soil.DEF_CAPILLARY_DRIVE;
		this.surfaceAlbedo = Soil.DEF_SURFACE_ALBEDO;
		this.porosity = Soil.DEF_POROSITY;
		this.poreSizeDist = Soil.DEF_PORE_SIZE_DIST;
		this.bubblingPress = Soil.DEF_BUBBLING_PRESSURE;
		this.fieldCapacity = Soil.DEF_FIELD_CAPACITY;
		this.wiltingPoint = Soil.DEF_WILTING_POINT;
		this.bulkDensity = Soil.DEF_BULK_DENSITY;
		this.vertConductivity = Soil.DEF_VERT_CONDUCTIVITY;
		this.thermalConduct = Soil.DEF_THERMAL_CONDUCT;
		this.thermalCapacity = Soil.DEF_THERMAL_CAPACITY;
		this.nManning = Soil.DEF_N_MANNING;
	}

	/**
	 * Negative lateral conductivity, depth threshold, maximum infiltration, surface albedo and
	 * nManning are stored as 0 (for example -0.2 becomes 0); exponential decrease and capillary
	 * drive are kept as given, and the arrays are stored by reference, not copied.
	 */
	public Soil(int index, String description, double latConductivity, double exponDecrease, double depthThreshold, double maxInfiltration, double capillaryDrive, double surfaceAlbedo,
			double[] porosity, double[] poreSizeDist, double[] bubblingPress, double[] fieldCapacity, double[] wiltingPoint, double[] bulkDensity, double[] vertConductivity, double[] thermalConduct,
			double[] thermalCapacity, double nManning) {
		super();
		this.index = index;
		this.description = description;
		this.latConductivity = latConductivity < 0 ? 0 : latConductivity;
		this.exponDecrease = exponDecrease;
		this.depthThreshold = depthThreshold < 0 ? 0 : depthThreshold;
		this.maxInfiltration = maxInfiltration < 0 ? 0 : maxInfiltration;
		this.capillaryDrive = capillaryDrive;
		this.surfaceAlbedo = surfaceAlbedo < 0 ? 0 : surfaceAlbedo;
		this.porosity = porosity;
		this.poreSizeDist = poreSizeDist;
		this.bubblingPress = bubblingPress;
		this.fieldCapacity = fieldCapacity;
		this.wiltingPoint = wiltingPoint;
		this.bulkDensity = bulkDensity;
		this.vertConductivity = vertConductivity;
		this.thermalConduct = thermalConduct;
		this.thermalCapacity = thermalCapacity;
		this.nManning = nManning < 0 ? 0 : nManning;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int id) {
		this.index = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getLatConductivity() {
		return latConductivity;
	}

	/**
	 * Same clamp as the constructor, so a negative input is stored as 0.
	 */
	public void setLatConductivity(double latConductivity) {
		this.latConductivity = latConductivity < 0 ? 0 : latConductivity;
	}

	public double getExponDecrease() {
		return exponDecrease;
	}

	/**
	 * Unlike the clamped setters, any value, negative included, is accepted.
	 */
	public void setExponDecrease(double exponDecrease) {
		this.exponDecrease = exponDecrease;
	}

	public double getDepthThreshold() {
		return depthThreshold;
	}

	public void setDepthThreshold(double depthThreshold) {
		this.depthThreshold = depthThreshold < 0 ? 0 : depthThreshold;
	}

	public double getMaxInfiltration() {
		return maxInfiltration;
	}

	public void setMaxInfiltration(double maxInfiltration) {
		this.maxInfiltration = maxInfiltration < 0 ? 0 : maxInfiltration;
	}

	public double getCapillaryDrive() {
		return capillaryDrive;
	}

	public void setCapillaryDrive(double capillaryDrive) {
		this.capillaryDrive = capillaryDrive;
	}

	public double getSurfaceAlbedo() {
		return surfaceAlbedo;
	}

	public void setSurfaceAlbedo(double surfaceAlbedo) {
		this.surfaceAlbedo = surfaceAlbedo < 0 ? 0 : surfaceAlbedo;
	}

	public double[] getPorosity() {
		return porosity;
	}

	/**
	 * Stores the caller's array itself, so later writes to it by the caller change this soil, and
	 * its length feeds getSoilLayerCount.
	 */
	public void setPorosity(double[] porosity) {
		this.porosity = porosity;
	}

	public double[] getPoreSizeDist() {
		return poreSizeDist;
	}

	public void setPoreSizeDist(double[] poreSizeDist) {
		this.poreSizeDist = poreSizeDist;
	}

	public double[] getBubblingPress() {
		return bubblingPress;
	}

	public void setBubblingPress(double[] bubblingPress) {
		this.bubblingPress = bubblingPress;
	}

	public double[] getFieldCapacity() {
		return fieldCapacity;
	}

	public void setFieldCapacity(double[] fieldCapacity) {
		this.fieldCapacity = fieldCapacity;
	}

	public double[] getWiltingPoint() {
		return wiltingPoint;
	}

	public void setWiltingPoint(double[] wiltingPoint) {
		this.wiltingPoint = wiltingPoint;
	}

	public double[] getBulkDensity() {
		return bulkDensity;
	}

	public void setBulkDensity(double[] bulkDensity) {
		this.bulkDensity = bulkDensity;
	}

	public double[] getVertConductivity() {
		return vertConductivity;
	}

	public void setVertConductivity(double[] vertConductivity) {
		this.vertConductivity = vertConductivity;
	}

	public double[] getThermalConduct() {
		return thermalConduct;
	}

	public void setThermalConduct(double[] thermalConduct) {
		this.thermalConduct = thermalConduct;
	}

	public double[] getThermalCapacity() {
		return thermalCapacity;
	}

	public void setThermalCapacity(double[] thermalCapacity) {
		this.thermalCapacity = thermalCapacity;
	}

	public double getnManning() {
		return nManning;
	}

	public void setnManning(double nManning) {
		this.nManning = nManning < 0 ? 0 : nManning;
	}
	
	/**
	 * Shortest length among the nine per-layer arrays, so every array can be indexed below it; for
	 * example eight arrays of length 3 and thermalCapacity of length 2 give 2. A null array throws
	 * NullPointerException.
	 */
	public int getSoilLayerCount()
	{
		return Math.min(this.porosity.length, Math.min(this.poreSizeDist.length, Math.min(this.bubblingPress.length, Math.min(this.fieldCapacity.length, Math.min(this.wiltingPoint.length, Math.min(this.bulkDensity.length, Math.min(this.vertConductivity.length, Math.min(this.thermalConduct.length, this.thermalCapacity.length))))))));
	}
	
	/**
	 * Builds 19 lines: a header, the scalar values, the layer count, one line per layer array and
	 * nManning last.
	 */
	public String[] getFileConf() {
		int layerCount = this.getSoilLayerCount();
		String sPorosity = "";
		String sPoreSizeDist = "";
		String sBubblingPress = "";
		String sFieldCapacity = "";
		String sWiltingPoint = "";
		String sBulkDensity = "";
		String sVertConductivity = "";
		String sThermalConduct = "";
		String sThermalCapacity = "";

		// Each value is followed by a space, so every layer line ends with one; with porosity
		// {0.45, 0.40} and a count of 2 the text is "0.45 0.4 ". Elements past the count are left
		// out, and a count of 0 leaves these strings empty.
		for (int l=0; l<layerCount; l++) {
			sPorosity += porosity[l] + " ";
			sPoreSizeDist += poreSizeDist[l] + " ";
			sBubblingPress += bubblingPress[l] + " ";
			sFieldCapacity += fieldCapacity[l] + " ";
			sWiltingPoint += wiltingPoint[l] + " ";
			sBulkDensity += bulkDensity[l] + " ";
			sVertConductivity += vertConductivity[l] + " ";
			sThermalConduct += thermalConduct[l] + " ";
			sThermalCapacity += thermalCapacity[l] + " ";
		}

		String[] lines = new String[19];
		lines[0] = "################ SOIL "+ index +" #########################################################";
		lines[1] = "Soil Description       " + index + " = " + this.description;
		lines[2] = "Lateral Conductivity   " + index + " = " + this.latConductivity;
		lines[3] = "Exponential Decrease   " + index + " = " + this.exponDecrease;
		lines[4] = "Depth Threshold        " + index + " = " + this.depthThreshold;
		lines[5] = "Maximum Infiltration   " + index + " = " + this.maxInfiltration;
		lines[6] = "Capillary Drive        " + index + " = " + this.capillaryDrive;
		lines[7] = "Surface Albedo         " + index + " = " + this.surfaceAlbedo;
		// Written from the computed count rather than any array's length, so it matches the number
		// of values on the layer lines that follow.
		lines[8] = "Number of Soil Layers  " + index + " = " + layerCount;
		lines[9] = "Porosity               " + index + " = " + sPorosity;
		lines[10] = "Pore Size Distribution " + index + " = " + sPoreSizeDist;
		lines[11] = "Bubbling Pressure      " + index + " = " + sBubblingPress;
		lines[12] = "Field Capacity         " + index + " = " + sFieldCapacity;
		lines[13] = "Wilting Point          " + index + " = " + sWiltingPoint;
		lines[14] = "Bulk Density           " + index + " = " + sBulkDensity;
		lines[15] = "Vertical Conductivity  " + index + " = " + sVertConductivity;
		lines[16] = "Thermal Conductivity   " + index + " = " + sThermalConduct;
		lines[17] = "Thermal Capacity       " + index + " = " + sThermalCapacity;
		lines[18] = "Mannings n             " + index + " = " + this.nManning;

		return lines;
	}
	
	/**
	 * Passes the fields back through the full constructor with copied arrays, so the copy shares
	 * no array with this soil; the clamps run again but leave the stored values unchanged.
	 * Object.clone is not called, so the class need not implement Cloneable.
	 */
	@Override
	public Soil clone()
	{
		return new Soil(this.index,
						this.description,
						this.latConductivity,
						this.exponDecrease,
						this.depthThreshold,
						this.maxInfiltration,
						this.capillaryDrive,
						this.surfaceAlbedo,
						this.porosity.clone(),
						this.poreSizeDist.clone(),
						this.bubblingPress.clone(),
						this.fieldCapacity.clone(),
						this.wiltingPoint.clone(),
						this.bulkDensity.clone(),
						this.vertConductivity.clone(),
						this.thermalConduct.clone(),
						this.thermalCapacity.clone(),
						this.nManning
				);
	}
	
	/**
	 * Returns a new list sized to the input, with each element replaced by its clone in the same
	 * order; a null list or a null element throws NullPointerException.
	 */
	public static ArrayList<Soil> cloneList(ArrayList<Soil> origSoils)
	{
		ArrayList<Soil> copies = new ArrayList<Soil>(origSoils.size());
		
		for (Soil soil : origSoils)
			copies.add(soil.clone());
		
		return copies;
	}
}
