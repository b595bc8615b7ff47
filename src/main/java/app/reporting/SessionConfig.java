/*
 * Holds reporting endpoint data: report urls, app and instance ids, certificate, user properties
 * and two string token maps. It can be built from a ServiceConfig, sent across processes as a
 * Parcelable and compared by value. The first url is the report url and an optional second one is
 * the additional report url. The primary tokens are what getHeaders returns, while the secondary
 * tokens travel through the parcel only when a second url exists. The token maps are concurrent
 * and addTokens is synchronized, while setInstanceId swaps in new empty maps.
 */
package app.reporting;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;
import app.logging.LoggerFactory;

/**
 * Session related metadata: urls, identifiers, user properties and tokens.
 */
public class SessionConfig implements ServiceContract.ReportPayload, Parcelable {

    public static final Logger LOG = LoggerFactory.getLogger(ServiceContract.ReportPayload.class);

    /**
     * Rebuilds a SessionConfig from a Parcel written by writeToParcel.
     */
    public static final Creator<SessionConfig> CREATOR = new Creator<SessionConfig>() {

        // Copies each key of the bundle with getString, which yields null for keys whose value is
        // not a string; such a null makes putAll in addTokens throw, and addTokens logs it.
        public final Map<String, String> bundleToMap(Bundle bundle) {
            Map<String, String> result = new HashMap<>();
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                result.put(key, bundle.getString(key));
            }
            return result;
        }

        // Reads fields in exactly the order writeToParcel writes them, so any change to one side
        // must be mirrored in the other. By position, the local names isEnabled and eventType
        // receive the internal-config flag and the token key.
        @Override
        public SessionConfig createFromParcel(Parcel parcel) {
            final List<String> urls = new ArrayList<>();
            parcel.readStringList(urls);

            final String appId = parcel.readString();
            JSONObject userProperties;
            try {
                // userProperties that are not valid JSON fall back to an empty JSONObject, so
                // unparcelling still succeeds.
                userProperties = new JSONObject(parcel.readString());
            } catch (JSONException e) {
                LOG.logException('e', "can't read user properties", e);
                userProperties = new JSONObject();
            }
            final String applicationConfigUrl = parcel.readString();
            final boolean isEnabled = parcel.readByte() != 0;
            final String instanceId = parcel.readString();
            final String eventType = parcel.readString();
            final String certificate = parcel.readString();
            final boolean newSessionizingDisabled = parcel.readByte() != 0;

            final SessionConfig result = new SessionConfig(urls, appId, applicationConfigUrl, isEnabled, instanceId,
                    eventType, certificate, newSessionizingDisabled, userProperties);

            // writeToParcel always writes the primary token bundle, so it is read unconditionally.
            Bundle headers = parcel.readBundle(getClass().getClassLoader());
            if (headers != null) {
                result.addTokens(bundleToMap(headers), true);
            }

            // The secondary bundle exists only when more than one url was written, and urls were
            // read first, so this check matches the writer's.
            if (urls.size() > 1) {
                headers = parcel.readBundle(getClass().getClassLoader());

                if (headers != null) {
                    result.addTokens(bundleToMap(headers), false);
                }
            }

            return result;
        }

