/*
 * Holds three identifiers, each a random UUID string: a device id persisted under device_id in
 * ConfigPreferences, a session id created on first request, and an optional transient id. Reading
 * the device id tries the cached field, then the stored preference, then a new UUID that is saved
 * back, so the id stays stable across restarts. resetSessionId rotates the session id and also the
 * transient id once one has been issued.
 */
package device;

import android.content.Context;

import app.common.ConfigPreferences;

import java.util.UUID;

public class DeviceIdentity {
    public String transientId;

    public String deviceId;
    public String sessionId;

    public static String randomUuid(){
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the cached field without taking the lock; otherwise it opens preferences and
     * delegates to loadDeviceId.
     */
    public String getDeviceId(final Context context){
        if(deviceId!=null){
            return deviceId;
        }

        return loadDeviceId(new ConfigPreferences(context));
    }

    /**
     * On a missing key, createDeviceId both assigns the field and persists the new id.
     */
    public final String readStoredDeviceId(final ConfigPreferences preferences){
        final String identity = preferences.getString("device_id");

        if(identity==null){
           return createDeviceId(preferences);
        }

        return identity;
    }

    public final void setTransientId(final String tid){
        transientId=tid;
    }
    /**
     * Each call replaces the previous transient id with a fresh UUID and returns it.
     */
    public synchronized String refreshTransientId() {
        final String tid=randomUuid();
        setTransientId(tid);
        return transientId;
    }

    public final String createDeviceId(final ConfigPreferences preferences){
        deviceId=randomUuid();
        preferences.putString("device_id", deviceId);
        return deviceId;
    }

    public void setSessionId(final String id){
        sessionId=id;
    }

    public synchronized String getTransientId() {
        return transientId;
    }

    public synchronized String loadDeviceId(final ConfigPreferences preferences) {
        if(deviceId == null) {
            deviceId = readStoredDeviceId(preferences);
        }
        return deviceId;
    }

    /**
     * The first call creates the session id; later calls return the same value until
     * resetSessionId replaces it.
     */
    public synchronized String getSessionId(){
        if(sessionId ==null){
            setSessionId(randomUuid());
        }
        return sessionId;
    }

    public synchronized void resetSessionId(){
        setSessionId(randomUuid());

        //a transient id is renewed only once one has been issued
        if(transientId !=null){
            setTransientId(randomUuid());
        }
    }
}
