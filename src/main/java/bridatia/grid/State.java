/*
 * Holds one time step of a gridded model state: interception, snow pack, soil layers and
 * per-stream water. It moves that state between three forms: little-endian binary files plus a
 * text stream file, a flat list of doubles over active cells, and [row][col] arrays. Constructors
 * fill the grids from 2 x 2 defaults, from files, from a flat list with masks, or by spreading one
 * point state over every cell. toArray, getVariables and loadFromValues share one ordering: grid
 * blocks in a fixed sequence, cells in row-major mask order, soil layers block by block, and
 * stream values last in reversed table enumeration order. Further methods clamp soil moisture to
 * porosity and smooth it within cells of the same soil type.
 */
package bridatia.grid;

import bridatia.Soil;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.Stack;

import maestro_mo.ContVar;

import probDist.Normal;

import utilities.geom.Point2I;
import utilities.stat.ContSeries;

/**
 * Grid-wide model state in row-major [row][col] arrays; soil moisture and soil temperature carry a
 * third [layer] index. BRIDATIA_NO_DATA marks cells that hold no value: cells outside the active
 * mask, and for the two understory interception grids, active cells outside the second mask.
 */
public class State {

    /**
     * Fixed 2 x 2 default grids. The default constructor copies them instead of sharing them; any
     * other grid size must come from a setter, a reader or loadFromValues.
     */
    public static final float[][] DEF_OSTORY_RAIN_INT = new float[][]{{0, 0}, {0, 0}};
    public static final float[][] DEF_USTORY_RAIN_INT = new float[][]{{0, 0}, {0, 0}};
    public static final float[][] DEF_OSTORY_SNOW_INT = new float[][]{{0, 0}, {0, 0}};
    public static final float[][] DEF_USTORY_SNOW_INT = new float[][]{{0, 0}, {0, 0}};
    public static final float[][] DEF_OSTORY_TEMP_INT = new float[][]{{0, 0}, {0, 0}};
    public static final float[][] DEF_SNOW_PRESENT = new float[][]{{0, 0}, {0, 0}};
    /**
     * The only non-zero integer default: every cell of a default state starts with a
     * days-since-snow count of 10.
     */
    public static final int[][] DEF_DAYS_LAST_SNOW = new int[][]{{10, 10}, {10, 10}};
    public static final float[][] DEF_SNOW_WATER_EQ = new float[][]{{0, 0}, {0, 0}};
    public static final float[][] DEF_WATER_BOT_PACK = new float[][]{{0, 0}, {0, 0}};
    public static final float[][] DEF_TEMP_BOT_PACK = new float[][]{{0, 0}, {0, 0}};
    public static final float[][] DEF_WATER_TOP_PACK = new float[][]{{0, 0}, {0, 0}};
    public static final float[][] DEF_TEMP_TOP_PACK = new float[][]{{0, 0}, {0, 0}};
    public static final float[][] DEF_COLD_CONTENT = new float[][]{{0, 0}, {0, 0}};
    /**
     * Three soil layers per cell, each starting at 0.3. With three layers the flat variable layout
     * of getVariables lines up with toArray.
     */
    public static final float[][][] DEF_SOIL_MOISTURE = new float[][][]{{{0.3f, 0.3f, 0.3f}, {0.3f, 0.3f, 0.3f}}, {{0.3f, 0.3f, 0.3f}, {0.3f, 0.3f, 0.3f}}};
    public static final float[][] DEF_SOIL_MOIST_DEEP = new float[][]{{0.3f, 0.3f}, {0.3f, 0.3f}};
    public static final float[][] DEF_SURFACE_TEMP = new float[][]{{0, 0}, {0, 0}};
    public static final float[][][] DEF_SOIL_TEMP = new float[][][]{{{0, 0, 0}, {0, 0, 0}}, {{0, 0, 0}, {0, 0, 0}}};
    public static final float[][] DEF_GROUND_HEAT = new float[][]{{0, 0}, {0, 0}};
    public static final float[][] DEF_PONDING = new float[][]{{0, 0}, {0, 0}};
    /**
     * File name prefixes. A full name is prefix + dateTime formatted as MM.dd.yyyy.HH.mm.ss, plus
     * ".bin" for the three binary files; the stream file has no extension.
     */
    public static final String DEF_INT_FILE = "Interception.State.";
    public static final String DEF_SNOW_FILE = "Snow.State.";
    public static final String DEF_SOIL_FILE = "Soil.State.";
    public static final String DEF_STREAM_FILE = "Channel.State.";
    /**
     * Compared with == and != everywhere. The float and double casts used here keep -9999 exact,
     * so a sentinel survives a round trip through toArray and loadFromValues.
     */
    public static final float BRIDATIA_NO_DATA = -9999.0f;

    /**
     * Supplies the timestamp part of every file name in writeToFiles. readFromFiles overwrites it
     * with the time it reads.
     */
    public LocalDateTime dateTime;

    // attributes for interception
    public float[][] ostoryRainInt;
    /**
     * Besides its data role, this grid is the one getOSMask and getOverStoryMask read to rebuild
     * the second mask: any cell not holding BRIDATIA_NO_DATA counts as true.
     */
    public float[][] ustoryRainInt;
    public float[][] ostorySnowInt;
    public float[][] ustorySnowInt;
    public float[][] ostoryTempInt;

    // attributes for snow
    public float[][] snowPresent;
    /**
     * Kept as int in memory, but stored as a float in the snow file and as a double in the flat
     * list. Readers truncate it back.
     */
    public int[][] daysLastSnow;
    public float[][] snowWaterEq;
    public float[][] waterBotPack;
    public float[][] tempBotPack;
    public float[][] waterTopPack;
    public float[][] tempTopPack;
    public float[][] coldContent;

    // attributes for soil
    public float[][][] soilMoisture;
    /**
     * The smoothing methods treat this as one extra layer below the soil moisture layers.
     * validateSoilMoisture bounds it with porosity entry 2.
     */
    public float[][] soilMoistDeep;
    public float[][] surfaceTemp;
    /**
     * Must have at least as many layers per cell as soilMoisture, because writeToFiles takes the
     * soil temperature loop bound from soilMoisture.
     */
    public float[][][] soilTemp;
    public float[][] groundHeat;
    public float[][] ponding;

    // attributes for stream
    public Hashtable<Integer, Double> streamWater;

    /**
     * Each constructor sets these to the DEF_ prefixes. readFromFiles builds all four paths from
     * them; writeToFiles uses the first three and always names the stream file with
     * DEF_STREAM_FILE.
     */
    public String intFile;
    public String snowFile;
    public String soilFile;
    public String streamFile;

    // constructor for initial states using the default values
    public State(LocalDateTime dateTime) {
        this.dateTime = dateTime;
        // These lines copy the static default arrays, so a write into a cell through this State
        // never changes the defaults seen by every later State built this way. The grid stays
        // 2 x 2 with three soil layers until a setter or reader replaces the arrays.
        ostoryRainInt = copyOf(DEF_OSTORY_RAIN_INT);
        ustoryRainInt = copyOf(DEF_USTORY_RAIN_INT);
        ostorySnowInt = copyOf(DEF_OSTORY_SNOW_INT);
        ustorySnowInt = copyOf(DEF_USTORY_SNOW_INT);
        ostoryTempInt = copyOf(DEF_OSTORY_TEMP_INT);
        snowPresent = copyOf(DEF_SNOW_PRESENT);
        daysLastSnow = copyOf(DEF_DAYS_LAST_SNOW);
        snowWaterEq = copyOf(DEF_SNOW_WATER_EQ);
        waterBotPack = copyOf(DEF_WATER_BOT_PACK);
        tempBotPack = copyOf(DEF_TEMP_BOT_PACK);
        waterTopPack = copyOf(DEF_WATER_TOP_PACK);
        tempTopPack = copyOf(DEF_TEMP_TOP_PACK);
        coldContent = copyOf(DEF_COLD_CONTENT);
        soilMoisture = copyOf(DEF_SOIL_MOISTURE);
        soilMoistDeep = copyOf(DEF_SOIL_MOIST_DEEP);
        surfaceTemp = copyOf(DEF_SURFACE_TEMP);
        soilTemp = copyOf(DEF_SOIL_TEMP);
        groundHeat = copyOf(DEF_GROUND_HEAT);
        ponding = copyOf(DEF_PONDING);
        // An empty table makes writeToFiles skip the stream file and adds no stream entries to
        // toArray.
        streamWater = new Hashtable<Integer, Double>();
        intFile = DEF_INT_FILE;
        snowFile = DEF_SNOW_FILE;
        soilFile = DEF_SOIL_FILE;
        streamFile = DEF_STREAM_FILE;
    }

    // copies of the default grids, row by row
    private static float[][] copyOf(float[][] grid) {
        // Clones each row separately, so the copy keeps the source's row lengths, even ragged
        // ones, and shares no row with it.
        float[][] copy = new float[grid.length][];
        for (int i = 0; i < grid.length; i++) {
            copy[i] = grid[i].clone();
        }
        return copy;
    }

