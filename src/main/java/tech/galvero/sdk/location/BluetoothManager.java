/*
 * Static helpers for the device's Bluetooth adapter: isEnabled reports whether an adapter exists
 * and is on, and restart turns the adapter off and schedules it to be turned back on. Turning it
 * back on polls through a Handler every 2000 ms. While the adapter still reports enabled, the
 * check is rescheduled; once it reports disabled, it is enabled and the static restarted flag is
 * cleared.
 */
package tech.galvero.sdk.location;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import java.util.Objects;

public class BluetoothManager {
    private static final String TAG = "tech.galvero.sdk.BluetoothManager";
    /**
     * Set by restart and cleared once enable is called; tryToTurnBluetoothOn schedules a check
     * only while it is true.
     */
    private static boolean restarted;

    public static boolean isEnabled(Context context) {

        android.bluetooth.BluetoothManager systemService = (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = systemService.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static void restart(Context context) {
        android.bluetooth.BluetoothManager systemService = (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        LogManager logManager = ZaptSDKContext.getInstance(context).getLogManager();

        Objects.requireNonNull(systemService, "Cannot get BluetoothManager");
        BluetoothAdapter adapter = systemService.getAdapter();
        // A Handler built this way binds to the calling thread's Looper, so restart has to run on
        // a thread that has one, and the delayed checks run on that same thread.
        Handler handler = new Handler();

        logManager.d(TAG, "Restarting bluetooth");
        logManager.d(TAG, "Turning Bluetooth off.");

        if (adapter != null) {
            restarted = true;
            adapter.disable();
            tryToTurnBluetoothOn(handler, adapter);
        } else
            logManager.w(TAG, "Cannot restart bluetooth.  Manager is null.");

    }

    /**
     * Example: if disable takes effect after 3 s, the check at 2 s still sees the adapter enabled
     * and reschedules, and the check at 4 s finds it off and calls enable.
     */
    public static void tryToTurnBluetoothOn(Handler handler, BluetoothAdapter adapter) {
        if (restarted) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && !adapter.isEnabled()) {
                        adapter.enable();
                        restarted = false;
                    } else {
                        if (adapter.isEnabled()) {
                            tryToTurnBluetoothOn(handler, adapter);
                        }
                    }
                }
            }, 2000);
        }
    }
}
