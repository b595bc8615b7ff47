/*
 * Decides whether a monitoring session may start. It runs an ordered list of checks against the
 * device, the shared ServiceConfig and the Android context, then appends the CUID to the
 * configured URL. The constructor builds each check as an anonymous Check that captures the
 * context, config, permission checker and asset reader, so nothing is read until the check runs.
 * validate runs the checks in list order and stops at the first ValidationException, which skips
 * the later checks and the URL update. Some checks also write to the shared config, such as the
 * monitorSession flag, and later readers of that config see those writes.
 */
package agent2;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.common.AssetReader;
import app.common.ConfigPreferences;
import app.common.JsonUtils;
import app.common.Transformer;
import app.common.UrlUtils;
import app.config.RemoteConfig;
import app.reporting.ServiceConfig;
import errors.ValidationException;
import flutter.elements.PermissionChecker;
import flutter.elements.PermissionSupport;
import app.logging.Logger;
import app.logging.LoggerFactory;
import lombok.SneakyThrows;
import setup.InvalidContextException;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class SessionValidator {
    /**
     * The same logger is returned by getLogger and used by the process check.
     */
    public static final Logger LOG=LoggerFactory.getLogger(SessionValidator.class);

    /**
     * Both bounds are inclusive: a device below MIN_SDK fails the first check with code 0, and a
     * device above MAX_SDK fails the second with code 1.
     */
    public static final Integer MIN_SDK=Build.VERSION_CODES.JELLY_BEAN, MAX_SDK=Build.VERSION_CODES.UPSIDE_DOWN_CAKE;

    /**
     * The list has a fixed size from Arrays.asList, and its order matters because validate stops
     * at the first check that throws.
     */
    public final Collection<SessionValidator.Check> checks;

    /**
     * Read by most checks and by updateUrl, and written by the monitor-session check
     * (monitorSession) and by updateUrl (url).
     */
    public final ServiceConfig config;

    /**
     * Builds the permission checker and the asset reader from the context; the five-argument
     * constructor lets callers supply both instead.
     */
    public SessionValidator(final Context context,StartupOptions options,final ServiceConfig config){
        this(context,options,config,PermissionSupport.createChecker(context),new AssetReader(context));
    }

    public SessionValidator(final Context context, StartupOptions options, final ServiceConfig config,
                            final PermissionChecker permissionChecker, final AssetReader assetReader) {
        this.config=config;
        // Building the list only captures references; each check reads config, preferences or
        // device state when validate calls it.
        checks=Arrays.asList(new Check() {

            @Override
            public void check() throws ValidationException {
                if(Build.VERSION.SDK_INT<getMinSdk()){
                    throw new ValidationException("Insufficient sdk level, Viewtrail Agent requires SDK level "+ SessionValidator
                            .getMinSdk()+" to run", 0);
                }
            }
        }, new Check() {

                    @Override
                    public void check() throws ValidationException {
                        if(Build.VERSION.SDK_INT>SessionValidator.getMaxSdk()){
                            throw new ValidationException(String.format("SDK level unsupported. latest supported SDK is %s", SessionValidator.getMaxSdk()),1);
                        }
                    }
                }, new Check() {

                    @Override
                    public void check() throws ValidationException {
                        // A missing url and one that UrlUtils.isValidUrl rejects both fail with
                        // code 3.
                        final String endpoint=config.<String>get("url");
                        if(endpoint==null||!UrlUtils.isValidUrl(endpoint)){
                            throw new ValidationException(String.format("" +
                                    "Service not configured properly, no meta-data for key %s\n please add a meta-data field with this key to " +
                                    "Viewtrail service in your application manifest ","url"), 3);
                        }
                    }
                }, new Check() {
                    @Override
                    public void check() throws ValidationException {
                        final String appid=config.<String>get("appid");
                        if(appid==null) {
                            throw new ValidationException(String.format("" +
                                    "SDK StartupSettings or Lumorajob service not configured properly, no %s is configured in your " +
                                    "StartupSettings or no meta-data for key %s\n" +
                                    " in Lumorajob service in your application manifest ", "appid", "appid"), 3);
                        }
                        // The ^ and $ anchors make find act as a full match on a hyphenated
                        // 8-4-4-4-12 hex string, case insensitive. For example,
                        // "123e4567-E89B-12d3-a456-426614174000" passes, but the same value with a
                        // trailing space fails with code 3.
                        Pattern p = Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", Pattern.CASE_INSENSITIVE);
                        final Matcher matcher =p.matcher(appid);

                        if(!matcher.find()){
                            throw new ValidationException(String.format("" +
                                    "SDK StartupSettings or Lumorajob service not configured properly, invalid %s was provided \n" +
                                    " in StartupSettings or in meta-data for key %s\n" +
                                    " in Lumorajob service in your application manifest ", "appid", "appid"),3);
                        }
                    }
                }, new Check() {
                    @Override
                    public void check() throws ValidationException {
                        final String cuid = config.<String>get("CUID");
                        // CUID is optional, so null passes. Any present value shorter than 4
                        // characters fails: "abc" and "" fail, while "abcd" passes.
                        if (cuid != null && cuid.length() < 4) {
                            throw new ValidationException(String.format("Session didn't start, CUID:%s format is invalid," +
                                    "CUID must be at least 4 characters long!", cuid),3);
                        }
                    }
                }, new Check() {

                    @Override
                    public void check() throws ValidationException {
                        // Opt-out is read from persisted preferences on each validation, so a
                        // stored optOut of true blocks every session start until that preference
                        // changes.
                        final ConfigPreferences preferences=new ConfigPreferences(context);
                        if(preferences.getBoolean("optOut")){
                            throw new ValidationException("User has opted out from Session monitoring", 8);
                        }
                    }
                }, new Check() {

                    @Override
                    public void check() throws ValidationException {
                        Integer monitorSession,deviceMonitorSession;
                        // When unset, both ratios are passed to RemoteConfig as null.
                        monitorSession=config.getOrDefault("monitorSessionRatio",null);
                        deviceMonitorSession=config.getOrDefault("deviceMonitorSessionRation", null);
                        try {
                            // The callback stores the decision in config under monitorSession
                            // before rejecting, so a false decision is recorded even though
                            // validation then fails. @SneakyThrows lets apply throw the checked
                            // ValidationException through Transformer's signature, and the catch
                            // below rethrows it unchanged. If the callback is never invoked, the
                            // check passes.
                            RemoteConfig.decideMonitorSession(context,deviceMonitorSession,monitorSession,new Transformer<Boolean, Void>(){

                                @Override
                                @SneakyThrows
                                public Void apply(final Boolean input) {
                                    config.put("monitorSession", input);
                                    if(!input.booleanValue()) {
                                        throw new ValidationException("Session configured to not be monitored",8);
                                    }
                                    return null;
                                }
                            });
                        } catch (final Exception e) {
                            // the callback's validation failure passes through the remote config call
                            if (e instanceof ValidationException) {
                                throw (ValidationException) e;
                            }
                            // Any other exception is only logged, so the check passes and
                            // validation continues.
                            LOG.logException('e',"this exception shouldn't happen.. ",e);
                        }
                    }
                }, new Check() {

                    @Override
                    public void check() throws ValidationException {
                        // With a local config path set, the asset must have non-empty text (code
                        // 6) and parse as a JSON map (code 7). The parsed map is discarded, so
                        // this only proves that the file loads. Without a path, enabling
                        // sensitiveDataHardeningConfiguration fails with code 9.
                        final String configurationPath=config.getOrDefault("configPath",null);
                        boolean sensitiveDataHardeningConfiguration=config.getOrDefault(
                                "sensitiveDataHardeningConfiguration",false);

                        if(!TextUtils.isEmpty(configurationPath)) {
                            final String text = assetReader.readAssetText(configurationPath);
                            if (TextUtils.isEmpty(text)) {
                                throw new ValidationException(String.format("Can't load configuration file from assets folder in path %s", configurationPath), 6);
                            }
                            try {
                                JsonUtils.parseMap(text);

                            } catch (JSONException e) {

                                // The whole file text goes into the exception message.
                                throw new ValidationException(String.format("invalid json %s",text),7);
                            }
                        }

                        else if(sensitiveDataHardeningConfiguration){
                            throw new ValidationException("Sensitive data hardening configuration setting is not applicable without the local config setting. Did you forget to add local config path to start up settings?", 9);

                        }
                    }
                }, new Check() {

                    @Override
                    public void check() throws ValidationException {

                        // INTERNET is the only permission checked here; lacking it fails with code
                        // 5.
                        if(!permissionChecker.hasPermission(Manifest.permission.INTERNET)){
                            throw new ValidationException(String.format("%s permission is required.", Manifest.permission.INTERNET),5);
                        }
                    }
                }, new Check() {
                    @Override
                    public void check() throws ValidationException {
                        // The process check runs only when the config reports an external process;
                        // otherwise it passes at once.
                        if(config.isExternalProcess()){
                            final ActivityManager am=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                            // With no ActivityManager, or fewer than two running processes
                            // reported, the check passes without looking at process details.
                            if(am == null){
                                return;
                            }
                            int currentPid = android.os.Process.myPid();

                            final List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();

                            if(processes == null || processes.size() < 2){
                                return;
                            }

                            // Only the entry whose pid matches this process can fail. Entries for
                            // other pids are ignored, and a foreground process whose name differs
                            // from the configured one passes.
                            for(final RunningAppProcessInfo pi:processes){

                                String configProcessName=config.getProcessName();

                                // our own process counts as a recursive invocation when it is the configured process or not in the foreground
                                if(pi.pid== currentPid && (pi.processName.equals(configProcessName) || RunningAppProcessInfo.IMPORTANCE_FOREGROUND !=pi.importance)) {
                                    getLogger().log('e', "detected what most likely is an invocation from a remote service running on a separated process. process name %s",configProcessName);
                                    throw new ValidationException("Detected Recursive invocation, Are you calling Lumora sdk from An App onCreate method",4);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Accepts an Application directly, or any context whose getApplicationContext is an
     * Application. With a null context, the getApplicationContext call throws
     * NullPointerException, which is caught and logged. application stays null, so
     * InvalidContextException is thrown.
     */
    public static Application getApplication(final Context context) throws InvalidContextException {
        Application application=null;
        try{
            if(!(context instanceof Application)) {
                if(context.getApplicationContext() instanceof Application){
                    application=(Application)context.getApplicationContext();
                }
            } else {
                application=(Application)context;
            }
        }
        catch(Exception e){
            LOG.log('e', "Failed extracting application context %s", e.getMessage());
        }
        if(application==null){
            throw new InvalidContextException("Provided context is not application context or context was not provided, please provide an application context via lumora startup settings");
        }
        return application;
    }

    public static Logger getLogger(){
        return LOG;
    }

    public static Integer getMaxSdk(){
        return MAX_SDK;
    }

    public static Integer getMinSdk(){
        return MIN_SDK;
    }

    public interface Check{
        void check() throws ValidationException;
    }

    /**
     * The joined value replaces url, so each call starts from the url left by the previous one. A
     * null CUID is passed to joinPath as is.
     */
    public final void updateUrl(){
        final String currentUrl=config.getOrDefault("url",null);
        final String cuid=config.getOrDefault("CUID",null);
        config.put("url",UrlUtils.joinPath(currentUrl,cuid));
    }

    /**
     * updateUrl runs only after every check has returned normally.
     */
    public void validate() throws ValidationException {
        for(final Check check:checks){
            check.check();
        }
        updateUrl();
    }

}