    /**
     * Same row-by-row copy for the int grid of days since snow.
     */
    private static int[][] copyOf(int[][] grid) {
        int[][] copy = new int[grid.length][];
        for (int i = 0; i < grid.length; i++) {
            copy[i] = grid[i].clone();
        }
        return copy;
    }

    /**
     * Delegates each row to the 2-D copy. Every innermost layer array is cloned too, so no level
     * of the 3-D grid is shared.
     */
    private static float[][][] copyOf(float[][][] grid) {
        float[][][] copy = new float[grid.length][][];
        for (int i = 0; i < grid.length; i++) {
            copy[i] = copyOf(grid[i]);
        }
        return copy;
    }

    public State(LocalDateTime dateTime, String folder, int rows, int cols) throws IOException {
        // The prefixes must be in place before readFromFiles runs, since it builds every path from
        // these fields.
        intFile = DEF_INT_FILE;
        snowFile = DEF_SNOW_FILE;
        soilFile = DEF_SOIL_FILE;
        streamFile = DEF_STREAM_FILE;
        // Throws IOException when any of the three binary files cannot be read. A missing or
        // unreadable stream file only leaves the stream table empty or partly filled.
        this.readFromFiles(dateTime, folder, rows, cols);
    }

    public State(LocalDateTime dateTime, ArrayList<Double> values, boolean[][] mask, boolean[][] osMask, int layers, int[] streamIDs) {
        this.dateTime = dateTime;
        intFile = DEF_INT_FILE;
        snowFile = DEF_SNOW_FILE;
        soilFile = DEF_SOIL_FILE;
        streamFile = DEF_STREAM_FILE;
        // Grid size comes from mask and layer count from layers. values must follow the toArray
        // layout for the same mask, osMask and layer count, and streamIDs must list the stream IDs
        // in the same order as the stream values.
        this.loadFromValues(values, mask, osMask, layers, streamIDs);
    }

    public State(bridatia.point.State pointState, int rows, int cols) {
        // constructor from a point state
        this.dateTime = pointState.getDateTime();
        // Each setter allocates a new rows x cols grid filled with one value, so all cells start
        // equal and share no array with the point state.
        setConstantOStoryRainInt(pointState.getOstoryRainInt(), rows, cols);
        setConstantUStoryRainInt(pointState.getUstoryRainInt(), rows, cols);
        setConstantOStorySnowInt(pointState.getOstorySnowInt(), rows, cols);
        setConstantUStorySnowInt(pointState.getUstorySnowInt(), rows, cols);
        setConstantOStoryTempInt(pointState.getOstoryTempInt(), rows, cols);
        // The point state's boolean becomes 1 or 0. writeToFiles later turns any stored value
        // above 0.5 into 1 and any other into 0.
        setConstantSnowPresent(pointState.isSnowPresent() ? 1 : 0, rows, cols);
        setConstantDaysLastSnow(pointState.getDaysLastSnow(), rows, cols);
        setConstantSnowWaterEq(pointState.getSnowWaterEq(), rows, cols);
        setConstantWaterBotPack(pointState.getWaterBotPack(), rows, cols);
        setConstantTempBotPack(pointState.getTempBotPack(), rows, cols);
        setConstantWaterTopPack(pointState.getWaterTopPack(), rows, cols);
        setConstantTempTopPack(pointState.getTempTopPack(), rows, cols);
        setConstantColdContent(pointState.getColdContent(), rows, cols);
        // The layer count of every cell comes from the length of the point state's array, each
        // cell getting its own copy.
        setConstantSoilMoisture(pointState.getSoilMoisture(), rows, cols);
        setConstantsoilMoistDeep(pointState.getSoilMoistDeep(), rows, cols);
        setConstantSurfaceTemp(pointState.getSurfaceTemp(), rows, cols);
        setConstantSoilTemp(pointState.getSoilTemp(), rows, cols);
        setConstantGroundHeat(pointState.getGroundHeat(), rows, cols);
        setConstantPonding(pointState.getPonding(), rows, cols);
        // A point state brings no stream values, so the table starts empty, as in the default
        // constructor.
        streamWater = new Hashtable<Integer, Double>();
        intFile = DEF_INT_FILE;
        snowFile = DEF_SNOW_FILE;
        soilFile = DEF_SOIL_FILE;
        streamFile = DEF_STREAM_FILE;
    }

    // returns the soil layers number
    public int getLayers() {
        // Looks only at cell [0][0] of both 3-D grids and returns the smaller depth; with 3
        // moisture and 4 temperature layers it returns 3. It throws if either grid has no rows or
        // columns.
        return Math.min(soilMoisture[0][0].length, soilTemp[0][0].length);
    }

    // returns IDs of all streams
    public int[] getStreamIDs() {
        // IDs come in the reverse of the table's enumeration order, the order that
        // getStreamWater, toArray and writeToFiles use for the same table.
        int[] streamIDs = new int[streamWater.size()];
        Enumeration<Integer> keys = streamWater.keys();
        // Example: if the table enumerates keys 7, 3, 5, the array becomes {5, 3, 7}, the same
        // order in which getStreamWater returns their values.
        int index = streamIDs.length - 1;
        while (keys.hasMoreElements()) {
            streamIDs[index] = keys.nextElement();
            index--;
        }
        return streamIDs;
    }

    /**
     * A cell is true where the understory rain interception grid is not BRIDATIA_NO_DATA.
     * loadFromValues writes the sentinel there for inactive cells and for active cells outside
     * osMask, so on a state built from values this reproduces mask AND osMask. mask only sets the
     * result size; the loop runs over the interception grid, which must be no larger.
     */
    public boolean[][] getOSMask(boolean[][] mask) {
        // infers overstory availability based on existence of rain interception data
        boolean[][] osMask = new boolean[mask.length][mask[0].length];
        float[][] osInt = ustoryRainInt;
        for (int i = 0; i < osInt.length; i++) {
            for (int j = 0; j < osInt[0].length; j++) {
                // Any stored value other than the exact sentinel, zero included, marks the cell
                // true. Cells beyond the interception grid but inside mask's size stay false.
                osMask[i][j] = osInt[i][j] != BRIDATIA_NO_DATA;
            }
        }
        return osMask;
    }

