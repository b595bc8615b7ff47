package app.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the device's battery level.
 */
public class BatteryMonitor {
    public final Context context;

    public BatteryMonitor(Context context) {
        this.context = context;
    }

    /**
     * The charge as a fraction from 0 to 1, or -1 when the level is unknown.
     */
    public float getBatteryLevel() {
        // A null receiver just reads the sticky battery broadcast; nothing is registered, so
        // nothing needs unregistering.
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null) {
            return -1f;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1f;
        }
        // E.g. level 45 on scale 100 gives 0.45.
        return level / (float) scale;
    }
}
