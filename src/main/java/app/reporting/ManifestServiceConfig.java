/*
 * Supplies service settings from an in-memory map backed by meta-data declared for the service
 * component in the app manifest, and picks the transport used to reach that service. Reads check
 * the map first, fall back to the component's meta-data, and cache any value found there. The
 * service's process and an optional feature flag decide whether requests stay in-process, go
 * through the intent transport, or start the service class.
 */
package app.reporting;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import app.config.FeatureRegistry;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.Feature;

import com.clarisite.mobile.ClarisiteService;

import java.util.Map;

public class ManifestServiceConfig implements ServiceConfig {
    /**
     * The defaultValues map given to the constructor serves as the cache, so get and put write
     * into the caller's map.
     */
    public final Map<String, Object> values;
    public final PackageManager packageManager;
    public final String packageName;
    public final Class<? extends Service> serviceClass;
    public static final Logger LOG = LoggerFactory.getLogger(ManifestServiceConfig.class);
    public final FeatureRegistry featureRegistry;

    public ManifestServiceConfig(Context context, Class<? extends Service> serviceClass, Map<String, Object> defaultValues, FeatureRegistry registry) {
        this.packageManager = context.getPackageManager();
        this.packageName = context.getPackageName();
        this.serviceClass = serviceClass;
        this.values = defaultValues;
        this.featureRegistry = registry;
    }

    public ManifestServiceConfig(Context context, Class<? extends Service> serviceClass, Map<String, Object> defaultValues) {
        this(context,serviceClass,defaultValues,null);
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object object) {
        return (T) object;
    }

    @Override
    public String getProcessName() {
        final ServiceInfo serviceInfo = getServiceInfo();
        return serviceInfo != null ? serviceInfo.processName : null;
    }

    @Override
    public <T> T get(String key) {
        Object value = values.get(key);
        if (value == null) {
            //nothing found in cache, check manifest value
            value = readMetaData(key);
        }
        // Null values are never cached, so a missing key goes back to the package manager on every
        // call.
        if (value != null && !values.containsKey(key)) {
            // was found in manifest but is not cached yet
            // cache this value in memory
            values.put(key, value);
        }
        return cast(value);
    }

    public final Object readMetaData(String key) {
        ServiceInfo serviceInfo = getServiceInfo();
        if (serviceInfo == null) {
            return null;
        }
        Object value = null;
        if (serviceInfo.metaData != null) {
            value = serviceInfo.metaData.get(key);
        }
        return value;
    }

    public Class<? extends ReportService.Transport<?>> resolveTransportType() {
        // The three-argument constructor leaves the registry null, which counts as the feature off.
        if (featureRegistry != null && featureRegistry.isEnabled(Feature.threadExecutor) && !isExternalProcess()) {
            //run service in the main process
            return BundleCollector.class;
        }
        // For example, with the feature off or the service in its own process, the imported
        // service class selects IntentTransport and any other class selects ServiceStarter.
        return serviceClass == ClarisiteService.class ? IntentTransport.class : ServiceStarter.class;
    }

    public final ServiceInfo getServiceInfo() {
        ServiceInfo info = null;
        try {
            ComponentName component = new ComponentName(
                    packageName,
                    serviceClass.getName());
            // Queried anew on each call. Any failure, such as the component not being declared, is
            // logged at debug level and yields null.
            info = packageManager.getServiceInfo(component, PackageManager.GET_META_DATA);
        } catch (Exception ignored) {
            LOG.log('d', "Failed extracting ServiceInfo for Clarisite service", ignored);
        }
        return info;
    }

    @Override
    public ReportService.Transport<?> getTransportFactory() {
        Class<? extends ReportService.Transport<?>> transport = this.resolveTransportType();
        if (transport == IntentTransport.class) {
            return new IntentTransport();
        } else if (transport == ServiceStarter.class) {
            return new ServiceStarter(serviceClass);
        }
        // BundleCollector is the fallback, and each call returns a new transport instance.
        return new BundleCollector();
    }

    @Override
    public boolean isExternalProcess() {
        String process = getProcessName();
        // Android's default process name equals the package name, so a service declared in a
        // process such as "pkg:remote" counts as external, while an unknown process name counts as
        // not external.
        return process != null && !packageName.equals(process);
    }

    @Override
    public <T> T getOrDefault(String key, T defaultValue) {
        // The default is returned but not cached, so a later get still sees null.
        Object value = get(key);
        if (value == null) {
            value = defaultValue;
        }
        return cast(value);
    }

    @Override
    public <T> void put(String key, T object) {
        // Null keys or values are dropped silently, leaving any earlier value in place.
        if (key != null && object != null) {
            values.put(key, object);
        }
    }
}
