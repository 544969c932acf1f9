/*
 * Holds the parameter set of one vegetation class and turns it into configuration text. An
 * instance starts either from the class defaults, with private copies of every default array, or
 * from explicit values whose arrays are stored as passed. The setters fill whole monthly arrays,
 * and getFileConf then writes 28 "key index = value" lines with each number passed through rnd.
 * clone and cloneList give copies whose arrays are independent of the source.
 */
package bridatia;

import java.util.ArrayList;

import utilities.Utilities;

public class Vegetation {

	/**
	 * Scalar defaults used by the description-only constructor; DEF_INDEX gives every
	 * default-built instance index 1 until the public field is changed.
	 */
	public final static int			DEF_INDEX				= 1;
	public final static boolean		DEF_HAS_OVERSTORY		= true;
	public final static boolean		DEF_HAS_UNDERSTORY		= true;
	public final static double		DEF_FRAC_COVER			= 0.8;
	public final static double		DEF_TRUNC_SPACE			= 0.4;
	public final static double		DEF_AERO_ATTEN			= 0.5;
	public final static double		DEF_RADIAT_ATTEN		= 0.2;
	public final static double		DEF_MAX_SNOW_INT		= 0.003;
	public final static double		DEF_MASS_RELEASE		= 0.4;
	public final static double		DEF_SNOW_INT_EFF		= 0.6;
	public final static double		DEF_IMP_FRACTION		= 0.0;
	public final static double		DEF_DETEN_FRACTION		= 0.0;
	public final static double		DEF_DETEN_DECAY			= 0.0;
	/**
	 * Two-entry per-layer defaults: getFileConf reads entry 0 as the overstory value and entry 1
	 * as the understory value. The arrays are final but their contents stay writable, so code that
	 * edits them in place changes the defaults for later instances.
	 */
	public final static double[]	DEF_HEIGHT				= new double[] { 20.0, 0.5 };
	public final static double[]	DEF_MAX_RESISTANCE		= new double[] { 5000, 600.0 };
	public final static double[]	DEF_MIN_RESISTANCE		= new double[] { 200.0, 200.0 };
	public final static double[]	DEF_MOIST_THRES			= new double[] { 0.33, 0.13 };
	public final static double[]	DEF_VAPOR_PRESS_DEF		= new double[] { 4000.0, 4000.0 };
	public final static double[]	DEF_RPC					= new double[] { .108, .108 };
	/**
	 * Three root zones by default; the three root arrays have equal length, so getRootZoneCount
	 * returns 3 for a default instance.
	 */
	public final static double[]	DEF_ROOT_ZONE_DEPTH		= new double[] { 0.1, 0.25, 0.40 };
	public final static double[]	DEF_OS_ROOT_FRAC		= new double[] { 0.20, 0.40, 0.40 };
	public final static double[]	DEF_US_ROOT_FRAC		= new double[] { 0.40, 0.60, 0.00 };
	/**
	 * Twelve entries, one per month, read by index 0 to 11; the setConst methods and getFileConf
	 * both assume at least twelve.
	 */
	public final static double[]	DEF_OS_MONTHLY_LAI		= new double[] { 0.5, 0.5, 0.7, 0.8, 2.5, 3.5, 4.5, 5.0, 3.5, 1.2, 0.5, 0.5 };
	public final static double[]	DEF_US_MONTHLY_LAI		= new double[] { 0.5, 0.5, 0.7, 0.8, 2.5, 3.5, 4.5, 5.0, 3.5, 1.2, 0.5, 0.5 };
	public final static double[]	DEF_OS_MONTHLY_ALB		= new double[] { .05, .05, .05, .05, .05, .05, .05, .05, .05, .05, .05, .05 };
	public final static double[]	DEF_US_MONTHLY_ALB		= new double[] { .05, .05, .05, .05, .05, .05, .05, .05, .05, .05, .05, .05 };

	public int						index;
	public String					description;
	public boolean					hasOverstory;
	public boolean					hasUnderstory;
	public double					impFraction;
	public double					detenFraction;
	public double					detenDecay;
	public double					fracCover;
	public double					trunkSpace;
	public double					aeroAtten;
	public double					radiatAtten;
	public double					maxSnowInt;
	public double					massRelease;
	public double					snowIntEff;
	public double[]					height;
	public double[]					maxResistance;
	public double[]					minResistance;
	public double[]					moistThres;
	public double[]					vaporPressDef;
	public double[]					rpc;
	public double[]					rootZoneDepth;
	public double[]					osRootFrac;
	public double[]					usRootFrac;
	public double[]					osMonthlyLAI;
	public double[]					usMonthlyLAI;
	public double[]					osMonthlyAlb;
	public double[]					usMonthlyAlb;

