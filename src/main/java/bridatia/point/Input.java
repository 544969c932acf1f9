package bridatia.point;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * BRIDATIA Point model instance data input.
 *
 */
public class Input {

    /**
     * Default elevation.
     */
    public static final float DEF_ELEVATION = 0f; // [m]

    /**
     * Default soil type.
     */
    public static final int DEF_SOIL_TYPE = 1;

    /**
     * Default soil depth.
     */
    public static final float DEF_SOIL_DEPTH = 2f; // [m]

    /**
     * Default land cover.
     */
    public static final int DEF_LAND_COVER = 1;

    /**
     * Default mask.
     */
    public static final int DEF_MASK = 1;

    /**
     * Default flow direction.
     */
    public static final int DEF_FLOW_DIRECTION = 1;

    /**
     * Default elevation file name.
     */
    public static final String DEF_ELEVATION_FILE = "DEM.bin";

    /**
     * Default soil type file name.
     */
    public static final String DEF_SOIL_TYPE_FILE = "Soil.bin";

    /**
     * Default soil depth file name.
     */
    public static final String DEF_SOIL_DEPTH_FILE = "Soil_depth.bin";

    /**
     * Default land cover file name.
     */
    public static final String DEF_LAND_COVER_FILE = "Vegetation.bin";

    /**
     * Default mask file name.
     */
    public static final String DEF_MASK_FILE = "Mask.bin";

    /**
     * Default flow direction file name.
     */
    public static final String DEF_FLOW_DIRECTION_FILE = "Flow_dir.bin";

    /**
     * Elevation.
     */
    private float elevation; // [m]
    /**
     * Soil type.
     */
    private int soilType;
    /**
     * Soil depth.
     */
    private float soilDepth; // [m]
    /**
     * Land Cover.
     */
    private int landCover;
    /**
     * Flow mask.
     */
    private int mask;
    /**
     * Flow direction.
     */
    private int flowDirection;

    //Files
    /**
     * Elevation file name.
     */
    private String elevationFile;
    /**
     * Soil type file name.
     */
    private String soilTypeFile;
    /**
     * Soil depth file name.
     */
    private String soilDepthFile;
    /**
     * Land cover file name.
     */
    private String landCoverFile;
    /**
     * Mask file name.
     */
    private String maskFile;
    /**
     * Flow direction file name.
     */
    private String flowDirectionFile;

    /**
     * Constructs an Input object with the default file params.
     */
    public Input() {
        // Defaults describe a single cell at elevation 0 m with 2 m of soil, and codes of 1 for
        // soil type, land cover, mask and flow direction.
        this.elevation = DEF_ELEVATION; // [m]
        this.soilType = DEF_SOIL_TYPE;
        this.soilDepth = DEF_SOIL_DEPTH; // [m]
        this.landCover = DEF_LAND_COVER;
        this.mask = DEF_MASK;
        this.flowDirection = DEF_FLOW_DIRECTION;
        // Files
        this.elevationFile = DEF_ELEVATION_FILE;
        // These names must stay equal to the map paths that RunContinuous writes into the
        // configuration ("input/Soil.bin", "input/Soil_depth.bin", "input/Vegetation.bin").
        // Otherwise the model reads files other than the ones written here.
        this.soilTypeFile = DEF_SOIL_TYPE_FILE;
        this.soilDepthFile = DEF_SOIL_DEPTH_FILE;
        this.landCoverFile = DEF_LAND_COVER_FILE;
        this.maskFile = DEF_MASK_FILE;
        this.flowDirectionFile = DEF_FLOW_DIRECTION_FILE;
    }

    /**
     * Constructs an Input object from the specified params.
     * @param elevation elevation [m]
     * @param soilType soil type to be used.
     * @param soilDepth soil depth [m].
     * @param landCover land cover to be used.
     */
    public Input(float elevation, int soilType, float soilDepth, int landCover) {
        // Mask and flow direction cannot be set through this constructor; they always start at 1
        // and can only be changed later with their setters.
        this.elevation = elevation; // [m]
        this.soilType = soilType;
        this.soilDepth = soilDepth; // [m]
        this.landCover = landCover;
        this.mask = DEF_MASK;
        this.flowDirection = DEF_FLOW_DIRECTION;
        // Files
        this.elevationFile = DEF_ELEVATION_FILE;
        this.soilTypeFile = DEF_SOIL_TYPE_FILE;
        this.soilDepthFile = DEF_SOIL_DEPTH_FILE;
        this.landCoverFile = DEF_LAND_COVER_FILE;
        this.maskFile = DEF_MASK_FILE;
        this.flowDirectionFile = DEF_FLOW_DIRECTION_FILE;
    }

    /**
     * Gets the elevation.
     * @return elevation [m]
     */
    public float getElevation() {
        return this.elevation;
    }

    /**
     * Sets the elevation.
     * @param elevation elevation [m]
     */
    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    /**
     * Gets the land cover code.
     * @return land cover code.
     */
    public int getLandCover() {
        return landCover;
    }

    /**
     * Sets the land cover code.
     * @param landCover land cover code.
     */
    public void setLandCover(int landCover) {
        this.landCover = landCover;
    }

