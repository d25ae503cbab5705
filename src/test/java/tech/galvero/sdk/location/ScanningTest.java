/*
 * Feeds ranging and monitoring callbacks straight into the notifiers the SDK registered on
 * AltBeacon's manager, then checks what comes out. The outputs checked are listener scans, WebView
 * script calls, publish and exit requests, Bluetooth restarts, and region binding across start and
 * stop. Because the range helper calls every registered range notifier, the SDK's filtering by
 * region, UUID and visitable id, its ordering by signal and its sync-interval bookkeeping all run
 * for real. Requests are read from the list the base class fills as Volley queues them.
 */
package tech.galvero.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import tech.galvero.sdk.location.distance.LogNormalShadowingModelDistanceCalculator;

public class ScanningTest extends SdkTestBase {

    /**
     * One entry per ranging cycle that reached listeners, each holding the beacons passed in that
     * call.
     */
    private final List<Collection<tech.galvero.sdk.location.beacon.Beacon>> scans = new ArrayList<>();

    @Test
    public void rangedBeaconsReachListenersStrongestFirst() throws Exception {
        sdk.addBeaconListener(scans::add);
        // A null listener is accepted and later skipped; the real listener still gets exactly one
        // call.
        sdk.addBeaconListener(null);
        sdk.initialize("place-1");

        // Minor 2 has another UUID and is dropped; the other two arrive ordered by average RSSI,
        // -60 before -80.
        range(REGION, beacon(Constants.UUID, 1, -80), beacon(OTHER_UUID, 2, -40), beacon(Constants.UUID, 3, -60));

        assertEquals(1, scans.size());
        List<tech.galvero.sdk.location.beacon.Beacon> beacons = new ArrayList<>(scans.get(0));
        assertEquals(2, beacons.size());
        // With one reading per beacon the average equals that reading.
        assertEquals(-60, beacons.get(0).getAvgRssi(), 0);
        JSONObject weakest = beacons.get(1).toJSON();
        // Major comes from the helper's fixed id2 of 7 and txPower from its fixed -59.
        assertEquals(Constants.UUID, weakest.getString("uuid"));
        assertEquals(7, weakest.getInt("major"));
        assertEquals(1, weakest.getInt("minor"));
        assertEquals(-80, weakest.getInt("rssi"));
        assertEquals(-59, weakest.getInt("txPower"));
    }

    @Test
    public void onlyTheSdkRegionAndUuidWithAVisitableIdReachListeners() {
        sdk.addBeaconListener(scans::add);
        sdk.initialize("place-1");

        // Each of these cycles is held back. The first has the SDK UUID but another region id, the
        // second another UUID, and the third no beacons. The last has a matching beacon but no
        // visitable id.
        range(new Region("other", Identifier.parse(Constants.UUID), null, null), beacon(Constants.UUID, 1, -60));
        range(REGION, beacon(OTHER_UUID, 2, -60));
        range(REGION);
        sdk.setVisitableId(null);
        range(REGION, beacon(Constants.UUID, 1, -60));

        assertTrue(scans.isEmpty());
    }