	/**
	 * Builds an instance from the defaults, with only the description supplied by the caller.
	 */
	public Vegetation(String description) {
		this.description = description;
		this.index = DEF_INDEX;
		this.hasOverstory = DEF_HAS_OVERSTORY;
		this.hasUnderstory = DEF_HAS_UNDERSTORY;
		this.fracCover = DEF_FRAC_COVER;
		this.trunkSpace = DEF_TRUNC_SPACE;
		this.aeroAtten = DEF_AERO_ATTEN;
		this.radiatAtten = DEF_RADIAT_ATTEN;
		this.maxSnowInt = DEF_MAX_SNOW_INT;
		this.massRelease = DEF_MASS_RELEASE;
		this.snowIntEff = DEF_SNOW_INT_EFF;
		this.impFraction = DEF_IMP_FRACTION;
		this.detenFraction = DEF_DETEN_FRACTION;
		this.detenDecay = DEF_DETEN_DECAY;
		// copies, so that the setters below never alter the shared defaults
		this.height = DEF_HEIGHT.clone();
		this.maxResistance = DEF_MAX_RESISTANCE.clone();
		this.minResistance = DEF_MIN_RESISTANCE.clone();
		this.moistThres = DEF_MOIST_THRES.clone();
		this.vaporPressDef = DEF_VAPOR_PRESS_DEF.clone();
		this.rpc = DEF_RPC.clone();
		this.rootZoneDepth = DEF_ROOT_ZONE_DEPTH.clone();
		this.osRootFrac = DEF_OS_ROOT_FRAC.clone();
		this.usRootFrac = DEF_US_ROOT_FRAC.clone();
		this.osMonthlyLAI = DEF_OS_MONTHLY_LAI.clone();
		this.usMonthlyLAI = DEF_US_MONTHLY_LAI.clone();
		this.osMonthlyAlb = DEF_OS_MONTHLY_ALB.clone();
		this.usMonthlyAlb = DEF_US_MONTHLY_ALB.clone();
	}

	/**
	 * Stores every array reference as given, without copying, so the caller's arrays and this
	 * instance share contents and the setConst methods write into them. clone passes fresh copies
	 * to avoid that sharing.
	 */
	public Vegetation(int index, String description, boolean hasOverstory, boolean hasUnderstory, double fracCover, double trunkSpace, double aeroAtten, double radiatAtten, double maxSnowInt, double massRelease, double snowIntEff, double impFraction, double detenFraction, double detenDecay, double[] height, double[] maxResistance, double[] minResistance, double[] moistThres, double[] vaporPressDef, double[] rpc, double[] rootZoneDepth, double[] osRootFrac, double[] usRootFrac, double[] osMonthlyLAI, double[] usMonthlyLAI, double[] osMonthlyAlb, double[] usMonthlyAlb) {
		this.index = index;
		this.description = description;
		this.hasOverstory = hasOverstory;
		this.hasUnderstory = hasUnderstory;
		this.fracCover = fracCover;
		this.trunkSpace = trunkSpace;
		this.aeroAtten = aeroAtten;
		this.radiatAtten = radiatAtten;
		this.maxSnowInt = maxSnowInt;
		this.massRelease = massRelease;
		this.snowIntEff = snowIntEff;
		this.impFraction = impFraction;
		this.detenFraction = detenFraction;
		this.detenDecay = detenDecay;
		this.height = height;
		this.maxResistance = maxResistance;
		this.minResistance = minResistance;
		this.moistThres = moistThres;
		this.vaporPressDef = vaporPressDef;
		this.rpc = rpc;
		this.rootZoneDepth = rootZoneDepth;
		this.osRootFrac = osRootFrac;
		this.usRootFrac = usRootFrac;
		this.osMonthlyLAI = osMonthlyLAI;
		this.usMonthlyLAI = usMonthlyLAI;
		this.osMonthlyAlb = osMonthlyAlb;
		this.usMonthlyAlb = usMonthlyAlb;
	}

	/**
	 * Writes lai into entries 0 to 11; an array shorter than 12 throws
	 * ArrayIndexOutOfBoundsException after filling the entries before the end, and entries past 11
	 * are left unchanged.
	 */
	public void setConstOSLAI(double lai) {
		for (int m = 0; m < 12; m++) {
			osMonthlyLAI[m] = lai;
		}
	}

	/**
	 * Same as setConstOSLAI, but writes into the understory monthly LAI array.
	 */
	public void setConstUSLAI(double lai) {
		for (int m = 0; m < 12; m++) {
			usMonthlyLAI[m] = lai;
		}
	}

