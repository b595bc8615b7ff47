/*
 * Gathers device, display, app and launch facts into one static app.payload.DeviceInfo. getInfo
 * creates it on the first call and reuses it afterwards. The first call runs refresh, which fills
 * every field, including root detection through file checks and shell commands. Later getInfo
 * calls run only refreshDynamic, which covers screen size, display dimensions and connection,
 * while update reruns the full refresh once the cache exists. The first-launch flags come from
 * ConfigPreferences keys that markLaunched writes, and markLaunched does nothing until getInfo has
 * created the cache.
 */
package device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import agent2.StringBuilders;
import app.common.ConfigPreferences;
import app.common.LocaleUtils;
import app.common.NetworkUtils;
import app.common.OrientationUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.logging.Logger;
import app.logging.LoggerFactory;

public class DeviceInfo {
    public static final Logger LOG= LoggerFactory.getLogger(DeviceInfo.class);

    public static app.payload.DeviceInfo cachedInfo;

    /**
     * Formats with at most two fraction digits under the default locale. roundTwoDecimals then
     * parses the text back, so 3.14159 becomes "3.14" and then 3.14.
     */
    public static DecimalFormat format;
    static {
        format=(DecimalFormat)NumberFormat.getCurrencyInstance(LocaleUtils.defaultLocale());
        format.applyPattern("##.##");
    }
    public static double roundTwoDecimals(final double value){
        return Double.parseDouble(format.format(value));
    }

    /**
     * Converts total bytes to MiB and rounds to the nearest power of two on a log scale. For
     * example, 3,700 MiB gives log2 of about 11.85, which rounds to 12 and yields 4096. Any
     * exception returns -1.
     */
    public static int getRamMb(ActivityManager activityManager) {
        try {
            final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            final int totalMb = (int) (memoryInfo.totalMem / (1024 * 1024));
            return (int)Math.pow(2,Math.round(Math.log(totalMb)/Math.log(2)));
        } catch (Exception e) {
            LOG.logException('e',"failed to get device RAM",e);
            return -1;
        }
    }

    public static String getCpuAbi() {
        String abi;
        // Reads the primary ABI property first and falls back to the first supported ABI, or null
        // when the list is empty.
        abi = DeviceInfo.getSystemProperty("ro.product.cpu.abi");
        // getSystemProperty starts getprop and parses its full output on every call.
        if (abi == null) {
            abi = ((Build.SUPPORTED_ABIS.length > 0) ? Build.SUPPORTED_ABIS[0] : null);
        }

        return abi;
    }

    /**
     * Synchronized so that creating and refreshing the shared cache happen under one lock.
     */
    public static synchronized app.payload.DeviceInfo getInfo(final Context context){
        if(cachedInfo!=null){
            refreshDynamic(context);
            return cachedInfo;
        }
        cachedInfo=new app.payload.DeviceInfo();
        return refresh(context);
    }