    @Test
    public void aWebViewGetsEachScanAndCanBeDetached() throws Exception {
        sdk.initialize("place-1");
        WebView first = new WebView(app);
        WebView second = new WebView(app);
        sdk.setWebViewClient(first);
        // A second WebView replaces the first, and a single listener stands for it, as the size
        // check below shows.
        sdk.setWebViewClient(second);

        range(REGION, beacon(Constants.UUID, 4, -70));

        // Attaching a WebView sets the positioning-sync opt-out on the shared options, which
        // defaults to false.
        assertTrue(options.getDisableSyncingForPositioning());
        assertNull(shadowOf(first).getLastEvaluatedJavascript());
        String script = shadowOf(second).getLastEvaluatedJavascript();
        // The page receives each scan as a call to onBeaconsFound with a JSON array of beacons in
        // Beacon.toJSON form.
        assertTrue(script.startsWith("onBeaconsFound(") && script.endsWith(")"));
        JSONArray page = new JSONArray(script.substring("onBeaconsFound(".length(), script.length() - 1));
        assertEquals(4, page.getJSONObject(0).getInt("minor"));
        assertEquals(1, sdk.getBeaconListeners().size());

        // Null detaches the WebView and removes its listener; removeBeaconListeners clears
        // ordinary listeners too.
        sdk.setWebViewClient(null);
        assertTrue(sdk.getBeaconListeners().isEmpty());
        sdk.addBeaconListener(scans::add);
        sdk.removeBeaconListeners();
        assertTrue(sdk.getBeaconListeners().isEmpty());

        // removeBeaconListeners also drops the WebView listener, but setting a WebView again
        // re-registers it and scans reach it.
        sdk.setWebViewClient(first);
        sdk.removeBeaconListeners();
        sdk.setWebViewClient(second);
        range(REGION, beacon(Constants.UUID, 5, -70));
        assertTrue(shadowOf(second).getLastEvaluatedJavascript().contains("\"minor\":5"));
    }

    @Test
    public void aRangingCycleUploadsMeasurementsNearestFirst() throws Exception {
        // With a 60000 interval, the two cycles below produce a single upload.
        options.setSyncInterval(60000);
        sdk.initialize("place-1");
        ZaptUserInfo user = sdk.getSdkContext().getUserInfo();
        user.setUserName("Ana");
        user.getData().put("tier", "gold");
        // With txPower -59 this calculator gives 1 for rssi -59 and 10 for rssi -83, the accuracy
        // values checked below.
        Beacon.setDistanceCalculator(new LogNormalShadowingModelDistanceCalculator());
        // Requests made by initialize or the flush are cleared so only the ranging cycles are
        // counted.
        BeaconSyncRangeNotifier.getInstance(app).flush();
        requests.clear();

        range(REGION, beacon(Constants.UUID, 1, -83), beacon(Constants.UUID, 2, -59));
        range(REGION, beacon(Constants.UUID, 1, -83));

        assertEquals(1, requests.size());
        Request<?> request = requests.get(0);
        assertTrue(request instanceof JsonObjectRequest);
        assertEquals("https://backend.location-api.example/publish", request.getUrl());
        assertEquals(Request.Method.POST, request.getMethod());
        JSONObject body = body(request);
        // Beacons sit under measurements.beacons, nearest first, with major and minor as strings
        // and rssi and accuracy as numbers.
        JSONArray beacons = body.getJSONObject("measurements").getJSONArray("beacons");
        JSONObject nearest = beacons.getJSONObject(0);
        assertEquals(Constants.UUID, nearest.getString("uuid"));
        assertEquals("7", nearest.getString("major"));
        assertEquals("2", nearest.getString("minor"));
        assertEquals(-59, nearest.getDouble("rssi"), 0);
        assertEquals(1, nearest.getDouble("accuracy"), 1e-9);
        assertEquals(10, beacons.getJSONObject(1).getDouble("accuracy"), 1e-9);
        assertEquals("sdk", body.getString("context"));
        assertEquals("place-1", body.getString("visitableId"));
        // Both sync opt-outs default to false and are sent as they stand.
        assertFalse(body.getBoolean("disableSyncingForPositioning"));
        assertFalse(body.getBoolean("disableSyncingForAnalytics"));
        assertEquals("android-id-1", body.getString("userId"));
        assertEquals("Ana", body.getString("userName"));
        assertEquals(user.getDeviceId(), body.getString("device"));
        assertTrue(body.getLong("timestamp") > 0);
        // Entries put in the user's data map are sent under userCategories.
        assertEquals("gold", body.getJSONObject("userCategories").getString("tier"));

        // createRangingRequest wraps an array of bodies in a JsonArrayRequest, unlike the
        // single-object publish request above.
        sdk.getSdkContext().getHttpService().createRangingRequest(new JSONArray().put(body));
        assertTrue(requests.get(1) instanceof JsonArrayRequest);
        assertEquals(body.toString(), new JSONArray(new String(requests.get(1).getBody(), "UTF-8")).getJSONObject(0).toString());
    }