	/**
	 * Same twelve-entry fill, writing into the overstory monthly albedo array.
	 */
	public void setConstOSAlbedo(double albedo) {
		for (int m = 0; m < 12; m++) {
			osMonthlyAlb[m] = albedo;
		}
	}

	/**
	 * Same twelve-entry fill, writing into the understory monthly albedo array.
	 */
	public void setConstUSAlbedo(double albedo) {
		for (int m = 0; m < 12; m++) {
			usMonthlyAlb[m] = albedo;
		}
	}

	/**
	 * Uses the shortest of the three root arrays, so mismatched lengths never index past an array.
	 * Example: depths of length 3, overstory fractions of length 3 and understory fractions of
	 * length 2 give 2, and the third depth is not written.
	 */
	public int getRootZoneCount() {
		return Math.min(rootZoneDepth.length, Math.min(osRootFrac.length, usRootFrac.length));
	}

	public String[] getFileConf() {
		String sHasOverstory = hasOverstory ? "TRUE" : "FALSE";
		String sHasUnderstory = hasUnderstory ? "TRUE" : "FALSE";
		// Counts present layers: both present gives 2, neither gives 0, and exactly one gives 1.
		int vegStories = (hasOverstory && hasUnderstory ? 2 : (!hasOverstory && !hasUnderstory ? 0 : 1));
		String sHeight;
		String sMaxResistance;
		String sMinResistance;
		String sMoistThres;
		String sVaporPressDef;
		String srpc;
		// Two layers need the per-layer arrays to hold at least two entries, or an
		// ArrayIndexOutOfBoundsException is thrown here. A single layer takes the overstory value
		// (index 0) when the overstory is present and the understory value (index 1) otherwise.
		int layer = hasOverstory ? 0 : 1;
		if (vegStories == 2) {
			sHeight = "" + rnd(height[0]) + " " + rnd(height[1]);
			sMaxResistance = "" + rnd(maxResistance[0]) + " " + rnd(maxResistance[1]);
			sMinResistance = "" + rnd(minResistance[0]) + " " + rnd(minResistance[1]);
			sMoistThres = "" + rnd(moistThres[0]) + " " + rnd(moistThres[1]);
			sVaporPressDef = "" + rnd(vaporPressDef[0]) + " " + rnd(vaporPressDef[1]);
			srpc = "" + rnd(rpc[0]) + " " + rnd(rpc[1]);
		} else if (vegStories == 1) {
			sHeight = "" + rnd(height[layer]);
			sMaxResistance = "" + rnd(maxResistance[layer]);
			sMinResistance = "" + rnd(minResistance[layer]);
			sMoistThres = "" + rnd(moistThres[layer]);
			sVaporPressDef = "" + rnd(vaporPressDef[layer]);
			srpc = "" + rnd(rpc[layer]);
		} else {
			// With no layer present, one value is still written, taken from entry 0.
			sHeight = "" + rnd(height[0]);
			sMaxResistance = "" + rnd(maxResistance[0]);
			sMinResistance = "" + rnd(minResistance[0]);
			sMoistThres = "" + rnd(moistThres[0]);
			sVaporPressDef = "" + rnd(vaporPressDef[0]);
			srpc = "" + rnd(rpc[0]);
		}
		// The count written on the "Number of Root Zones" line matches the number of values built
		// by this loop.
		int rootZones = getRootZoneCount();
		String sRootZoneDepth = "";
		String sOsRootFrac = "";
		String sUsRootFrac = "";
		// Each value gets a trailing space, so these lines end in a space. With zero root zones
		// the strings stay empty and the lines end right after "= ".
		for (int rz = 0; rz < rootZones; rz++) {
			sRootZoneDepth += rnd(rootZoneDepth[rz]) + " ";
			sOsRootFrac += rnd(osRootFrac[rz]) + " ";
			sUsRootFrac += rnd(usRootFrac[rz]) + " ";
		}
		String sOsMonthlyLAI = "";
		String sUsMonthlyLAI = "";
		String sOsMonthlyAlb = "";
		String sUsMonthlyAlb = "";
		// Any monthly array shorter than 12 throws ArrayIndexOutOfBoundsException here, before any
		// line is built.
		for (int m = 0; m < 12; m++) {
			sOsMonthlyLAI += "" + rnd(osMonthlyLAI[m]) + " ";
			sUsMonthlyLAI += "" + rnd(usMonthlyLAI[m]) + " ";
			sOsMonthlyAlb += "" + rnd(osMonthlyAlb[m]) + " ";
			sUsMonthlyAlb += "" + rnd(usMonthlyAlb[m]) + " ";
		}
		// The array always has 28 lines in a fixed order. Each key is padded to the same width,
		// followed by the index, so with index 1 the fifth line reads "Fractional Coverage      1
		// = 0.8" if rnd leaves 0.8 unchanged.
		String[] lines = new String[28];
		lines[0] = "################ VEGETATION " + index + " ##################################################";
		// The description is concatenated as is; a null description yields the text "null".
		lines[1] = "Vegetation Description   " + index + " = " + description;
		lines[2] = "Overstory Present        " + index + " = " + sHasOverstory;
		lines[3] = "Understory Present       " + index + " = " + sHasUnderstory;
		// Scalars are written directly through rnd, while the per-layer and list values use the
		// strings built above.
		lines[4] = "Fractional Coverage      " + index + " = " + rnd(fracCover);
		lines[5] = "Trunk Space              " + index + " = " + rnd(trunkSpace);
		lines[6] = "Aerodynamic Attenuation  " + index + " = " + rnd(aeroAtten);
		lines[7] = "Radiation Attenuation    " + index + " = " + rnd(radiatAtten);
		lines[8] = "Max Snow Int Capacity    " + index + " = " + rnd(maxSnowInt);
		lines[9] = "Mass Release Drip Ratio  " + index + " = " + rnd(massRelease);
		lines[10] = "Snow Interception Eff    " + index + " = " + rnd(snowIntEff);
		lines[11] = "Impervious Fraction      " + index + " = " + rnd(impFraction);
		lines[12] = "Detention Fraction       " + index + " = " + rnd(detenFraction);
		lines[13] = "Detention Decay          " + index + " = " + rnd(detenDecay);
		lines[14] = "Height                   " + index + " = " + sHeight;
		lines[15] = "Maximum Resistance       " + index + " = " + sMaxResistance;
		lines[16] = "Minimum Resistance       " + index + " = " + sMinResistance;
		lines[17] = "Moisture Threshold       " + index + " = " + sMoistThres;
		lines[18] = "Vapor Pressure Deficit   " + index + " = " + sVaporPressDef;
		lines[19] = "Rpc                      " + index + " = " + srpc;
		lines[20] = "Number of Root Zones     " + index + " = " + rootZones;
		lines[21] = "Root Zone Depths         " + index + " = " + sRootZoneDepth;
		lines[22] = "Overstory Root Fraction  " + index + " = " + sOsRootFrac;
		lines[23] = "Understory Root Fraction " + index + " = " + sUsRootFrac;
		lines[24] = "Overstory Monthly LAI    " + index + " = " + sOsMonthlyLAI;
		lines[25] = "Understory Monthly LAI   " + index + " = " + sUsMonthlyLAI;
		lines[26] = "Overstory Monthly Alb    " + index + " = " + sOsMonthlyAlb;
		lines[27] = "Understory Monthly Alb   " + index + " = " + sUsMonthlyAlb;
		return lines;
	}

