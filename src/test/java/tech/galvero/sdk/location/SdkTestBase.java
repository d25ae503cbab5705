/*
 * Before each test this base clears singletons, gives the application Bluetooth LE and a fixed
 * ANDROID_ID, builds the SDK and records every request Volley queues. Subclasses drive the SDK
 * through helpers that build AltBeacon beacons, call every registered range notifier and parse
 * request bodies.
 */
package tech.galvero.sdk.location;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.altbeacon.beacon.service.ScanJobScheduler;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Gives every test a fresh process: Robolectric keeps static fields between tests, so the SDK's
 * and AltBeacon's singletons are cleared, then the SDK is built on this test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * A UUID other than the SDK's, for beacons and regions the SDK must ignore.
     */
    static final String OTHER_UUID = "11111111-2222-3333-4444-555555555555";
    /**
     * The region the SDK monitors and ranges: its region id and UUID, with any major and minor.
     */
    static final Region REGION = new Region(Constants.ZAPT_REGION_ID, Identifier.parse(Constants.UUID), null, null);

    Application app;
    ZaptSDK sdk;
    ZaptSDKOptions options;
    BeaconManager beaconManager;
    /**
     * Filled in queue order by the listener below; tests clear it to count only later requests.
     */
    final List<Request<?>> requests = new ArrayList<>();

    @Before
    public void newProcess() throws Exception {
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Bluetooth LE is declared present so the SDK's feature checks pass unless a test turns it
        // off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The fixed ANDROID_ID that tests expect as userId.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        sdk = ZaptSDK.getInstance(app);
        options = sdk.getSdkContext().getOptions();
        beaconManager = BeaconManager.getInstanceForApplication(app);
        // The queue field is private, so reflection reaches it to add a listener that sees each
        // request as it is queued.
        Field queue = HTTPService.class.getDeclaredField("queue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(sdk.getSdkContext().getHttpService())).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                requests.add(request);
            }
        });
    }

    /**
     * Sets to null every static, non-final field whose type is its own class; other statics are
     * untouched, which is why BeaconConsumer.running and AltBeacon's distance calculator are reset
     * by hand.
     */
    static void resetSingletons() throws Exception {
        for (Class<?> c : Arrays.asList(ZaptSDK.class, ZaptSDKContext.class, ZaptSDKOptions.class, HTTPService.class,
                ZaptUserInfo.class, BeaconSyncRangeNotifier.class, BeaconSyncMonitoringNotifier.class, RangingManager.class,
                BeaconManager.class, MonitoringStatus.class, ScanJobScheduler.class)) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        BeaconConsumer.running = false;
        Beacon.setDistanceCalculator(null);
    }

    /**
     * Every beacon built here has major 7 and txPower -59; only UUID, minor and rssi vary.
     */
    static Beacon beacon(String uuid, int minor, int rssi) {
        return new Beacon.Builder().setId1(uuid).setId2("7").setId3(String.valueOf(minor))
                .setRssi(rssi).setTxPower(-59).build();
    }

    /**
     * Calls each notifier registered at this moment; with no beacons this is an empty cycle.
     */
    void range(Region region, Beacon... beacons) {
        for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), region);
        }
    }

    /**
     * For single-object bodies only; array bodies are parsed with JSONArray where they are read.
     */
    static JSONObject body(Request<?> request) throws Exception {
        return new JSONObject(new String(request.getBody(), "UTF-8"));
    }
}