    // #region SETTERS
    public void setConstantOStoryRainInt(float ostoryRainInt, int rows, int cols) {
        // Each setConstant method replaces the field with a new rows x cols grid and does not
        // check it against the other grids. Methods that take sizes from one grid, such as
        // writeToFiles and clone, need all grids at least that large.
        this.ostoryRainInt = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.ostoryRainInt[i][j] = ostoryRainInt;
            }
        }
    }

    public void setConstantUStoryRainInt(float ustoryRainInt, int rows, int cols) {
        this.ustoryRainInt = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.ustoryRainInt[i][j] = ustoryRainInt;
            }
        }
    }

    public void setConstantOStorySnowInt(float ostorySnowInt, int rows, int cols) {
        this.ostorySnowInt = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.ostorySnowInt[i][j] = ostorySnowInt;
            }
        }
    }

    public void setConstantUStorySnowInt(float ustorySnowInt, int rows, int cols) {
        this.ustorySnowInt = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.ustorySnowInt[i][j] = ustorySnowInt;
            }
        }
    }

    public void setConstantOStoryTempInt(float ostoryTempInt, int rows, int cols) {
        this.ostoryTempInt = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.ostoryTempInt[i][j] = ostoryTempInt;
            }
        }
    }

    public void setConstantSnowPresent(float snowPresent, int rows, int cols) {
        this.snowPresent = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.snowPresent[i][j] = snowPresent;
            }
        }
    }

    public void setConstantDaysLastSnow(int daysLastSnow, int rows, int cols) {
        this.daysLastSnow = new int[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.daysLastSnow[i][j] = daysLastSnow;
            }
        }
    }

    public void setConstantSnowWaterEq(float snowWaterEq, int rows, int cols) {
        this.snowWaterEq = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.snowWaterEq[i][j] = snowWaterEq;
            }
        }
    }

    public void setConstantWaterBotPack(float waterBotPack, int rows, int cols) {
        this.waterBotPack = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.waterBotPack[i][j] = waterBotPack;
            }
        }
    }

    public void setConstantTempBotPack(float tempBotPack, int rows, int cols) {
        this.tempBotPack = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.tempBotPack[i][j] = tempBotPack;
            }
        }
    }

    public void setConstantWaterTopPack(float waterTopPack, int rows, int cols) {
        this.waterTopPack = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.waterTopPack[i][j] = waterTopPack;
            }
        }
    }

    public void setConstantTempTopPack(float tempTopPack, int rows, int cols) {
        this.tempTopPack = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.tempTopPack[i][j] = tempTopPack;
            }
        }
    }

    public void setConstantColdContent(float coldContent, int rows, int cols) {
        this.coldContent = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.coldContent[i][j] = coldContent;
            }
        }
    }

    public void setConstantSoilMoisture(float[] soilMoisture, int rows, int cols) {
        // The layer count comes from the caller's array, so this call alone can change getLayers
        // and the soil file layout.
        this.soilMoisture = new float[rows][cols][soilMoisture.length];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Every cell gets its own copy of the caller's array, so writing one cell's layer
                // value changes neither the other cells nor the caller's array.
                this.soilMoisture[i][j] = soilMoisture.clone();
            }
        }
    }

    public void setConstantsoilMoistDeep(float soilMoistDeep, int rows, int cols) {
        this.soilMoistDeep = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.soilMoistDeep[i][j] = soilMoistDeep;
            }
        }
    }

    public void setConstantSurfaceTemp(float surfaceTemp, int rows, int cols) {
        this.surfaceTemp = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.surfaceTemp[i][j] = surfaceTemp;
            }
        }
    }

    public void setConstantSoilTemp(float[] soilTemp, int rows, int cols) {
        this.soilTemp = new float[rows][cols][soilTemp.length];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // As for soil moisture, every cell gets its own copy of the caller's array.
                this.soilTemp[i][j] = soilTemp.clone();
            }
        }
    }

    public void setConstantGroundHeat(float groundHeat, int rows, int cols) {
        this.groundHeat = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.groundHeat[i][j] = groundHeat;
            }
        }
    }

    public void setConstantPonding(float ponding, int rows, int cols) {
        this.ponding = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.ponding[i][j] = ponding;
            }
        }
    }
    // #endregion

    // computes average of soil moisture values
    public double getAvgSoilMoisture(int layer, boolean[][] mask) {
        // Only the mask selects cells, so a BRIDATIA_NO_DATA value at an active cell enters the mean
        // as -9999.
        int rows = mask.length;
        // The mask must have at least one row, and layer must be below the soil moisture depth of
        // every active cell.
        int cols = mask[0].length;
        ContSeries series = new ContSeries(false);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (mask[i][j]) {
                    series.addValue(soilMoisture[i][j][layer]);
                }
            }
        }
        return series.getMean();
    }

    // #region FILE OPERATIONS
    public void readFromFiles(LocalDateTime dateTime, String folder, int rows,
                               int cols) throws IOException {
        // reads the state files for the given time
        this.dateTime = dateTime;

        // Same pattern that writeToFiles uses, so files written for a time are found again when
        // reading that same time.
        DateTimeFormatter dtFormat = DateTimeFormatter.ofPattern("MM.dd.yyyy.HH.mm.ss");
        String timeStamp = dateTime.format(dtFormat); // time in source format

        // All grids are replaced before any file is read. If a read throws partway, the state is
        // left with new grids, zero-filled where the failed file had not yet been copied in.
        ostoryRainInt = new float[rows][cols];
        ustoryRainInt = new float[rows][cols];
        ostorySnowInt = new float[rows][cols];
        ustorySnowInt = new float[rows][cols];
        ostoryTempInt = new float[rows][cols];
        snowPresent = new float[rows][cols];
        daysLastSnow = new int[rows][cols];
        snowWaterEq = new float[rows][cols];
        waterBotPack = new float[rows][cols];
        tempBotPack = new float[rows][cols];
        waterTopPack = new float[rows][cols];
        tempTopPack = new float[rows][cols];
        coldContent = new float[rows][cols];
        soilMoisture = new float[rows][cols][];
        soilMoistDeep = new float[rows][cols];
        surfaceTemp = new float[rows][cols];
        soilTemp = new float[rows][cols][];
        groundHeat = new float[rows][cols];
        ponding = new float[rows][cols];
        // Reset before the optional stream file is read, so a missing file leaves an empty table
        // instead of old entries.
        streamWater = new Hashtable<Integer, Double>();

        // Interception state file
        String route = folder + "/" + intFile + timeStamp + ".bin"; // interception file

        // Reads the whole file into memory at once and throws IOException if it is missing. A file
        // shorter than the expected blocks throws IndexOutOfBoundsException from the float buffer.
        byte[] bytes = Files.readAllBytes(Paths.get(route));
        // The byte order must match the little-endian order used when writing. The float view
        // inherits it from this buffer.
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        FloatBuffer values = buffer.asFloatBuffer();

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Block k starts at k * rows * cols, and each block is row-major. With rows 2 and
                // cols 3, cell (1, 2) of block 1 is float 6 + 3 + 2 = 11.
                ostoryRainInt[i][j] = values.get((0) * rows * cols + i * cols + j);
                ustoryRainInt[i][j] = values.get((1) * rows * cols + i * cols + j);
                ostorySnowInt[i][j] = values.get((2) * rows * cols + i * cols + j);
                ustorySnowInt[i][j] = values.get((3) * rows * cols + i * cols + j);
                ostoryTempInt[i][j] = values.get((4) * rows * cols + i * cols + j);
            }
        }

        // Snow state file
        route = folder + "/" + snowFile + timeStamp + ".bin";
        bytes = Files.readAllBytes(Paths.get(route));
        buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        values = buffer.asFloatBuffer();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                snowPresent[i][j] = values.get((0) * rows * cols + i * cols + j);
                // The stored float is truncated toward zero: 3.7 becomes 3, and -9999.0 becomes
                // the int -9999.
                daysLastSnow[i][j] = (int) values.get((1) * rows * cols + i * cols + j);
                snowWaterEq[i][j] = values.get((2) * rows * cols + i * cols + j);
                waterBotPack[i][j] = values.get((3) * rows * cols + i * cols + j);
                tempBotPack[i][j] = values.get((4) * rows * cols + i * cols + j);
                waterTopPack[i][j] = values.get((5) * rows * cols + i * cols + j);
                tempTopPack[i][j] = values.get((6) * rows * cols + i * cols + j);
                coldContent[i][j] = values.get((7) * rows * cols + i * cols + j);
            }
        }

        // Soil state file
        route = folder + "/" + soilFile + timeStamp + ".bin";
        bytes = Files.readAllBytes(Paths.get(route));
        buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        values = buffer.asFloatBuffer();

        // The layer count is inferred from the file size, which holds 4 + 2 * layers blocks. A 2 x
        // 2 grid with 40 floats gives 40 / 4 = 10 blocks, so (10 - 4) / 2 = 3 layers.
        int layers = values.limit() / (rows * cols);
        layers = (layers - 4) / 2;

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                soilMoisture[i][j] = new float[layers];
                soilTemp[i][j] = new float[layers];
                for (int l = 0; l < layers; l++) {
                    // Moisture layer l is block l. Temperature layer l is block 2 + layers + l,
                    // after the moisture layers, the deep moisture block and the surface
                    // temperature block.
                    soilMoisture[i][j][l] = values.get((0 + l) * rows * cols
                                                               + i * cols + j);
                    soilTemp[i][j][l] = values.get((2 + layers + l) * rows * cols
                                                           + i * cols + j);
                }
                // With L layers: deep moisture is block L, surface temperature L + 1, ground heat
                // 2L + 2 and ponding 2L + 3. With L = 3 these are blocks 3, 4, 8 and 9.
                soilMoistDeep[i][j] = values.get((0 + 1 * layers) * rows * cols + i * cols
                                                         + j);
                surfaceTemp[i][j] = values.get((1 + 1 * layers) * rows * cols + i * cols + j);
                groundHeat[i][j] = values.get((2 + 2 * layers) * rows * cols + i * cols + j);
                ponding[i][j] = values.get((3 + 2 * layers) * rows * cols + i * cols + j);
            }
        }

        // Stream state file (optional)
        try {
            // A plain text file without the .bin extension, one stream per line.
            route = folder + "/" + streamFile + timeStamp;

            // Any exception, from a missing file to a malformed line, ends reading without being
            // reported. Pairs read before that point stay in the table. An empty line fails
            // Integer.valueOf on "" and so stops reading too.
            Scanner scanner = new Scanner(new FileInputStream(new File(route)));
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // Leading and trailing spaces are dropped, and the line splits at its first space
                // only. For "12 3.5" the ID is 12 and the water value 3.5; a line without a space
                // throws on tokens[1].
                String[] tokens = line.trim().split(" ", 2);
                Integer id = Integer.valueOf(tokens[0]);
                Double water = Double.valueOf(tokens[1]);
                // A repeated ID keeps the value from its last line.
                streamWater.put(id, water);
            }
            scanner.close();
        } catch (Exception e) { }
    }

    public void writeToFiles(String folder) throws IOException {
        // Same timestamp pattern as readFromFiles, so written files can be read back for the same
        // time.
        DateTimeFormatter dtFormat = DateTimeFormatter.ofPattern("MM.dd.yyyy.HH.mm.ss");
        String timeStamp = dateTime.format(dtFormat); // time in source format

        // The interception grids alone set the written size. Every other grid must be at least
        // rows x cols, or the loops below throw.
        int rows = Math.min(ostoryRainInt.length,
                Math.min(ustoryRainInt.length,
                        Math.min(ostorySnowInt.length,
                                Math.min(ustorySnowInt.length,
                                        ostoryTempInt.length))));
        int cols = Math.min(ostoryRainInt[0].length,
                Math.min(ustoryRainInt[0].length,
                        Math.min(ostorySnowInt[0].length,
                                Math.min(ustorySnowInt[0].length,
                                        ostoryTempInt[0].length))));

        // Interception state file
        String route = folder + "/" + intFile + timeStamp + ".bin";
        // FileOutputStream replaces any existing file of the same name.
        DataOutputStream os = new DataOutputStream(new FileOutputStream(route));
        ByteBuffer buffer;

        // Five interception grids of one 4-byte float per cell: 20 bytes per cell, block after
        // block in row-major order.
        buffer = ByteBuffer.allocate(20 * rows * cols);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                buffer.putFloat(ostoryRainInt[i][j]);
            }
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                buffer.putFloat(ustoryRainInt[i][j]);
            }
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                buffer.putFloat(ostorySnowInt[i][j]);
            }
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                buffer.putFloat(ustorySnowInt[i][j]);
            }
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                buffer.putFloat(ostoryTempInt[i][j]);
            }
        }
        byte[] bytes = buffer.array();
        os.write(bytes);
        os.close();

        // Snow state file
        route = folder + "/" + snowFile + timeStamp + ".bin";
        os = new DataOutputStream(new FileOutputStream(route));
        // Eight snow grids at 4 bytes per cell: 32 bytes per cell.
        buffer = ByteBuffer.allocate(32 * rows * cols);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // The presence flag is stored as exactly 1 or 0: 0.7 becomes 1, while 0.5 and 0.3
                // become 0. The sentinel is kept as it is.
                float value = snowPresent[i][j];
                if (value != BRIDATIA_NO_DATA) {
                    value = value > 0.5f ? 1 : 0;
                }
                buffer.putFloat(value);
            }
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // The int widens to float. The cast back to int leaves whole numbers unchanged,
                // and an int -9999 compares equal to the float sentinel.
                float value = daysLastSnow[i][j];
                if (value != BRIDATIA_NO_DATA) {
                    value = (int) value;
                }
                buffer.putFloat(value);
            }
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                buffer.putFloat(snowWaterEq[i][j]);
            }
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                buffer.putFloat(waterBotPack[i][j]);
            }
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                buffer.putFloat(tempBotPack[i][j]);
            }
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                buffer.putFloat(waterTopPack[i][j]);
            }
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                buffer.putFloat(tempTopPack[i][j]);
            }
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                buffer.putFloat(coldContent[i][j]);
            }
        }
        bytes = buffer.array();
        os.write(bytes);
        os.close();

        // Soil state file
        route = folder + "/" + soilFile + timeStamp + ".bin";
        os = new DataOutputStream(new FileOutputStream(route));
        // Per cell, 4 single-layer grids plus 2 grids of L layers, at 4 bytes each. For a 2 x 2
        // grid with 3 layers: 4 * (4 + 6) * 4 = 160 bytes.
        int bufferSize = 4 * (4 + 2 * soilMoisture[0][0].length) * rows * cols;
        buffer = ByteBuffer.allocate(bufferSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Layer-major: all cells of layer 0, then all of layer 1, and so on. This matches the
        // block offsets readFromFiles uses.
        for (int l = 0; l < soilMoisture[0][0].length; l++) {
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    buffer.putFloat(soilMoisture[i][j][l]);
                }
            }
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                buffer.putFloat(soilMoistDeep[i][j]);
            }
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                buffer.putFloat(surfaceTemp[i][j]);
            }
        }
        // The bound comes from soilMoisture, so soilTemp needs at least that many layers per cell.
        // Using the same count keeps the file size at 4 + 2L blocks, the form the reader expects.
        for (int l = 0; l < soilMoisture[0][0].length; l++) {
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    buffer.putFloat(soilTemp[i][j][l]);
                }
            }
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                buffer.putFloat(groundHeat[i][j]);
            }
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                buffer.putFloat(ponding[i][j]);
            }
        }
        bytes = buffer.array();
        os.write(bytes);
        os.close();

        // Stream state file (optional)
        if (streamWater.size() > 0) {
            // The file name uses the DEF_STREAM_FILE constant, not the streamFile field.
            route = folder + "/" + DEF_STREAM_FILE + timeStamp;
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(route)));
            String line = "";
            Enumeration<Integer> ids = streamWater.keys();
            // Pushing and then popping reverses the enumeration, giving the same stream order as
            // getStreamWater and getStreamIDs.
            Stack<Integer> stack = new Stack<Integer>();
            while (ids.hasMoreElements()) {
                stack.push(ids.nextElement());
            }
            while (!stack.isEmpty()) {
                Integer id = stack.pop();
                Double water = streamWater.get(id);
                // One "id value" line per stream, the form readFromFiles splits at the first
                // space.
                line = id + " " + water;
                out.println(line);
            }
            // With exactly one stream its line is written twice. Reading the file back stores that
            // ID twice, which leaves a single entry.
            if (streamWater.size() == 1) {
                out.println(line);
            }
            out.close();
        }
    }
    // #endregion

    private void loadFromValues(ArrayList<Double> values, boolean[][] mask,
                                boolean[][] osMask, int layers, int[] streamIDs) {
        // rows and cols come from mask. osMask must be at least as large. values follows toArray
        // for the same masks: understory blocks hold only cells active in both masks, the soil
        // blocks hold layers entries, and stream values come last.
        int rows = mask.length;
        int cols = mask[0].length;

        ostoryRainInt = new float[rows][cols];
        ustoryRainInt = new float[rows][cols];
        ostorySnowInt = new float[rows][cols];
        ustorySnowInt = new float[rows][cols];
        ostoryTempInt = new float[rows][cols];
        snowPresent = new float[rows][cols];
        daysLastSnow = new int[rows][cols];
        snowWaterEq = new float[rows][cols];
        waterBotPack = new float[rows][cols];
        tempBotPack = new float[rows][cols];
        waterTopPack = new float[rows][cols];
        tempTopPack = new float[rows][cols];
        coldContent = new float[rows][cols];
        soilMoisture = new float[rows][cols][layers];
        soilMoistDeep = new float[rows][cols];
        surfaceTemp = new float[rows][cols];
        soilTemp = new float[rows][cols][layers];
        groundHeat = new float[rows][cols];
        ponding = new float[rows][cols];

        // Equals activeCells.size() once the loop ends. Every block offset below is a multiple of
        // it.
        int cells = 0;
        ArrayList<Point2I> activeCells = new ArrayList<Point2I>();
        ArrayList<Point2I> inactiveCells = new ArrayList<Point2I>();

        // The row-major scan gives the same cell order as toArray, so index n in each block
        // belongs to the n-th active cell.
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                Point2I point = new Point2I(i, j);
                if (mask[i][j]) {
                    cells++;
                    activeCells.add(point);
                } else {
                    inactiveCells.add(point);
                }
            }
        }

        // Sentinels are inserted into a copy, so the caller's list keeps its length and content.
        ArrayList<Double> filled = new ArrayList<Double>(values);
        for (int index = 0; index < activeCells.size(); index++) {
            Point2I cell = activeCells.get(index);
            int i = cell.getX();
            int j = cell.getY();
            // Pads the understory rain block to one entry per active cell. With 3 active cells and
            // cell 1 outside osMask, positions 3 and 4 hold cells 0 and 2; inserting at 3 + 1 = 4
            // shifts cell 2 to 5. Inserting in ascending index order keeps each later position
            // valid.
            if (!osMask[i][j]) filled.add(1 * cells + index, (double) BRIDATIA_NO_DATA);
        }
        for (int index = 0; index < activeCells.size(); index++) {
            Point2I cell = activeCells.get(index);
            int i = cell.getX();
            int j = cell.getY();
            // The offset 3 * cells is valid only after the first pass has grown the understory
            // rain block to a full cells entries. Doing the second pass first would misplace the
            // padding.
            if (!osMask[i][j]) filled.add(3 * cells + index, (double) BRIDATIA_NO_DATA);
        }

        for (int index = 0; index < activeCells.size(); index++) {
            Point2I cell = activeCells.get(index);
            int i = cell.getX();
            int j = cell.getY();

            // Block k of the padded list starts at k * cells. Quantities limited below are clamped
            // to at least 0, except the exact sentinel, which is kept so padded understory cells
            // stay marked.
            float value = (float) (double) filled.get((0) * cells + index);
            ostoryRainInt[i][j] = value == BRIDATIA_NO_DATA ? value : Math.max(0, value);
            value = (float) (double) filled.get((1) * cells + index);
            ustoryRainInt[i][j] = value == BRIDATIA_NO_DATA ? value : Math.max(0, value);
            value = (float) (double) filled.get((2) * cells + index);
            ostorySnowInt[i][j] = value == BRIDATIA_NO_DATA ? value : Math.max(0, value);
            value = (float) (double) filled.get((3) * cells + index);
            ustorySnowInt[i][j] = value == BRIDATIA_NO_DATA ? value : Math.max(0, value);
            value = (float) (double) filled.get((4) * cells + index);
            ostoryTempInt[i][j] = value == BRIDATIA_NO_DATA ? value : Math.max(0, value);

            // Snow presence and the two pack temperatures are stored as given, without the lower
            // bound of 0. Surface and soil temperatures below are not clamped either.
            snowPresent[i][j] = (float) (double) filled.get((5) * cells + index);

            // The double is truncated to int, so 4.9 gives 4. An int -9999 equals the float
            // sentinel in the comparison and is kept, while other negatives become 0.
            int intValue = (int) (double) filled.get((6) * cells + index);
            daysLastSnow[i][j] = intValue == BRIDATIA_NO_DATA
                                         ? intValue : Math.max(0, intValue);

            value = (float) (double) filled.get((7) * cells + index);
            snowWaterEq[i][j] = value == BRIDATIA_NO_DATA ? value : Math.max(0, value);
            value = (float) (double) filled.get((8) * cells + index);
            waterBotPack[i][j] = value == BRIDATIA_NO_DATA ? value : Math.max(0, value);

            tempBotPack[i][j] = (float) (double) filled.get((9) * cells + index);

            value = (float) (double) filled.get((10) * cells + index);
            waterTopPack[i][j] = value == BRIDATIA_NO_DATA ? value : Math.max(0, value);

            tempTopPack[i][j] = (float) (double) filled.get((11) * cells + index);

            value = (float) (double) filled.get((12) * cells + index);
            coldContent[i][j] = value == BRIDATIA_NO_DATA ? value : Math.max(0, value);

            // With L layers, moisture layers sit at blocks 13 to 12 + L, deep moisture at 13 + L,
            // surface temperature at 14 + L, soil temperature at 15 + L to 14 + 2L, ground heat at
            // 15 + 2L, ponding at 16 + 2L, and streams from 17 + 2L. With L = 3: 16, 17, 18 to 20,
            // 21, 22 and 23.
            value = (float) (double) filled.get((13 + 1 * layers) * cells + index);
            soilMoistDeep[i][j] = value == BRIDATIA_NO_DATA ? value : Math.max(0, value);

            surfaceTemp[i][j] = (float) (double) filled.get((14 + 1 * layers) * cells
                                                                    + index);
            
            value = (float) (double) filled.get((15 + 2 * layers) * cells + index);
            groundHeat[i][j] = value == BRIDATIA_NO_DATA ? value : Math.max(0, value);

            value = (float) (double) filled.get((16 + 2 * layers) * cells + index);
            ponding[i][j] = value == BRIDATIA_NO_DATA ? value : Math.max(0, value);

            for (int l = 0; l < layers; l++) {
                value = (float) (double) filled.get((13 + l) * cells + index);
                soilMoisture[i][j][l] = value == BRIDATIA_NO_DATA ? value : Math.max(0,
                        value);
                soilTemp[i][j][l] = (float) (double) filled.get((15 + layers + l)
                                                                        * cells + index);
            }
        }

        // Cells outside mask get no values from the list; every grid and layer is set to the
        // sentinel instead.
        for (Point2I cell : inactiveCells) {
            int i = cell.getX();
            int j = cell.getY();

            ostoryRainInt[i][j] = BRIDATIA_NO_DATA;
            ustoryRainInt[i][j] = BRIDATIA_NO_DATA;
            ostorySnowInt[i][j] = BRIDATIA_NO_DATA;
            ustorySnowInt[i][j] = BRIDATIA_NO_DATA;
            ostoryTempInt[i][j] = BRIDATIA_NO_DATA;
            snowPresent[i][j] = BRIDATIA_NO_DATA;
            daysLastSnow[i][j] = (int) BRIDATIA_NO_DATA;
            snowWaterEq[i][j] = BRIDATIA_NO_DATA;
            waterBotPack[i][j] = BRIDATIA_NO_DATA;
            tempBotPack[i][j] = BRIDATIA_NO_DATA;
            waterTopPack[i][j] = BRIDATIA_NO_DATA;
            tempTopPack[i][j] = BRIDATIA_NO_DATA;
            coldContent[i][j] = BRIDATIA_NO_DATA;

            soilMoistDeep[i][j] = BRIDATIA_NO_DATA;
            surfaceTemp[i][j] = BRIDATIA_NO_DATA;
            groundHeat[i][j] = BRIDATIA_NO_DATA;
            ponding[i][j] = BRIDATIA_NO_DATA;

            for (int l = 0; l < layers; l++) {
                soilMoisture[i][j][l] = BRIDATIA_NO_DATA;
                soilTemp[i][j][l] = BRIDATIA_NO_DATA;
            }
        }

        // Value i is paired with streamIDs[i], not with table order. The IDs stay correct when
        // streamIDs comes from getStreamIDs of the state whose toArray produced values. Negative
        // amounts are raised to 0.
        streamWater = new Hashtable<>();
        for (int i = 0; i < streamIDs.length; i++) {
            double value = filled.get((17 + 2 * layers) * cells + i);
            streamWater.put(streamIDs[i], Math.max(0, value));
        }
    }

    /**
     * Values come in reverse enumeration order of the table. writeToFiles and getStreamIDs use the
     * same order.
     */
    public ArrayList<Double> getStreamWater() {
        ArrayList<Double> values = new ArrayList<Double>();
        Enumeration<Integer> ids = streamWater.keys();
        // Example: keys enumerated as 7, 3, 5 are popped as 5, 3, 7, and the values are added in
        // that order.
        Stack<Integer> stack = new Stack<Integer>();
        while (ids.hasMoreElements()) {
            stack.push(ids.nextElement());
        }
        while (!stack.isEmpty()) {
            Integer id = stack.pop();
            Double water = streamWater.get(id);
            values.add(water);
        }
        return values;
    }

    // converts this state into an array of continuous variables
    public ArrayList<ContVar> getVariables(boolean[][] mask, boolean[][] osMask,
                                           double[] porosity) {

        // Pre-fills placeholders so variables can be placed by index in any order. The list length
        // equals the toArray length for the same masks, and every slot is filled below only when
        // the state has three soil layers.
        ArrayList<ContVar> vars = new ArrayList<ContVar>();
        for (int v = 0; v < toArray(mask, osMask).size(); v++) {
            vars.add(null);
        }

        // Same row-major scan as toArray. c in the loops below is the cell's position in its
        // block.
        int rows = mask.length;
        int cols = mask[0].length;
        ArrayList<Point2I> activeCells = new ArrayList<Point2I>();
        ArrayList<Point2I> activeCellsOS = new ArrayList<Point2I>();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (mask[i][j]) {
                    activeCells.add(new Point2I(i, j));
                    if (osMask[i][j]) {
                        activeCellsOS.add(new Point2I(i, j));
                    }
                }
            }
        }

        int activeCount = activeCells.size();
        int activeOsCount = activeCellsOS.size();
        for (int c = 0; c < activeCells.size(); c++) {
            int x = activeCells.get(c).getX();
            int y = activeCells.get(c).getY();
            String coord = x + "," + y + "_";

            // Block starts depend on both counts. With A active and O second-mask cells, the
            // overstory rain block starts at 0, understory rain at A, overstory snow at A + O,
            // understory snow at 2A + O and overstory temperature at 2A + 2O. After that, block k
            // starts at kA + 2O.
            vars.set(0 * activeCount + 0 * activeOsCount + c,
                    new ContVar(coord + "OSrainInt", 0, 0.1));

            vars.set(1 * activeCount + 1 * activeOsCount + c,
                    new ContVar(coord + "OSsnowInt", 0, 0.1));

            vars.set(2 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "OStempInt", 0, 0.1));

            vars.set(3 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "SnowPresent", 0, 1));

            vars.set(4 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "DaysLastSnow", 0, 500));

            vars.set(5 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "SnowWaterEq", 0, 1));

            vars.set(6 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "WaterBotPack", 0, 1));

            vars.set(7 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "TempBotPack", -50, 60));

            vars.set(8 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "WaterTopPack", 0, 1));

            vars.set(9 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "TempTopPack", -50, 60));

            vars.set(10 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "ColdContent", 0, 1000));

            // The three moisture layers are written out one by one, so porosity needs at least
            // three entries. Layer n of a cell's name uses porosity[n - 1].
            vars.set(11 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "l" + 1 + " soilMoist", 0, porosity[0]));

            vars.set(12 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "l" + 2 + " soilMoist", 0, porosity[1]));

            vars.set(13 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "l" + 3 + " soilMoist", 0, porosity[2]));

            vars.set(14 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "soilMoistDeep", 0, 1));

            vars.set(15 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "surfaceTemp", -50, 60));

            vars.set(16 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "l" + 1 + " soilTemp", -50, 60));

            vars.set(17 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "l" + 2 + " soilTemp", -50, 60));

            vars.set(18 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "l" + 3 + " soilTemp", -50, 60));

            vars.set(19 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "GroundHeat", 0, 1000));

            vars.set(20 * activeCount + 2 * activeOsCount + c,
                    new ContVar(coord + "Ponding", 0, 1));

        }

        // Understory variables exist only for cells active in both masks, filling the two O-sized
        // blocks left open above. With A = 2 and O = 1, they land at 2 and 5.
        for (int c = 0; c < activeCellsOS.size(); c++) {
            int x = activeCellsOS.get(c).getX();
            int y = activeCellsOS.get(c).getY();
            String coord = x + ", " + y + "_";

            vars.set(1 * activeCount + 0 * activeOsCount + c,
                    new ContVar(coord + "USrainInt", 0, 0.1));

            vars.set(2 * activeCount + 1 * activeOsCount + c,
                    new ContVar(coord + "USsnowInt", 0, 0.1));
        }

        // Streams are numbered from 1 in the list order of getStreamWater, not by their IDs. They
        // start after all 21A + 2O cell variables.
        for (int s = 0; s < streamWater.size(); s++) {
            vars.set(21 * activeCount + 2 * activeOsCount + s,
                    new ContVar("StreamWater" + (s + 1), 0, 10000000));
        }

        return vars;
    }

    public ArrayList<String> getVarNames(boolean[][] mask, boolean[][] osMask,
                                         double[] porosity) {

        // Names come out in the same order as the values of toArray for the same masks.
        ArrayList<ContVar> vars = getVariables(mask, osMask, porosity);
        ArrayList<String> names = new ArrayList<String>(vars.size());
        for (ContVar var : vars) {
            names.add(var.getName());
        }
        return names;
    }

    // returns a flattened array of all state variables for active cells only
    public ArrayList<Double> toArray(boolean[][] mask, boolean[][] osMask) {
        // Output order: overstory rain, understory rain, overstory snow, understory snow and
        // overstory temperature, then the eight snow grids, moisture layers, deep moisture,
        // surface temperature, temperature layers, ground heat, ponding and finally stream values.
        // loadFromValues and getVariables rely on exactly this sequence.
        ArrayList<Double> values = new ArrayList<Double>();

        int rows = mask.length;
        int cols = mask[0].length;

        ArrayList<Point2I> activeCells = new ArrayList<Point2I>();
        ArrayList<Point2I> activeCellsOS = new ArrayList<Point2I>();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (mask[i][j]) {
                    activeCells.add(new Point2I(i, j));
                    if (osMask[i][j]) {
                        activeCellsOS.add(new Point2I(i, j));
                    }
                }
            }
        }

        // Cells active in both masks go into the understory blocks and all active cells into the
        // others, so a state with A active and O shared cells gives 15A + 2LA + 2O + S values.
        values.addAll(toArray(ostoryRainInt, activeCells));
        values.addAll(toArray(ustoryRainInt, activeCellsOS));
        values.addAll(toArray(ostorySnowInt, activeCells));
        values.addAll(toArray(ustorySnowInt, activeCellsOS));
        values.addAll(toArray(ostoryTempInt, activeCells));
        values.addAll(toArray(snowPresent, activeCells));
        values.addAll(toArray(daysLastSnow, activeCells));
        values.addAll(toArray(snowWaterEq, activeCells));
        values.addAll(toArray(waterBotPack, activeCells));
        values.addAll(toArray(tempBotPack, activeCells));
        values.addAll(toArray(waterTopPack, activeCells));
        values.addAll(toArray(tempTopPack, activeCells));

        values.addAll(toArray(coldContent, activeCells));
        // Layer-major: one block of all active cells per layer.
        values.addAll(toArray(soilMoisture, activeCells));
        values.addAll(toArray(soilMoistDeep, activeCells));
        values.addAll(toArray(surfaceTemp, activeCells));
        values.addAll(toArray(soilTemp, activeCells));
        values.addAll(toArray(groundHeat, activeCells));
        values.addAll(toArray(ponding, activeCells));

        // Stream values come last, in reversed table enumeration order.
        values.addAll(getStreamWater());

        return values;
    }

    /**
     * Reads cells in list order, widening each float to double; sentinels come through as -9999.0.
     */
    private ArrayList<Double> toArray(float[][] matrix, ArrayList<Point2I> activeCells) {
        ArrayList<Double> values = new ArrayList<Double>();
        for (Point2I cell : activeCells) {
            int i = cell.getX();
            int j = cell.getY();
            values.add((double) matrix[i][j]);
        }
        return values;
    }

    private ArrayList<Double> toArray(int[][] matrix, ArrayList<Point2I> activeCells) {
        ArrayList<Double> values = new ArrayList<Double>();
        for (Point2I cell : activeCells) {
            int i = cell.getX();
            int j = cell.getY();
            values.add((double) matrix[i][j]);
        }
        return values;
    }

    private ArrayList<Double> toArray(float[][][] tensor, ArrayList<Point2I> activeCells) {
        ArrayList<Double> values = new ArrayList<Double>();
        // The layer count comes from cell [0][0], and every listed cell must have that many
        // layers.
        for (int l = 0; l < tensor[0][0].length; l++) {
            for (Point2I cell : activeCells) {
                int i = cell.getX();
                int j = cell.getY();
                values.add((double) tensor[i][j][l]);
            }
        }

        return values;
    }

    public ArrayList<Point2I> getActiveCells(boolean[][] mask) {

        // Same row-major order as toArray, so position n here is cell n of each full-size block.
        ArrayList<Point2I> activeCells = new ArrayList<Point2I>();
        int rows = mask.length;
        int cols = mask[0].length;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (mask[i][j]) {
                    activeCells.add(new Point2I(i, j));
                }
            }
        }

        return activeCells;
    }

    public boolean[][] getOverStoryMask(boolean[][] mask) {
        // infers overstory availability based on existence of rain interception data
        boolean[][] osMask = new boolean[mask.length][mask[0].length];
        // Same computation as getOSMask, read from the understory rain grid.
        float[][] osInt = ustoryRainInt;
        for (int i = 0; i < osInt.length; i++) {
            for (int j = 0; j < osInt[0].length; j++) {
                osMask[i][j] = osInt[i][j] != BRIDATIA_NO_DATA;
            }
        }
        return osMask;
    }

    @Override
    @SuppressWarnings("unchecked")
    public State clone() {
        // The default constructor supplies dateTime and default file prefixes. Every grid is then
        // replaced by a fresh array, so the clone shares no array with this state or with the
        // defaults, and the stream table by a copy that keeps its enumeration order.
        State clone = new State(dateTime);
        // Hashtable.clone copies the table but not its keys or values. Integer and Double are
        // immutable, so changes to either table do not reach the other.
        clone.streamWater = (Hashtable<Integer, Double>) streamWater.clone();

        // Size comes from the overstory rain grid and depth from getLayers. Every grid must be at
        // least this large, and any deeper layers beyond getLayers are not copied.
        int rows = ostoryRainInt.length;
        int cols = ostoryRainInt[0].length;
        int layers = getLayers();

        clone.ostoryRainInt = new float[rows][cols];
        clone.ustoryRainInt = new float[rows][cols];
        clone.ostorySnowInt = new float[rows][cols];
        clone.ustorySnowInt = new float[rows][cols];
        clone.ostoryTempInt = new float[rows][cols];
        clone.snowPresent = new float[rows][cols];
        clone.daysLastSnow = new int[rows][cols];
        clone.snowWaterEq = new float[rows][cols];
        clone.waterBotPack = new float[rows][cols];
        clone.tempBotPack = new float[rows][cols];
        clone.waterTopPack = new float[rows][cols];
        clone.tempTopPack = new float[rows][cols];
        clone.coldContent = new float[rows][cols];
        clone.soilMoisture = new float[rows][cols][layers];
        clone.soilMoistDeep = new float[rows][cols];
        clone.surfaceTemp = new float[rows][cols];
        clone.soilTemp = new float[rows][cols][layers];
        clone.groundHeat = new float[rows][cols];
        clone.ponding = new float[rows][cols];

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                clone.ostoryRainInt[i][j] = ostoryRainInt[i][j];
                clone.ustoryRainInt[i][j] = ustoryRainInt[i][j];
                clone.ostorySnowInt[i][j] = ostorySnowInt[i][j];
                clone.ustorySnowInt[i][j] = ustorySnowInt[i][j];
                clone.ostoryTempInt[i][j] = ostoryTempInt[i][j];
                clone.snowPresent[i][j] = snowPresent[i][j];
                clone.daysLastSnow[i][j] = daysLastSnow[i][j];
                clone.snowWaterEq[i][j] = snowWaterEq[i][j];
                clone.waterBotPack[i][j] = waterBotPack[i][j];
                clone.tempBotPack[i][j] = tempBotPack[i][j];
                clone.waterTopPack[i][j] = waterTopPack[i][j];
                clone.tempTopPack[i][j] = tempTopPack[i][j];
                clone.coldContent[i][j] = coldContent[i][j];
                clone.soilMoistDeep[i][j] = soilMoistDeep[i][j];
                clone.surfaceTemp[i][j] = surfaceTemp[i][j];
                clone.groundHeat[i][j] = groundHeat[i][j];
                clone.ponding[i][j] = ponding[i][j];

                for (int l = 0; l < layers; l++) {
                    clone.soilMoisture[i][j][l] = soilMoisture[i][j][l];
                    clone.soilTemp[i][j][l] = soilTemp[i][j][l];
                }
            }
        }

        return clone;
    }

    // ensure a soil moisture value does not exceed its corresponding physical
    // bounds
    public void validateSoilMoisture(int[][] soilType, ArrayList<Soil> soils) {
        // Sizes come from soilMoisture, and soilMoistDeep and soilType must be at least as large.
        // Clamping works in place, so it changes the arrays seen by anyone holding them.
        int rows = soilMoisture.length;
        int cols = soilMoisture[0].length;
        int layers = soilMoisture[0][0].length;

        for (int l = 0; l < layers; l++) {
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    double value = soilMoisture[i][j][l];
                    if (value != BRIDATIA_NO_DATA) {
                        // Soil types are 1-based: type 1 reads soils.get(0). With porosity 0.45,
                        // 0.5 becomes 0.45 and -0.1 becomes 0; a type of 0 at a non-sentinel cell
                        // throws.
                        double porosity = soils.get(soilType[i][j] - 1).getPorosity()[l];
                        soilMoisture[i][j][l] = (float) Math.max(0,
                                Math.min(porosity, value));
                    }
                }
            }
        }

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                double value = soilMoistDeep[i][j];
                if (value != BRIDATIA_NO_DATA) {
                    // The deep value is bounded by the third porosity entry of the cell's soil, so
                    // each soil needs at least three entries.
                    double porosity = soils.get(soilType[i][j] - 1).getPorosity()[2];
                    soilMoistDeep[i][j] = (float) Math.max(0, Math.min(porosity, value));
                }
            }
        }
    }

    // smooths soil moisture values according to a Gaussian kernel in 3 x 3 space
    // (neighborhoods of 9 cells) among cells of the same soil type
    public void smoothSoilMGauss(double stDevGaussianFilter, int[][] soilType) {
        // One kernel serves every cell and layer, so weights depend only on distance.
        Normal kernel = new Normal(0, stDevGaussianFilter);

        int rows = soilMoisture.length;
        int cols = soilMoisture[0].length;
        int layers = soilMoisture[0][0].length;

        // Results go to a new grid, so every neighbourhood is read from unsmoothed values and the
        // scan order does not change the outcome.
        float[][][] smoothed = new float[rows][cols][layers];
        for (int l = 0; l < layers; l++) {
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    if (soilMoisture[i][j][l] != BRIDATIA_NO_DATA) {
                        ArrayList<Point2I> neighbors = new ArrayList<>();
                        // The cell itself first, then its eight neighbours in the 3 x 3 block.
                        neighbors.add(new Point2I(i, j));
                        neighbors.add(new Point2I(i + 1, j));
                        neighbors.add(new Point2I(i + 1, j + 1));
                        neighbors.add(new Point2I(i, j + 1));
                        neighbors.add(new Point2I(i - 1, j + 1));
                        neighbors.add(new Point2I(i - 1, j));
                        neighbors.add(new Point2I(i - 1, j - 1));
                        neighbors.add(new Point2I(i, j - 1));
                        neighbors.add(new Point2I(i + 1, j - 1));

                        ContSeries series = new ContSeries(true);
                        for (Point2I cell : neighbors) {
                            int nRow = cell.getX();
                            int nCol = cell.getY();
                            // The bounds test must come before indexing. Off-grid positions get
                            // the sentinel and are then rejected by the condition below.
                            double value = (nRow >= 0 && nRow < rows && nCol >= 0 && nCol < cols)
                                    ? soilMoisture[nRow][nCol][l] : BRIDATIA_NO_DATA;
                            // A neighbour counts only if it lies on the grid, holds a value and
                            // has the cell's soil type. The cell itself always qualifies, so the
                            // series is never empty.
                            if ((nRow >= 0) && (nRow < rows) && (nCol >= 0) && (nCol < cols)
                                        && (value != BRIDATIA_NO_DATA)
                                        && (soilType[i][j] == soilType[nRow][nCol])) {
                                // Distance is 0 for the cell, 1 for the four side neighbours and
                                // √2 ≈ 1.414 for the four corners. Each value goes into the series
                                // with the kernel's density at that distance as its weight.
                                double dist = Math.sqrt((nRow - i) * (nRow - i)
                                                                + (nCol - j) * (nCol - j));
                                double weight = kernel.getpdf(dist);
                                series.addValue(value, weight);
                            }
                        }
                        smoothed[i][j][l] = (float) series.getMean();
                    } else {
                        smoothed[i][j][l] = BRIDATIA_NO_DATA;
                    }
                }
            }
        }
        // The field now points to the new grid. Anyone still holding the old array keeps the
        // unsmoothed values.
        soilMoisture = smoothed;

        // The deep layer gets the same treatment on its own 2-D grid, with the same kernel.
        float[][] smoothedDeep = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (soilMoistDeep[i][j] != BRIDATIA_NO_DATA) {
                    ArrayList<Point2I> neighbors = new ArrayList<>();
                    neighbors.add(new Point2I(i, j));
                    neighbors.add(new Point2I(i + 1, j));
                    neighbors.add(new Point2I(i + 1, j + 1));
                    neighbors.add(new Point2I(i, j + 1));
                    neighbors.add(new Point2I(i - 1, j + 1));
                    neighbors.add(new Point2I(i - 1, j));
                    neighbors.add(new Point2I(i - 1, j - 1));
                    neighbors.add(new Point2I(i, j - 1));
                    neighbors.add(new Point2I(i + 1, j - 1));

                    ContSeries series = new ContSeries(true);
                    for (Point2I cell : neighbors) {
                        int nRow = cell.getX();
                        int nCol = cell.getY();
                        double value = (nRow >= 0 && nRow < rows && nCol >= 0 && nCol < cols)
                                ? soilMoistDeep[nRow][nCol] : BRIDATIA_NO_DATA;
                        if ((nRow >= 0) && (nRow < rows) && (nCol >= 0) && (nCol < cols)
                                    && (value != BRIDATIA_NO_DATA)
                                    && (soilType[i][j] == soilType[nRow][nCol])) {
                            double dist = Math.sqrt((nRow - i) * (nRow - i)
                                                            + (nCol - j) * (nCol - j));
                            double weight = kernel.getpdf(dist);
                            series.addValue(value, weight);
                        }
                    }
                    smoothedDeep[i][j] = (float) series.getMean();
                } else {
                    smoothedDeep[i][j] = BRIDATIA_NO_DATA;
                }
            }
        }
        soilMoistDeep = smoothedDeep;
    }
    
    /**
     * Smooths each moisture layer and the deep layer. The kernel width per cell is stDevRate times
     * the smallest gap to a qualifying neighbour, and results are written to new grids.
     */
    public void smoothSoilMoisture2(double stDevRate, int[][] soilType) {
        // The kernel width is scaled by the smallest difference to the neighboring values.

        int rows = soilMoisture.length;
        int cols = soilMoisture[0].length;
        int layers = soilMoisture[0][0].length;

        float[][][] smoothed = new float[rows][cols][layers];
        for (int l = 0; l < layers; l++) {
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    // Sentinel cells stay sentinels and are not used as neighbours.
                    double value = soilMoisture[i][j][l];
                    if (value != BRIDATIA_NO_DATA) {
                        ArrayList<Point2I> neighbors = new ArrayList<>();
                        neighbors.add(new Point2I(i, j));
                        neighbors.add(new Point2I(i + 1, j));
                        neighbors.add(new Point2I(i + 1, j + 1));
                        neighbors.add(new Point2I(i, j + 1));
                        neighbors.add(new Point2I(i - 1, j + 1));
                        neighbors.add(new Point2I(i - 1, j));
                        neighbors.add(new Point2I(i - 1, j - 1));
                        neighbors.add(new Point2I(i, j - 1));
                        neighbors.add(new Point2I(i + 1, j - 1));

                        ContSeries meanSer = new ContSeries(true);
                        ContSeries diffSer = new ContSeries(false);
                        // The cell itself, first in the list, is left out of the difference search.
                        for (Point2I cell : neighbors.subList(1, neighbors.size())) {
                            int nRow = cell.getX();
                            int nCol = cell.getY();
                            double neighborValue = (nRow >= 0 && nRow < rows && nCol >= 0 && nCol < cols)
                                    ? soilMoisture[nRow][nCol][l] : BRIDATIA_NO_DATA;
                            if ((nRow >= 0) && (nRow < rows) && (nCol >= 0) && (nCol < cols)
                                    && (neighborValue != BRIDATIA_NO_DATA)
                                    && (soilType[i][j] == soilType[nRow][nCol])) {
                                diffSer.addValue(Math.abs(value - neighborValue));
                            }
                        }
                        // Example: a cell at 0.30 with same-type neighbours at 0.32 and 0.35 has
                        // gaps 0.02 and 0.05, so the minimum is 0.02. With stDevRate 50 that gives
                        // a kernel spread of 1.0.
                        double minDiff = diffSer.getMin();
                        double stDev = stDevRate * minDiff;

                        // A zero spread keeps the cell's own value instead of building a normal
                        // kernel with zero standard deviation, e.g. whenever stDevRate is 0; so
                        // does a cell none of whose neighbours qualifies (no minimum: NaN).
                        if (stDev == 0 || Double.isNaN(stDev)) {
                            smoothed[i][j][l] = soilMoisture[i][j][l];
                        } else {
                            Normal kernel = new Normal(0, stDev);

                            // The weighted pass includes the cell itself, unlike the gap search.
                            for (Point2I cell : neighbors) {
                                int nRow = cell.getX();
                                int nCol = cell.getY();
                                double neighborValue = (nRow >= 0 && nRow < rows && nCol >= 0 && nCol < cols)
                                        ? soilMoisture[nRow][nCol][l] : BRIDATIA_NO_DATA;
                                if ((nRow >= 0) && (nRow < rows) && (nCol >= 0) && (nCol < cols)
                                        && (neighborValue != BRIDATIA_NO_DATA)
                                        && (soilType[i][j] == soilType[nRow][nCol])) {
                                    double dist = Math.sqrt((nRow - i) * (nRow - i) + (nCol - j) * (nCol - j));
                                    double weight = kernel.getpdf(dist);
                                    meanSer.addValue(neighborValue, weight);
                                }
                            }
                            smoothed[i][j][l] = (float) meanSer.getMean();
                        }
                    } else {
                        smoothed[i][j][l] = BRIDATIA_NO_DATA;
                    }
                }
            }
        }
        // The new grid replaces the field, as in smoothSoilMGauss.
        soilMoisture = smoothed;

        float[][] smoothedDeep = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                double value = soilMoistDeep[i][j];
                if (value != BRIDATIA_NO_DATA) {
                    ArrayList<Point2I> neighbors = new ArrayList<>();
                    neighbors.add(new Point2I(i, j));
                    neighbors.add(new Point2I(i + 1, j));
                    neighbors.add(new Point2I(i + 1, j + 1));
                    neighbors.add(new Point2I(i, j + 1));
                    neighbors.add(new Point2I(i - 1, j + 1));
                    neighbors.add(new Point2I(i - 1, j));
                    neighbors.add(new Point2I(i - 1, j - 1));
                    neighbors.add(new Point2I(i, j - 1));
                    neighbors.add(new Point2I(i + 1, j - 1));

                    ContSeries meanSer = new ContSeries(true);
                    ContSeries diffSer = new ContSeries(false);
                    // The deep layer repeats the per-layer steps: the gap search without the cell,
                    // a fallback to its own value, then the kernel mean.
                    for (Point2I cell : neighbors.subList(1, neighbors.size())) {
                        int nRow = cell.getX();
                        int nCol = cell.getY();
                        double neighborValue = (nRow >= 0 && nRow < rows && nCol >= 0 && nCol < cols)
                                ? soilMoistDeep[nRow][nCol] : BRIDATIA_NO_DATA;
                        if ((nRow >= 0) && (nRow < rows) && (nCol >= 0) && (nCol < cols)
                                && (neighborValue != BRIDATIA_NO_DATA)
                                && (soilType[i][j] == soilType[nRow][nCol])) {
                            diffSer.addValue(Math.abs(value - neighborValue));
                        }
                    }
                    double minDiff = diffSer.getMin();
                    double stDev = stDevRate * minDiff;

                    // A zero spread arises when a qualifying neighbour has exactly the cell's
                    // value, or when stDevRate is 0.
                    if (stDev == 0 || Double.isNaN(stDev)) {
                        smoothedDeep[i][j] = soilMoistDeep[i][j];
                    } else {
                        Normal kernel = new Normal(0, stDev);

                        for (Point2I cell : neighbors) {
                            int nRow = cell.getX();
                            int nCol = cell.getY();
                            double neighborValue = (nRow >= 0 && nRow < rows && nCol >= 0 && nCol < cols)
                                    ? soilMoistDeep[nRow][nCol] : BRIDATIA_NO_DATA;
                            if ((nRow >= 0) && (nRow < rows) && (nCol >= 0) && (nCol < cols)
                                    && (neighborValue != BRIDATIA_NO_DATA)
                                    && (soilType[i][j] == soilType[nRow][nCol])) {
                                double dist = Math.sqrt((nRow - i) * (nRow - i) + (nCol - j) * (nCol - j));
                                double weight = kernel.getpdf(dist);
                                meanSer.addValue(neighborValue, weight);
                            }
                        }
                        smoothedDeep[i][j] = (float) meanSer.getMean();
                    }
                } else {
                    smoothedDeep[i][j] = BRIDATIA_NO_DATA;
                }
            }
        }
        // Holders of the old deep grid keep the unsmoothed values.
        soilMoistDeep = smoothedDeep;
    }

    // smooths soil moisture values (including the deep layer) with a Gaussian kernel
    // whose width depends on the mean of the smallest differences to the cells within
    // diffRadius. Only cells of the same soil type within weightRadius are averaged.
    public void smoothSoilMAdapGauss(int diffRadius, int diffCount, int weightRadius,
                                     double weightRate, double weightPow, int[][] soilType) {

        int rows = soilMoisture.length;
        int cols = soilMoisture[0].length;
        // One extra layer slot holds the deep moisture, so both are smoothed in a single pass.
        int layers = soilMoisture[0][0].length + 1;

        // A combined copy: slots 0 to layers - 2 hold soilMoisture, and the last slot holds
        // soilMoistDeep.
        float[][][] soilMoist = new float[rows][cols][layers];
        for (int l = 0; l < layers; l++) {
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    soilMoist[i][j][l] = (l < layers - 1) ? soilMoisture[i][j][l]
                                                                  : soilMoistDeep[i][j];
                }
            }
        }

        // Every offset within a square of radius diffRadius except the cell itself: 8 offsets for
        // radius 1, 24 for radius 2.
        ArrayList<Point2I> diffIndices = new ArrayList<>();
        for (int i = -diffRadius; i <= diffRadius; i++) {
            for (int j = -diffRadius; j <= diffRadius; j++) {
                if ((i != 0) || (j != 0)) {
                    diffIndices.add(new Point2I(i, j));
                }
            }
        }

        // Includes the center, so the cell weighs in its own value: (2r + 1)² offsets, 9 for
        // radius 1.
        ArrayList<Point2I> weightIndices = new ArrayList<>();
        for (int i = -weightRadius; i <= weightRadius; i++) {
            for (int j = -weightRadius; j <= weightRadius; j++) {
                weightIndices.add(new Point2I(i, j));
            }
        }

        float[][][] smoothed = new float[rows][cols][layers];
        for (int l = 0; l < layers; l++) {
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    float value = soilMoist[i][j][l];
                    if (value != BRIDATIA_NO_DATA) {
                        ArrayList<Double> diffs = new ArrayList<>();
                        for (Point2I ind : diffIndices) {
                            int nRow = i + ind.getX();
                            int nCol = j + ind.getY();
                            if ((nRow >= 0) && (nRow < rows) && (nCol >= 0) && (nCol < cols)) {
                                double neighborValue = soilMoist[nRow][nCol][l];
                                if (neighborValue != BRIDATIA_NO_DATA) {
                                    // The gap search checks only bounds and the sentinel, not soil
                                    // type, while the averaging below does check soil type.
                                    diffs.add(Math.abs(neighborValue - value));
                                }
                            }
                        }
                        // Sorted ascending, so the loop below adds the diffCount smallest gaps.
                        Collections.sort(diffs);

                        double sum = 0;
                        // If fewer gaps exist than diffCount, all are added, but the division
                        // below is still by diffCount. With one gap of 0.01 and diffCount 2, the
                        // mean used is 0.005.
                        for (int d = 0; d < Math.min(diffCount, diffs.size()); d++) {
                            sum += diffs.get(d);
                        }

                        // A zero sum or a diffCount of 0 keeps the cell's own value; a negative
                        // diffCount adds nothing and so keeps it too.
                        if ((sum == 0) || (diffCount == 0)) {
                            smoothed[i][j][l] = value;
                        } else {
                            // Example: gaps 0.01, 0.02, 0.05 with diffCount 2 give sum 0.03 and
                            // mean 0.015. With weightRate 100 and weightPow 1 the spread is 1.5.
                            double stDev = weightRate * Math.pow(sum / diffCount, weightPow);
                            Normal kernel = new Normal(0, stDev);

                            ContSeries meanSer = new ContSeries(true);
                            for (Point2I ind : weightIndices) {
                                int nRow = i + ind.getX();
                                int nCol = j + ind.getY();
                                // Off-grid and sentinel neighbours and other soil types are
                                // skipped. The center always qualifies, so the series has at least
                                // one value.
                                if ((nRow >= 0) && (nRow < rows) && (nCol >= 0)
                                        && (nCol < cols)) {
                                    double neighborValue = soilMoist[nRow][nCol][l];
                                    if ((neighborValue != BRIDATIA_NO_DATA)
                                                && (soilType[i][j] == soilType[nRow][nCol])) {
                                        double dist = Math.sqrt(
                                                (nRow - i) * (nRow - i) + (nCol - j) * (nCol - j));
                                        double weight = kernel.getpdf(dist);
                                        meanSer.addValue(neighborValue, weight);
                                    }
                                }
                            }
                            // Results go to a separate grid, so every neighbourhood in this pass
                            // reads unsmoothed values.
                            smoothed[i][j][l] = (float) meanSer.getMean();
                        }

                    } else {
                        smoothed[i][j][l] = BRIDATIA_NO_DATA;
                    }
                }
            }
        }

        // Written back into the existing arrays in place, not by replacing the field references as
        // the other two smoothing methods do.
        for (int l = 0; l < layers; l++) {
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    if (l < layers - 1) {
                        soilMoisture[i][j][l] = smoothed[i][j][l];
                    } else {
                        soilMoistDeep[i][j] = smoothed[i][j][l];
                    }
                }
            }
        }
    }
}