	/**
	 * Every number that getFileConf writes goes through here, with 4 as the second argument to
	 * Utilities.round, so output precision is changed in this one place.
	 */
	private double rnd(double d) {
		return Utilities.round(d, 4);
	}

	/**
	 * Gives a copy whose arrays are all fresh clones, so changing an array of the copy leaves this
	 * instance untouched. The description reference is shared, which is harmless because String is
	 * immutable. Any null array field throws NullPointerException here.
	 */
	@Override
	public Vegetation clone() {
		return new Vegetation(this.index, this.description, this.hasOverstory, this.hasUnderstory, this.fracCover, this.trunkSpace, this.aeroAtten, this.radiatAtten, this.maxSnowInt, this.massRelease, this.snowIntEff, this.impFraction, this.detenFraction, this.detenDecay, this.height.clone(), this.maxResistance.clone(), this.minResistance.clone(), this.moistThres.clone(), this.vaporPressDef.clone(), this.rpc.clone(), this.rootZoneDepth.clone(), this.osRootFrac.clone(), this.usRootFrac.clone(), this.osMonthlyLAI.clone(), this.usMonthlyLAI.clone(), this.osMonthlyAlb.clone(), this.usMonthlyAlb.clone());
	}

	/**
	 * Returns a new list in the same order, presized to the source size, holding a clone of each
	 * element. A null element throws NullPointerException, and a null list fails on size().
	 */
	public static ArrayList<Vegetation> cloneList(ArrayList<Vegetation> origVegetations) {
		ArrayList<Vegetation> copies = new ArrayList<Vegetation>(origVegetations.size());
		for (Vegetation vegetation : origVegetations) {
			copies.add(vegetation.clone());
		}
		return copies;
	}

}
