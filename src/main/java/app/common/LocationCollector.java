/*
 * Reads the device's last cached location, without requesting a new fix, and copies its
 * coordinates into a DeviceInfo. Nothing is read unless fine location permission is granted. The
 * enabled providers are then tried in the order the system lists them, skipping the passive one,
 * and the first non-null cached location is used.
 */
package app.common;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

import app.logging.Logger;
import app.logging.LoggerFactory;
import app.payload.DeviceInfo;

import flutter.elements.PermissionChecker;

public class LocationCollector {

    public final Logger LOG = LoggerFactory.getLogger(LocationCollector.class);

    public final Location findLastKnownLocation(Context context, PermissionChecker permissionChecker) {

        String perm = Manifest.permission.ACCESS_FINE_LOCATION;
        boolean hasPermission = permissionChecker.hasPermission(perm);
        if (!hasPermission) {
            LOG.log('i', "Application doesn't have %S permission", perm);
            return null;
        }
        LOG.log('i', "Application has %s permission, fetching location info.", perm);
        LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers; a null or empty list ends the search
        // with null.
        List<String> providers = mgr.getProviders(true);

        if(providers == null || providers.size()==0){
            LOG.log('w', "No enabled providers, location info won't be fetched");
            return null;
        }
        for (String prov : providers) {
            if (LocationManager.PASSIVE_PROVIDER.equals(prov)) {continue;}
            Location result = mgr.getLastKnownLocation(prov);
            if (result != null) {
                LOG.log('i', "Fetched location object %s using provider %s", result, prov);
                return result;
            }
        }
        LOG.log('w', "Failed to fetched location object");
        return null;
    }


    public void addLocation(DeviceInfo info, Context context, PermissionChecker permissionChecker){
        Location l = findLastKnownLocation(context, permissionChecker );
        // With no location, the info keeps whatever coordinates it already had.
        if (l != null) {
            info.setLongitude(l.getLongitude());
            info.setLatitude(l.getLatitude());
        }
    }

}