    /**
     * Gets the soil type code.
     * @return soil type code.
     */
    public int getSoilType() {
        return this.soilType;
    }

    /**
     * Sets the soil type code.
     * @param soilType soil type code.
     */
    public void setSoilType(int soilType) {
        this.soilType = soilType;
    }

    /**
     * Gets the soil depth.
     * @return soil depth [m].
     */
    public float getSoilDepth() {
        return this.soilDepth;
    }

    /**
     * Sets the soil depth.
     * @param soilDepth soil depth [m].
     */
    public void setSoilDepth(float soilDepth) {
        this.soilDepth = soilDepth;
    }

    /**
     * Gets the flow mask.
     * @return flow mask.
     */
    public int getMask() {
        return mask;
    }

    /**
     * Sets the flow mask.
     * @param mask flow mask.
     */
    public void setMask(int mask) {
        this.mask = mask;
    }

    /**
     * Gets the flow direction.
     * @return flow direction.
     */
    public int getFlowDirection() {
        return flowDirection;
    }

    /**
     * Sets the flow direction
     * @param flowDirection flow direction.
     */
    public void setFlowDirection(int flowDirection) {
        this.flowDirection = flowDirection;
    }

    /**
     * Gets the elevation file name.
     * @return elevation file name.
     */
    public String getElevationFile() {
        return elevationFile;
    }

    /**
     * Sets the elevation file name.
     * @param elevationFile elevation file name.
     */
    public void setElevationFile(String elevationFile) {
        this.elevationFile = elevationFile;
    }

    /**
     * Gets the land cover file name.
     * @return land cover file name.
     */
    public String getLandCoverFile() {
        return landCoverFile;
    }

    /**
     * Sets the land cover file name.
     * @param landCoverFile land cover file name.
     */
    public void setLandCoverFile(String landCoverFile) {
        this.landCoverFile = landCoverFile;
    }

    /**
     * Gets the soil type file name.
     * @return soil type file name.
     */
    public String getSoilTypeFile() {
        return soilTypeFile;
    }

    /**
     * Sets the soil type  file name.
     * @param soilTypeFile soil type file name.
     */
    public void setSoilTypeFile(String soilTypeFile) {
        this.soilTypeFile = soilTypeFile;
    }

    /**
     * Gets the soil depth file name.
     * @return soil depth file name.
     */
    public String getSoilDepthFile() {
        return soilDepthFile;
    }

    /**
     * Sets the soil depth file name.
     * @param soilDepthFile soil depth file name.
     */
    public void setSoilDepthFile(String soilDepthFile) {
        this.soilDepthFile = soilDepthFile;
    }

    /**
     * Gets the flow mask file name.
     * @return flow mask file name.
     */
    public String getMaskFile() {
        return maskFile;
    }

    /**
     * Sets the flow mask file name.
     * @param maskFile mask file name.
     */
    public void setMaskFile(String maskFile) {
        this.maskFile = maskFile;
    }

    /**
     * Gets the flow direction file name.
     * @return flow direction file name.
     */
    public String getFlowDirectionFile() {
        return flowDirectionFile;
    }

    /**
     * Sets the flow direction file name.
     * @param flowDirectionFile flow direction file name.
     */
    public void setFlowDirectionFile(String flowDirectionFile) {
        this.flowDirectionFile = flowDirectionFile;
    }

    /**
     * Writes all the input files to the specified folder.
     * @param folder path to the files folder.
     * @throws IOException
     */
    public void writeToFiles(String folder) throws IOException {

        // Elevation
        String route = folder + "/" + this.elevationFile;
        // Each file holds exactly one cell value. Any existing file of the same name is
        // overwritten.
        DataOutputStream os = new DataOutputStream(new FileOutputStream(route));
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // Float maps are written as 4 little-endian IEEE bytes, not the big-endian order
        // DataOutputStream.writeFloat would use. For example, 2.0f is written as 00 00 00 40.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(this.elevation);
        byte[] bytes = buffer.array();
        os.write(bytes);
        os.close();

        // Soil type
        route = folder + "/" + this.soilTypeFile;
        os = new DataOutputStream(new FileOutputStream(route));
        // writeByte keeps only the low 8 bits, so codes above 255 wrap (256 becomes 0, 300 becomes
        // 44) and negative codes come out as their two's-complement byte.
        os.writeByte(this.soilType);
        os.close();

        // Soil depth
        route = folder + "/" + this.soilDepthFile;
        os = new DataOutputStream(new FileOutputStream(route));
        // A fresh buffer is needed because the previous one is already full after putFloat.
        buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(this.soilDepth);
        bytes = buffer.array();
        os.write(bytes);
        os.close();

        // Land cover
        route = folder + "/" + this.landCoverFile;
        os = new DataOutputStream(new FileOutputStream(route));
        os.writeByte(this.landCover);
        os.close();

        // Mask
        route = folder + "/" + this.maskFile;
        os = new DataOutputStream(new FileOutputStream(route));
        os.writeByte(this.mask);
        os.close();

        // Flow direction
        route = folder + "/" + this.flowDirectionFile;
        os = new DataOutputStream(new FileOutputStream(route));
        os.writeByte(this.flowDirection);
        os.close();
    }

}
