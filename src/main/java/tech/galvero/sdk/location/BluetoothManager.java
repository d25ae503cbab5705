package tech.galvero.sdk.location;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import java.util.Objects;

/**
 * Static helpers to read and power-cycle the Bluetooth adapter when ranging keeps finding nothing.
 */
public class BluetoothManager {
    private static final String TAG = "tech.galvero.sdk.BluetoothManager";
    private static boolean restarted;

    public static boolean isEnabled(Context context) {

        android.bluetooth.BluetoothManager systemService = (android.bluetooth.BluetoothManager) context.getSystemService(context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = systemService.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Needs a thread with a Looper, since the Handler is created on the calling thread.
     */
    public static void restart(Context context) {
        android.bluetooth.BluetoothManager systemService = (android.bluetooth.BluetoothManager) context.getSystemService(context.BLUETOOTH_SERVICE);

        LogManager logManager = ZaptSDKContext.getInstance(context).getLogManager();

        Objects.requireNonNull(systemService, "Cannot get BluetoothManager");
        BluetoothAdapter adapter = systemService.getAdapter();
        Handler mHandler = new Handler();

        logManager.d(TAG, "Restarting bluetooth");
        logManager.d(TAG, "Turning Bluetooth off.");

        if (adapter != null) {
            // The flag set here keeps the retry loop going; it is cleared only once enable is
            // called.
            restarted = true;
            BluetoothAdapter mAdapter = adapter;
            adapter.disable();
            tryToTurnBluetoothOn(mHandler, mAdapter);
        } else
            logManager.w(TAG, "Cannot restart bluetooth.  Manager is null.");

    }

    /**
     * Checks every 2000 ms and calls enable once the adapter reports it is off, because disable
     * completes asynchronously.
     */
    public static void tryToTurnBluetoothOn(Handler mHandler, BluetoothAdapter mAdapter) {
        if (restarted) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null && !mAdapter.isEnabled()) {
                        mAdapter.enable();
                        restarted = false;
                    } else {
                        if (mAdapter.isEnabled()) {
                            tryToTurnBluetoothOn(mHandler, mAdapter);
                        }
                    }
                }
            }, 2000);
        }
    }
}
