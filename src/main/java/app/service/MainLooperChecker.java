/*
 * Compares the calling thread's Looper with the main Looper; a thread without a Looper gets false.
 */
package app.service;

import android.os.Looper;

public class MainLooperChecker implements UiExecutor.MainThreadChecker {
    @Override
    public boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
