/*
 * Classifies the device's active network as offline, Wifi, mobile or ethernet, and names the
 * mobile generation, using ConnectivityManager's active NetworkInfo. Results depend on the static
 * networkStateAllowed flag, which readPermissions sets from the network state permission. Until
 * readPermissions is called with that permission granted, getConnectionType reports Unknown and
 * getMobileGeneration returns null. Each check reads the active network again, so one
 * getConnectionType call may query it several times.
 */
package app.common;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import flutter.elements.PermissionChecker;

public class NetworkUtils {

    public enum  ConnectionType {
        Unknown("Unknown"),
        NotConnected("Offline"),
        Wifi("Wifi"),
        Mobile("Mobile"),
        Ethernet("Ethernet");

        /**
         * Text shown by toString. It differs from name() for NotConnected, which prints as
         * "Offline", so lookups by name such as EnumUtils.enumFromName must use the constant name,
         * not this label.
         */
        public String label;

        private ConnectionType(String label) {
            this.label = label;
        }

        @Override public String toString() {
            return label;
        }
    }

    /**
     * Shared static state, false until readPermissions finds the permission granted.
     */
    public static boolean networkStateAllowed = false;

    public static void readPermissions(PermissionChecker permissionChecker) {
        NetworkUtils.networkStateAllowed = permissionChecker.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    public static ConnectionType getDefaultConnectionType(){
        return ConnectionType.Unknown;
    }


    public static ConnectionType getConnectionType(Context context){
        if (!networkStateAllowed){
            return getDefaultConnectionType();
        }

        if(!isConnected(context)){
            return ConnectionType.NotConnected;
        }

        if(isWifi(context)){
            return ConnectionType.Wifi;
        }

        if(isMobile(context)){
            return ConnectionType.Mobile;
        }

        if(isEthernet(context)){
            return ConnectionType.Ethernet;
        }

        // The checks run in a fixed order, so a connected network of any other type, such as a VPN
        // or Bluetooth link, falls through to here.
        return ConnectionType.Unknown;
    }

    public static String getMobileGeneration(Context context) {
        if(!networkStateAllowed){
            return null;
        }

        // Only a connected mobile network has a generation.
        if(!isMobile(context)){
            return null;
        }
        String ret = null;
        // The active network is read again here; if it dropped since isMobile, info is null and
        // so is the result.
        NetworkInfo info = getActiveNetworkInfo(context);
        if(info == null){
            return null;
        }
        // Maps the radio technology to a label: HSPA gives "Mobile_3G", LTE gives "Mobile_4G", and
        // any unlisted subtype gives null.
        switch (info.getSubtype()){
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_GSM:
                ret = "Mobile_2G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                ret = "Mobile_3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is grouped with the 4G types.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19: // LTE carrier aggregation, not public in the SDK
                ret = "Mobile_4G";
                break;
            case TelephonyManager.NETWORK_TYPE_NR:
                ret = "Mobile_5G";
                break;
            default:
                ret = null;
                break;
        }
        return ret;
    }


    public static boolean isConnected(Context context){
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isEthernet(Context context){
        NetworkInfo info = getActiveNetworkInfo(context);
        // Each type test also requires isConnected, so a network that is still connecting counts
        // as none of the types.
        return info != null && info.isConnected() && (ConnectivityManager.TYPE_ETHERNET == info.getType());
    }

    public static boolean isMobile(Context context){
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && (ConnectivityManager.TYPE_MOBILE == info.getType());
    }

    public static boolean isWifi(Context context){
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && (ConnectivityManager.TYPE_WIFI == info.getType());
    }

    public static NetworkInfo getActiveNetworkInfo(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active; every caller above checks for that.
        return cm.getActiveNetworkInfo();
    }
}
