/*
 * Holds one snapshot of app, device, screen, network and performance values, filled through plain
 * setters and turned into a flat JSONObject by toJson. getProperty reads any value back by its
 * JSON key by building that whole object again, so the keys written in toJson are the only names
 * it can answer to. Object-typed fields that are still null are left out of the JSON. Every int,
 * double, float and boolean field is always written, with 0 or false when never set, unless a
 * non-finite number stops the writing first.
 */
package app.payload;

import android.graphics.Point;

import app.common.NetworkUtils;
import app.config.CompressionSetting;
import app.json.JsonConvertible;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device and app profile sent with the events; device.DeviceInfo fills it, monitors add
 * their measures. Its JSON keys are also the property names the config's device filter reads.
 */
public class DeviceInfo implements JsonConvertible {
    public String appName;
    public String appVersion;
    public String fullAppVersion;
    public String osVersion;
    public String manufacturer;
    public String model;
    public String core;
    public int ram;
    public int memoryGrade;
    public double screenWidth;
    public double screenHeight;
    public double screenSize;
    public Point screenResolution;
    /**
     * Starts as Unknown rather than null, so the "connection" key is present unless a caller sets
     * it to null.
     */
    public NetworkUtils.ConnectionType connection = NetworkUtils.ConnectionType.Unknown;
    public String connectionSubType;
    public String orientation;
    public boolean rooted;
    public boolean darkMode;
    public boolean firstLaunch;
    public boolean firstLaunchAfterUpgrade;
    /**
     * Boxed so that an unset coordinate stays null and putOpt drops the "latitude" and "longitude"
     * keys; once setLatitude or setLongitude has run, the setters offer no way back to null.
     */
    public Double latitude;
    public Double longitude;
    public boolean liteMode;
    public String referrerInfo;
    public int avgNetwork;
    public int avgCPU;
    public float memRatio;
    public int performanceGrade;
    /**
     * Only read in toJson, where its two values are copied out as separate keys.
     */
    public CompressionSetting compressionValues;

    public DeviceInfo() {
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * The version name with the version code, e.g. "2.1 (34)".
     */
    public void setFullAppVersion(String versionName, int versionCode) {
        this.fullAppVersion = versionName + " (" + versionCode + ")";
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setCore(String core) {
        this.core = core;
    }

    public void setRam(int ram) {
        this.ram = ram;
    }

    public int getMemoryGrade() {
        return memoryGrade;
    }

    public void setMemoryGrade(int memoryGrade) {
        this.memoryGrade = memoryGrade;
    }

    public void setScreenWidth(double screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(double screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenSize(double screenSize) {
        this.screenSize = screenSize;
    }

    public void setScreenResolution(Point screenResolution) {
        this.screenResolution = screenResolution;
    }

    public NetworkUtils.ConnectionType getConnection() {
        return connection;
    }

    public void setConnection(NetworkUtils.ConnectionType connection) {
        this.connection = connection;
    }

    public void setConnectionSubType(String connectionSubType) {
        this.connectionSubType = connectionSubType;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public void setRooted(boolean rooted) {
        this.rooted = rooted;
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }

    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }

    public void setFirstLaunchAfterUpgrade(boolean firstLaunchAfterUpgrade) {
        this.firstLaunchAfterUpgrade = firstLaunchAfterUpgrade;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLiteMode(boolean liteMode) {
        this.liteMode = liteMode;
    }

    public void setReferrerInfo(String referrerInfo) {
        this.referrerInfo = referrerInfo;
    }

    public void setAvgNetwork(int avgNetwork) {
        this.avgNetwork = avgNetwork;
    }

    public void setAvgCPU(int avgCPU) {
        this.avgCPU = avgCPU;
    }

    public void setMemRatio(float memRatio) {
        this.memRatio = memRatio;
    }

    public void setPerformanceGrade(int performanceGrade) {
        this.performanceGrade = performanceGrade;
    }

    public void setCompressionValues(CompressionSetting compressionValues) {
        this.compressionValues = compressionValues;
    }

    /**
     * The value of a property by its JSON key, or null when it is not set.
     */
    public Object getProperty(String key) {
        // Builds the full JSON on every call, so each lookup costs a complete serialization. Keys
        // of primitive fields never give null: getProperty("ram") is 0 before setRam runs, and
        // "osName" always gives "Android".
        return toJson().opt(key);
    }

    /**
     * Properties that are not set are left out.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Written first so it survives even when a later put throws and the rest of the object
            // is skipped.
            json.put("osName", "Android");
            json.putOpt("appName", appName);
            json.putOpt("appVersion", appVersion);
            json.putOpt("fullAppVersion", fullAppVersion);
            json.putOpt("osVersion", osVersion);
            json.putOpt("manufacturer", manufacturer);
            json.putOpt("model", model);
            json.putOpt("core", core);
            json.put("ram", ram);
            json.put("memoryGrade", memoryGrade);
            // JSONObject.put rejects NaN and infinities; for example, a screenWidth of NaN throws
            // here and leaves screenHeight and every key after it unwritten.
            json.put("screenWidth", screenWidth);
            json.put("screenHeight", screenHeight);
            json.put("screenSize", screenSize);
            if (screenResolution != null) {
                // A Point(1080, 1920) becomes the string "1080x1920"; a null point leaves the key
                // out.
                json.put("screenResolution", screenResolution.x + "x" + screenResolution.y);
            }
            // Only the enum's toString text is stored, so readers of the JSON compare against that
            // text, not the enum value.
            json.putOpt("connection", connection != null ? connection.toString() : null);
            json.putOpt("connectionSubType", connectionSubType);
            json.putOpt("orientation", orientation);
            json.put("rooted", rooted);
            json.put("darkMode", darkMode);
            json.put("firstLaunch", firstLaunch);
            json.put("firstLaunchAfterUpgrade", firstLaunchAfterUpgrade);
            json.putOpt("latitude", latitude);
            json.putOpt("longitude", longitude);
            json.put("liteMode", liteMode);
            json.putOpt("referrerInfo", referrerInfo);
            json.put("avgNetwork", avgNetwork);
            json.put("avgCPU", avgCPU);
            // The float is widened to double before it is stored; a NaN ratio throws here and
            // drops the keys after it.
            json.put("memRatio", (double) memRatio);
            json.put("performanceGrade", performanceGrade);
            // The two compression values are written as top-level keys, not as a nested object.
            if (compressionValues != null) {
                json.put("scaleFactor", compressionValues.getScaleFactor());
                json.put("quality", compressionValues.getQuality());
            }
        } catch (JSONException e) {
            // only a number that is not finite fails; what was put before it is kept
        }
        return json;
    }
}