        @Override
        public SessionConfig[] newArray(int size) {
            return new SessionConfig[size];
        }
    };

    public final String applicationConfigUrl;
    public final JSONObject userProperties;

    public final boolean newSessionizingDisabled;
    public final boolean internalConfig;
    public String instanceId;
    public String tokenKey;
    public final String appId;
    public final List<String> urls;
    public final String certificate;

    /**
     * getHeaders hands out the primary map itself, so later addTokens calls show up in it;
     * setInstanceId replaces both maps.
     */
    public ConcurrentHashMap<String, String> primaryTokens = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, String> secondaryTokens = new ConcurrentHashMap<>();


    public SessionConfig(String url, String appId, String applicationConfigUrl, boolean internalConfig,
                         String instanceId, String tokenKey, String certificate,
                         boolean newSessionizingDisabled, JSONObject userProperties) {
        this(Collections.singleton(url), appId, applicationConfigUrl, internalConfig, instanceId, tokenKey,
                certificate, newSessionizingDisabled, userProperties);
    }

    public SessionConfig(Collection<String> urls, String appId, String applicationConfigUrl, boolean internalConfig,
                         String instanceId, String tokenKey, String certificate,
                         boolean newSessionizingDisabled, JSONObject userProperties) {
        // Copies the given urls into a mutable list because setAdditionalReportUrl inserts into and removes
        // from it.
        this.urls = new ArrayList<>(urls);
        this.userProperties = userProperties;
        this.applicationConfigUrl = applicationConfigUrl;
        this.internalConfig = internalConfig;
        this.appId = appId;
        this.instanceId = instanceId;
        this.tokenKey = tokenKey;
        this.certificate = certificate;
        this.newSessionizingDisabled = newSessionizingDisabled;
    }

    /**
     * applicationConfigUrl falls back to url when absent, the two flags default to false, and
     * tokenKey starts as null; the single url becomes the report url.
     */
    public static ServiceContract.ReportPayload fromConfig(ServiceConfig config, String instanceId) {
        String url = config.get("url");
        String applicationConfigUrl = config.getOrDefault("applicationConfigUrl", url);
        boolean internalConfig = config.getOrDefault("isInternalConfig", false);
        String appId = config.get("appid");
        boolean newSessionizingDisabled = config.getOrDefault("disableNewSessionizing", false);
        String certificate = config.get("cert");
        JSONObject userProperties = config.get("userProperties");
        return new SessionConfig(url, appId, applicationConfigUrl, internalConfig,
                instanceId, null, certificate, newSessionizingDisabled, userProperties);
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getCertificate() {
        return certificate;
    }

    @Override
    public JSONObject getUserProperties() {
        return userProperties;
    }

    /**
     * Keeps the additional report url at position 1 of urls, after the url at position 0. A null
     * url removes position 1 if present; a non-null url replaces an earlier one there, and adding to
     * an empty list throws.
     */
    @Override
    public void setAdditionalReportUrl(String additionalReportUrl) {
        if (additionalReportUrl != null && urls.size() > 1) {
            urls.set(1, additionalReportUrl);
        } else if (additionalReportUrl != null) {
            urls.add(1, additionalReportUrl);
        } else if (urls.size() > 1) {
            urls.remove(1);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Adds the given tokens to the primary or the secondary token map.
     *
     * @param isPrimary true to add to the primary tokens, false for the secondary tokens
     */
    public synchronized void addTokens(Map<String, String> tokens, boolean isPrimary) {
        // Exceptions from putAll are logged rather than thrown; ConcurrentHashMap rejects null
        // keys and values, and entries copied before the failing one remain in the map.
        try {
            if (isPrimary) {
                primaryTokens.putAll(tokens);
            } else {
                secondaryTokens.putAll(tokens);
            }
        } catch (Exception e) {
            LOG.logException('e', "Exception while appending tokens to agent metadata", e);
        }
    }

    /**
     * Compares userProperties by their JSON text and the token maps by content; urls is compared
     * in order, so the additional report url takes part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SessionConfig that = (SessionConfig) o;

        if (internalConfig != that.internalConfig) {
            return false;
        }
        if (newSessionizingDisabled != that.newSessionizingDisabled) {
            return false;
        }
        if (!urls.equals(that.urls)) {
            return false;
        }
        if (applicationConfigUrl != null ? !applicationConfigUrl.equals(that.applicationConfigUrl) : that.applicationConfigUrl != null) {
            return false;
        }
        if (!instanceId.equals(that.instanceId)) {
            return false;
        }
        if (tokenKey != null ? !tokenKey.equals(that.getTokenKey()) : that.tokenKey != null) {
            return false;
        }
        if (userProperties != null ? !userProperties.toString().equals(that.getUserProperties().toString()) : that.userProperties != null) {
            return false;
        }
        if (!appId.equals(that.appId)) {
            return false;
        }

        if (primaryTokens != null ? !primaryTokens.equals(that.primaryTokens) : that.primaryTokens != null) {
            return false;
        }
        if (secondaryTokens != null ? !secondaryTokens.equals(that.secondaryTokens) : that.secondaryTokens != null) {
            return false;
        }
        return certificate != null ? certificate.equals(that.certificate) : that.certificate == null;
    }

    /**
     * Built from the same fields as equals except userProperties, so equal objects still hash
     * alike. Since urls and the token maps are mutable, the hash changes when they do.
     */
    @Override
    public int hashCode() {
        int result = urls.hashCode();
        result = 31 * result + (applicationConfigUrl != null ? applicationConfigUrl.hashCode() : 0);
        result = 31 * result + (internalConfig ? 1 : 0);
        result = 31 * result + (newSessionizingDisabled ? 1 : 0);
        result = 31 * result + instanceId.hashCode();
        result = 31 * result + (tokenKey != null ? tokenKey.hashCode() : 0);
        result = 31 * result + appId.hashCode();
        result = 31 * result + (primaryTokens != null ? primaryTokens.hashCode() : 0);
        result = 31 * result + (secondaryTokens != null ? secondaryTokens.hashCode() : 0);
        result = 31 * result + (certificate != null ? certificate.hashCode() : 0);
        return result;
    }

    @Override
    public Map<String, String> getHeaders() {
        return primaryTokens;
    }

    /**
     * Changing the instance id discards all tokens: primary gets a new empty map, and secondary
     * gets one too unless it is null.
     */
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        this.primaryTokens = new ConcurrentHashMap<>();
        this.secondaryTokens = secondaryTokens != null ? new ConcurrentHashMap<>() : null;
    }

    /**
     * Throws IndexOutOfBoundsException when urls is empty.
     */
    @Override
    public String getReportUrl() {
        return urls.get(0);
    }

    @Override
    public String getApplicationConfigUrl() {
        return applicationConfigUrl;
    }

    @Override
    public boolean isInternalConfig() {
        return internalConfig;
    }

    public void setTokenKey(String tokenKey) {
        this.tokenKey = tokenKey;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public boolean isNewSessionizingDisabled() {
        return newSessionizingDisabled;
    }

    @Override
    public String getTokenKey() {
        return tokenKey;
    }

    @Override
    public Map<String, String> getSecondaryTokens() {
        return secondaryTokens;
    }

    @Override
    public String getAdditionalReportUrl() {
        // Position 1 of urls holds the url set by setAdditionalReportUrl, or null when none was
        // set.
        return urls.size() > 1 ? urls.get(1) : null;
    }

    /**
     * The order here is the contract that createFromParcel reads back; null userProperties are
     * written as "{}", and token maps are copied into Bundles entry by entry.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStringList(urls);
        parcel.writeString(appId);
        parcel.writeString(userProperties != null ? userProperties.toString() : "{}");
        parcel.writeString(applicationConfigUrl);
        parcel.writeByte((byte) (internalConfig ? 1 : 0));
        parcel.writeString(instanceId);
        parcel.writeString(tokenKey);
        parcel.writeString(certificate);
        parcel.writeByte((byte) (newSessionizingDisabled ? 1 : 0));

        Bundle bundle = new Bundle();
        Set<Map.Entry<String, String>> entries = primaryTokens.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        parcel.writeBundle(bundle);

        // Written only when there is a second url, so the reader, which checks urls.size() the
        // same way, stays aligned.
        if (urls.size() > 1) {
            bundle = new Bundle();
            entries = secondaryTokens.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            parcel.writeBundle(bundle);
        }


    }
}
