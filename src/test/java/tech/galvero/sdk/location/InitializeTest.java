/*
 * Checks that initializing with a place id binds AltBeacon to monitor and range the SDK region,
 * using the scan timings set on the options and a running-average RSSI filter. It also checks that
 * exactly one POST announcing the SDK is queued. That request's body is a JSON array holding one
 * object with the context, place, ANDROID_ID, device id and a positive timestamp.
 */
package tech.galvero.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class InitializeTest extends SdkTestBase {

    @Test
    public void initializeBindsMonitorsAndRangesTheRegionAndAnnouncesTheSdk() throws Exception {
        // These values are expected on the beacon manager once initialize runs, so they must be
        // set on the options before the call.
        options.setForegroundScanPeriod(1500);
        options.setBackgroundBetweenScanPeriod(45000);
        options.setExitPeriod(12000);

        sdk.initialize("place-1");

        assertTrue(sdk.isInitialized());
        assertTrue(beaconManager.getMonitoredRegions().contains(REGION));
        assertTrue(beaconManager.getRangedRegions().contains(REGION));
        assertEquals(1500, beaconManager.getForegroundScanPeriod());
        assertEquals(45000, beaconManager.getBackgroundBetweenScanPeriod());
        assertEquals(12000, BeaconManager.getRegionExitPeriod());
        assertEquals(RunningAverageRssiFilter.class, BeaconManager.getRssiFilterImplClass());

        // The list holds every request the base class saw queued, so this counts all HTTP calls
        // initialize made.
        assertEquals(1, requests.size());
        Request<?> request = requests.get(0);
        assertEquals("https://analytics.location-api.example/initializeSDK", request.getUrl());
        assertEquals(Request.Method.POST, request.getMethod());
        JSONArray array = new JSONArray(new String(request.getBody(), "UTF-8"));
        assertEquals(1, array.length());
        JSONObject body = array.getJSONObject(0);
        assertEquals("sdk", body.getString("context"));
        assertEquals("place-1", body.getString("visitable"));
        // The base class writes android-id-1 into the secure settings, so userId is taken from
        // ANDROID_ID.
        assertEquals("android-id-1", body.getString("userId"));
        assertEquals(sdk.getSdkContext().getUserInfo().getDeviceId(), body.getString("deviceId"));
        assertTrue(body.getLong("timestamp") > 0);
    }
}