    /**
     * If the package or its label can't be found, those fields keep their previous values. The
     * label falls back to "unknown" when applicationInfo is null.
     */
    public static void fillAppInfo(final Context context, app.payload.DeviceInfo info){
        try {
            final PackageManager pm = context.getPackageManager();
            final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            info.setFullAppVersion(pi.versionName,pi.versionCode);
            info.setAppVersion(pi.versionName);
            final CharSequence appName = pi.applicationInfo != null ? pm.getApplicationLabel(pi.applicationInfo) : "unknown";
            if(appName != null) {
                info.setAppName(appName.toString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.log('e', "could not retrieve PackageInfo for package %s", context.getPackageName());
        } catch (Resources.NotFoundException e){
            LOG.log('e', "could not found resource string for app label");
        }
    }

    /**
     * Writes appLaunched and a key built from appLaunchedVersion plus the cached app version, each
     * only when absent. For version "2.1" the key is appLaunchedVersion2.1, and the next refresh
     * then reports both first-launch flags as false for that version.
     */
    public static void markLaunched(ConfigPreferences preferences){
        if(cachedInfo==null){
            return;
        }

        if(preferences.getString("appLaunched")==null){
            preferences.putString("appLaunched", Boolean.TRUE.toString());
        }

        final String launchedVersionKey=StringBuilders.withText("appLaunchedVersion").append(cachedInfo
                .getAppVersion()).toString();

        if(preferences.getString(launchedVersionKey)==null) {
            preferences.putString(launchedVersionKey, Boolean.TRUE.toString());
        }
    }

    /**
     * Inches are pixels divided by dpi on each axis. For example, 1080 px at 420 xdpi gives 2.57,
     * 2340 px at 420 ydpi gives 5.57, and the diagonal of the unrounded values is about 6.14.
     */
    public static void fillDisplayInfo(app.payload.DeviceInfo info, final Context context) {
        final DisplayMetrics displayMetrics=getDisplayMetrics(context);

        if(displayMetrics !=null) {
            final int widthPx = displayMetrics.widthPixels;
            final int heightPx = displayMetrics.heightPixels;
            final float xdpi = displayMetrics.xdpi;
            final float ydpi = displayMetrics.ydpi;

            //this will automatically be stored in inches, no conversion needed;
            final double widthInches = widthPx / xdpi;
            final double heightInches = heightPx / ydpi;
            info.setScreenHeight(roundTwoDecimals(heightInches));
            info.setScreenWidth(roundTwoDecimals(widthInches));
            final double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
            info.setScreenSize(roundTwoDecimals(diagonalInches));
        }
        else{
            LOG.log('e', "failed to retrieve Display metrics");
        }
    }

    /**
     * Returns true only when the command starts and writes at least one line to stdout; any
     * Throwable yields false. The finally block destroys the process and closes the reader in
     * every case.
     */
    public static boolean commandSucceeds(final String command) {
        Process process=null;
        BufferedReader res=null;
        try {
            process=Runtime.getRuntime().exec(command);
            res=new BufferedReader(new InputStreamReader(process
                    .getInputStream()));
            return res.readLine()!=null;
        } catch (Throwable t) {
            return false;
        } finally{
            if (process != null) {
                process.destroy();
            }
            if (res != null) {
                try {
                    res.close();
                } catch (IOException e) {
                    LOG.logException('e', "Failed closing stream", e);
                }
            }
        }
    }

    /**
     * Returns the default display from DisplayManager; callers treat a null result as unavailable.
     */
    public static Display getDisplay(final Context context){
        final DisplayManager manager=(DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return manager.getDisplay(Display.DEFAULT_DISPLAY);
    }

    public static String getSystemProperty(String name){
        return getDeviceProperties().getProperty(name);
    }

    public static Properties getDeviceProperties(){
        final Properties properties=new Properties();
        // Matches lines such as "[ro.build.type]: [user]", storing ro.build.type mapped to user. A
        // line with an empty value such as "[x]: []" does not match, because the second group
        // needs at least one character.
        final Pattern pattern=Pattern.compile("^\\[(.+)\\]:.*\\[(.+?)\\]$");
        Process process=null;
        BufferedReader reader=null;
        try {
            process = Runtime.getRuntime().exec("getprop");
            reader=new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line=null;
            while((line=reader.readLine())!=null){
                Matcher matcher=pattern.matcher(line);
                if(matcher.matches()){
                    properties.put(matcher.group(1),matcher.group(2));
                }
            }
        } catch (final Exception e) {
            LOG.logException('e',"getDeviceProperties",e);
            // Returns whatever properties were parsed before the failure; the finally block still
            // closes the reader and destroys the process.
            return properties;
        }finally{
            if(reader!=null){
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.logException('e',"Failed closing stream",e);
                }
            }
            if(process!=null) {
                process.destroy();
            }
        }
        return properties;
    }

    /**
     * Falls back to DENSITY_XHIGH when resources or display metrics are null.
     */
    public static int getDpi(final Context context){
        final Resources resources=context.getResources();
        if(resources!=null) {
            final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            if (displayMetrics != null) {
                return displayMetrics.densityDpi;
            }
        }
        return DisplayMetrics.DENSITY_XHIGH;
    }

    public static String getManufacturer(){
        return Build.MANUFACTURER;
    }

    /**
     * getRealSize reports the full display size, including system decorations. Returns null when
     * no display is available.
     */
    public static Point getScreenSize(final Context context) {
        final Display display =getDisplay(context);

        if(display != null) {
            final Point size = new Point();
            display.getRealSize(size);
            return size;
        }
        LOG.log('e',"failed to retrieve Display");
        return null;
    }

    public static String getModel(){
        return Build.MODEL;
    }


    public static DisplayMetrics getDisplayMetrics(final Context context){
        final Display display=getDisplay(context);
        if(display!=null) {
            final DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            return metrics;
        }
        return null;
    }


    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * A missing display is treated as rotation 0.
     */
    public static String getRotation(final Context context) {
        final Display display=getDisplay(context);

        return OrientationUtils.oppositeOrientationName(display == null ? 0 : display.getRotation());
    }

    /**
     * Any exception while reading Build fields yields false.
     */
    public static boolean isEmulator(){
        try {
            return Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || ((Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")))
                    || "google_sdk".equals(Build.PRODUCT);
        } catch (final Exception e) {
            LOG.logException('e',"Failed checking if device is emulator",e);
            return false;
        }
    }

    /**
     * Checks run in order and stop at the first hit. A listed su path that exists returns true at
     * once; otherwise three which-su variants are tried, and any that prints output counts as
     * rooted.
     */
    public static boolean isRooted(){
        //no need to check root on emulators;
        if(isEmulator()){
            return false;
        }
        String[] knowFilePaths=new String[]{ "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/su/bin/su"
        };
        for (String path : knowFilePaths) {
            try {
                if (new File(path).exists()) return true;
            } catch (final Exception e){
                LOG.logException('e',"exception while trying to check existence of file %s",e,path);
            }
        }

        return commandSucceeds("/system/xbin/which su")
                || commandSucceeds("/system/bin/which su") ||
                commandSucceeds("which su");
    }

    /**
     * Requires cachedInfo to be non-null, which getInfo and update ensure. A null context throws
     * before any field is touched.
     */
    public static app.payload.DeviceInfo refresh(final Context context) {
        if (context == null) {
            throw new NullPointerException("Context can't be null");
        }

        cachedInfo.setScreenResolution(getScreenSize(context));
        fillDisplayInfo(cachedInfo,context);
        fillAppInfo(context, cachedInfo);
        cachedInfo.setOsVersion(getOsVersion());

        cachedInfo.setManufacturer(getManufacturer());
        cachedInfo.setModel(getModel());
        cachedInfo.setRam(getRamMb((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)));
        cachedInfo.setCore(getCpuAbi());
        cachedInfo.setMemoryGrade(getDpi(context));

        cachedInfo.setConnection(NetworkUtils.getConnectionType(context));
        cachedInfo.setConnectionSubType(NetworkUtils.getMobileGeneration(context));
        cachedInfo.setOrientation(getRotation(context));
        cachedInfo.setRooted(isRooted());
        cachedInfo.setDarkMode(isDarkMode(context));


        final ConfigPreferences preferences=new ConfigPreferences(context);

        boolean firstLaunch, firstLaunchAfterUpgrade;
        boolean noStoredConfig=preferences.getString("clarisite_configuration")==null;
        String appLaunchedConfig=preferences.getString("appReportLaunched");
        boolean reportLaunched = appLaunchedConfig!=null;


        // First launch holds only while appLaunched is absent and either no configuration is
        // stored or appReportLaunched is set. After a launch with no stored configuration,
        // appReportLaunched is written, so later refreshes still report a first launch until
        // markLaunched writes appLaunched.
        firstLaunch=preferences.getString("appLaunched")==null &&
                (noStoredConfig || reportLaunched);
        cachedInfo.setFirstLaunch(firstLaunch);

        final String lastLaunchedVersion= "appLaunchedVersion"+cachedInfo.getAppVersion();
        firstLaunchAfterUpgrade=preferences.getString(lastLaunchedVersion)==null;
        cachedInfo.setFirstLaunchAfterUpgrade(firstLaunchAfterUpgrade);

        if(noStoredConfig){
            //remember a launch made while no configuration was stored yet
            preferences.putString("appReportLaunched", Boolean.TRUE.toString());
        }
        return cachedInfo;
    }

    /**
     * Masks the night bits of uiMode and compares them with UI_MODE_NIGHT_YES.
     */
    public static boolean isDarkMode(final Context context){
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Does nothing before getInfo has created the cache.
     */
    public static synchronized void update(final Context context){
        if(cachedInfo!=null) {
            refresh(context);
        }
    }

    /**
     * Needs cachedInfo to be non-null and takes no lock; it is called here only from getInfo,
     * which holds the lock. Orientation, dark mode, root state and the first-launch flags keep
     * their values until a full refresh.
     */
    public static void refreshDynamic(final Context context) {
        cachedInfo.setScreenResolution(getScreenSize(context));
        cachedInfo.setConnection(NetworkUtils.getConnectionType(context));
        cachedInfo.setConnectionSubType(NetworkUtils.getMobileGeneration(context));
        fillDisplayInfo(cachedInfo,context);

    }
}