    @Test
    public void syncFlagsAndIntervalsDecideWhetherACycleUploads() {
        options.setSyncInterval(60000);
        sdk.initialize("place-1");
        BeaconSyncRangeNotifier notifier = BeaconSyncRangeNotifier.getInstance(app);
        Beacon beacon = beacon(Constants.UUID, 1, -60);
        requests.clear();

        // The interval has not run out since initialize, so this cycle sends nothing.
        range(REGION, beacon);
        assertEquals("interval not over", 0, requests.size());

        // With -1 a foreground cycle uploads at once, while the 60000 background interval still
        // holds cycles when isRunningInBackground is true.
        options.setSyncInterval(-1);
        options.setSyncIntervalInBackground(60000);
        sdk.isRunningInBackground = true;
        range(REGION, beacon);
        assertEquals("background interval not over", 0, requests.size());
        sdk.isRunningInBackground = false;
        range(REGION, beacon);
        assertEquals(1, requests.size());

        // After flush the next cycle would upload, as in the previous test, so the flat count that
        // follows comes from the flags.
        options.setSyncInterval(60000);
        notifier.flush();
        // disableSyncing alone blocks uploads, and so do both per-purpose opt-outs together.
        options.setDisableSyncing(true);
        range(REGION, beacon);
        options.setDisableSyncing(false);
        options.setDisableSyncingForPositioning(true);
        options.setDisableSyncingForAnalytics(true);
        range(REGION, beacon);
        assertEquals("syncing disabled", 1, requests.size());

        // Analytics sync alone is enough for a cycle to upload.
        options.setDisableSyncingForAnalytics(false);
        range(REGION, beacon);
        assertEquals("analytics still syncs", 2, requests.size());
    }

    @Test
    public void enteringTheRegionRangesItOnceAndLeavingItReportsTheExit() throws Exception {
        sdk.initialize("place-1");
        sdk.getSdkContext().getUserInfo().setUserName("Ana");
        // Ranging started by initialize is stopped, so any ranging seen below comes from the
        // monitor callbacks.
        RangingManager.getInstance(app).stopRanging();
        MonitorNotifier notifier = beaconManager.getMonitoringNotifiers().iterator().next();

        // Neither the state reports nor entry into another region range anything. After entering
        // the SDK region there is exactly one ranged region and one notifier.
        notifier.didDetermineStateForRegion(0, REGION);
        notifier.didEnterRegion(new Region("other", Identifier.parse(OTHER_UUID), null, null));
        assertTrue(beaconManager.getRangedRegions().isEmpty());
        notifier.didDetermineStateForRegion(1, REGION);
        notifier.didEnterRegion(REGION);
        assertEquals(1, beaconManager.getRangedRegions().size());
        assertEquals(1, beaconManager.getRangingNotifiers().size());

        requests.clear();
        notifier.didExitRegion(new Region("other", Identifier.parse(OTHER_UUID), null, null));
        // An exit from a region with the SDK UUID is reported with that region's UUID and major,
        // though its region id differs from the SDK region's. The other UUID's exit sends nothing.
        notifier.didExitRegion(new Region("exit", Identifier.parse(Constants.UUID), Identifier.parse("7"), null));
        assertEquals(1, requests.size());
        assertEquals("https://analytics.location-api.example/visitExit", requests.get(0).getUrl());
        assertEquals(Request.Method.POST, requests.get(0).getMethod());
        JSONObject body = body(requests.get(0));
        assertEquals(Constants.UUID, body.getString("uuid"));
        assertEquals("7", body.getString("major"));
        assertEquals("android-id-1", body.getString("userId"));
        assertEquals("Ana", body.getString("userName"));
        assertEquals(sdk.getSdkContext().getUserInfo().getDeviceId(), body.getString("device"));
        assertEquals("place-1", body.getString("visitabeId"));
    }

    @Test
    public void bluetoothRestartsOnceAfter36EmptyCyclesAndABeaconResetsTheCount() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        sdk.initialize("place-1");

        // The beacon resets the empty-cycle count, so the 36 empty cycles after it leave the
        // adapter on and the 37th turns it off.
        emptyCycles(35);
        range(REGION, beacon(Constants.UUID, 1, -60));
        emptyCycles(36);
        assertTrue(adapter.isEnabled());
        emptyCycles(1);
        assertFalse(adapter.isEnabled());
        // About 2 s later the main looper turns the adapter back on.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertTrue(adapter.isEnabled());
        // Five more empty cycles do not turn it off again.
        emptyCycles(5);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void bluetoothRestartRetriesUntilTheAdapterReportsOff() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothManager.restart(app);
        adapter.enable(); // disabling has not completed: the adapter still reports on
        // The delayed check finds the adapter still on and leaves it on; once it reports off, the
        // next check after another 2 s turns it on.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertTrue(adapter.isEnabled());
        adapter.disable();
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertTrue(adapter.isEnabled());
    }

    /**
     * An empty cycle is a range call on the SDK region with no beacons.
     */
    private void emptyCycles(int count) {
        for (int i = 0; i < count; i++) {
            range(REGION);
        }
    }

    @Test
    public void stopEndsScanningAndInitializeStartsItAgain() {
        // stop before any initialize is allowed and leaves the SDK uninitialized.
        sdk.stop();
        assertFalse(sdk.isInitialized());
        sdk.initialize("place-1");
        sdk.stop();

        assertFalse(sdk.isInitialized());
        // stop unbinds and clears monitored and ranged regions; initializing again, even for
        // another place, restores both.
        assertFalse(beaconManager.isAnyConsumerBound());
        assertTrue(beaconManager.getMonitoredRegions().isEmpty());
        assertTrue(beaconManager.getRangedRegions().isEmpty());

        sdk.initialize("place-2");
        assertTrue(sdk.isInitialized());
        assertTrue(beaconManager.getMonitoredRegions().contains(REGION));
        assertTrue(beaconManager.getRangedRegions().contains(REGION));
    }

    @Test
    public void foregroundServiceScanningUsesTheNotificationUntilStop() {
        Intent intent = new Intent(app, BeaconService.class);
        // Binding to BeaconService is given a real service binder so foreground-service setup can
        // finish once the main looper runs.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                Robolectric.buildService(BeaconService.class, intent).create().get().onBind(intent));
        Notification notification = new Notification.Builder(app, "scan").build();
        // The notification and id 7 reach the beacon manager after initialize, and stop clears the
        // notification.
        options.enableMonitoringUsingForegroundService(notification, 7);

        sdk.initialize("place-1");
        ShadowLooper.idleMainLooper();
        assertSame(notification, beaconManager.getForegroundServiceNotification());
        assertEquals(7, beaconManager.getForegroundServiceNotificationId());
        assertTrue(beaconManager.getRangedRegions().contains(REGION));

        sdk.stop();
        assertNull(beaconManager.getForegroundServiceNotification());
    }

    @Test
    public void rangingByHandRangesTheRegionOnceAndStops() {
        RangingManager rangingManager = RangingManager.getInstance(app);
        rangingManager.startRanging();
        // A second start adds neither a region nor a notifier.
        rangingManager.startRanging();

        assertEquals(1, beaconManager.getRangedRegions().size());
        assertTrue(beaconManager.getRangedRegions().contains(REGION));
        assertEquals(1, beaconManager.getRangingNotifiers().size());

        rangingManager.stopRanging();
        assertTrue(beaconManager.getRangedRegions().isEmpty());
    }
}
