/*
 * Handles each ranging cycle once a visitable ID is set. It counts empty cycles to decide when to
 * restart Bluetooth, filters the ranged beacons to the SDK UUID, and passes them to registered
 * BeaconListeners sorted by strongest average RSSI. When allowed, it also queues a measurement
 * record for the server. Records collect in bufferJSON and are sent when the buffer grows past the
 * configured size or the sync interval has passed since lastCloudSync; reset then makes the next
 * record start a fresh buffer. flush sets lastCloudSync to zero to force a send on the next
 * qualifying cycle.
 */
package tech.galvero.sdk.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galvero.sdk.location.beacon.BeaconListener;

public class BeaconSyncRangeNotifier implements RangeNotifier {

    private static final String TAG = "tech.galvero.sdk.BeaconSyncRangeNotifier";
    /**
     * The count stops at this value: after 36 consecutive empty cycles, the 37th empty cycle
     * restarts Bluetooth once.
     */
    private static final int TOTAL_CYCLES_WITHOUT_BEACONS = 36;
    private static BeaconSyncRangeNotifier instance;
    private BeaconManager beaconManager;
    /**
     * Epoch milliseconds of the last send. It starts at construction time, so the first send waits
     * a full interval, and flush sets it to 0.
     */
    private Long lastCloudSync;
    private Context context;
    private LogManager logManager;
    private JSONArray bufferJSON;
    /**
     * Set after a send to mark that bufferJSON holds records already sent and must be replaced
     * before the next record is added.
     */
    private boolean reset = false;
    private HTTPService httpService;
    private ZaptUserInfo user;
    private ZaptSDKOptions options;
    private ZaptSDK zaptSDK;
    private int cyclesWithoutBeacons = 0;
    /**
     * Limits the Bluetooth restart to one per run of empty cycles; it is cleared as soon as any
     * beacon is seen again.
     */
    private boolean hasMedicAnalysed = false;


    protected BeaconSyncRangeNotifier(Context context) {

        this.context = context;
        this.beaconManager = BeaconManager.getInstanceForApplication(context);
        this.reset = false;
        this.bufferJSON = new JSONArray();
        this.options = ZaptSDKContext.getInstance(context).getOptions();
        this.httpService = ZaptSDKContext.getInstance(context).getHttpService();
        this.logManager = ZaptSDKContext.getInstance(context).getLogManager();
        this.user = ZaptSDKContext.getInstance(context).getUserInfo();
        this.lastCloudSync = new Date().getTime();
        this.zaptSDK = ZaptSDK.getInstance(this.context);

    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        // With no visitable ID, the cycle does nothing beyond logging, not even the Bluetooth
        // health count.
        String visitableID = this.zaptSDK.getVisitableId();

        logManager.d(TAG, "didRangeBeaconsInRegion called");

        if (visitableID != null) {

            // verify if bluetooth is ok
            checkBluetoothHealth(collection);

            // Only callbacks for the SDK's own region that contain beacons go further; an empty
            // callback stops after the health check.
            if (Constants.ZAPT_REGION_ID.equals(region.getUniqueId()) && collection != null && collection.size() > 0) {

                List<Beacon> beacons = new ArrayList<>();

                for(Beacon b : collection){
                    // Lowercases the identifier before comparing, so a beacon matches only if
                    // Constants.UUID is also lowercase.
                    if(b.getId1() != null && b.getId1().toString().toLowerCase().equals(Constants.UUID)) {
                        beacons.add(b);
                    }
                }
                if(beacons.size() == 0){
                    return;
                }

                //Notify beacons found to listeners
                logManager.d(TAG, "notifyBeacons");
                notifyBeacons(beacons);
                // Check if app is running in background
                boolean runningInBackground = this.zaptSDK.isRunningInBackground == Boolean.TRUE;

                // Get current time in milliseconds
                long currTime = new Date().getTime();

                // In the foreground every cycle goes on. In the background a cycle goes on only
                // once getSyncIntervalInBackground milliseconds have passed since the last send:
                // with 60000 and a send 45000 ms ago it is skipped, while a negative value such as
                // -1 lets every cycle through.
                if (!runningInBackground || (currTime - lastCloudSync) >= options.getSyncIntervalInBackground()) {

                    // Get currentPosition
                    getCurrentPositionIPS(beacons);

                } else {
                    logManager.d(TAG, "Not syncing because it is in background and is not time yet");
                }
            }
        } else {
            logManager.e(TAG, "VisitableId is null");
        }
    }


    /**
     * Counts consecutive empty callbacks, taken before any UUID filtering, and any beacon at all
     * resets the count and re-arms the restart. Trace: 36 empty cycles bring the count to 36, the
     * 37th calls BluetoothManager.restart once, and further empty cycles do nothing until a beacon
     * appears.
     */
    private void checkBluetoothHealth(Collection<Beacon> collection) {

        if (collection != null && collection.size() > 0) {
            logManager.d(TAG, "Medic - beacon found");
            cyclesWithoutBeacons = 0;
            hasMedicAnalysed = false;
        } else {
            if (cyclesWithoutBeacons >= TOTAL_CYCLES_WITHOUT_BEACONS) {
                if (!hasMedicAnalysed) {
                    logManager.d(TAG, "Medic - analysing bluetooth");
                    hasMedicAnalysed = true;
                    BluetoothManager.restart(context);
                }
            } else {
                cyclesWithoutBeacons++;
                logManager.d(TAG, "Medic - No beacon found. Incrementing " + cyclesWithoutBeacons);
            }
        }
    }

    /**
     * Converts library beacons to the SDK's own Beacon type only when at least one listener is
     * registered; rssi is the running average cut to an int, and major and minor are read from the
     * second and third identifiers.
     */
    private void notifyBeacons(Collection<Beacon> beaconsProvided){
        boolean hasListeners = true;
        Set<BeaconListener> listeners = this.zaptSDK.getBeaconListeners();

        if (listeners == null) {
            hasListeners = false;
        }
        // When listeners is null, hasListeners is already false, so the short-circuit never calls
        // size on null.
        hasListeners = hasListeners && listeners.size() > 0;

        if (hasListeners) {
            List<tech.galvero.sdk.location.beacon.Beacon> collection = new ArrayList<>();
            for (Beacon beacon : beaconsProvided) {
                tech.galvero.sdk.location.beacon.Beacon item = new tech.galvero.sdk.location.beacon.Beacon();
                item.setUuid(beacon.getId1().toString());
                item.setMajor(beacon.getId2().toInt());
                item.setMinor(beacon.getId3().toInt());
                item.setRssi((int)beacon.getRunningAverageRssi());
                item.setAvgRssi(beacon.getRunningAverageRssi());
                item.setName(beacon.getBluetoothName());
                item.setTxPower(beacon.getTxPower());
                item.setDistance(beacon.getDistance());
                item.setMacAddress(beacon.getBluetoothAddress());
                collection.add(item);
            }

            // Sorts descending by avgRssi by comparing b2 against b1, so -55 comes before -70 and
            // the strongest signal is first; null items would sort ahead of non-null ones.
            Collections.sort(collection, new Comparator<tech.galvero.sdk.location.beacon.Beacon>() {
                @Override
                public int compare(tech.galvero.sdk.location.beacon.Beacon b1, tech.galvero.sdk.location.beacon.Beacon b2) {
                    if (b2 == null) {
                        return 1;
                    }
                    if (b1 == null) {
                        return -1;
                    }
                    return Double.compare(b2.getAvgRssi(), b1.getAvgRssi());
                }
            });

            // Notify listeners with the beacons sorted by signal strength
            for (BeaconListener listener : listeners) {
                listener.onScan(collection);
            }
        }
    }

    /**
     * Builds one measurement record from the cycle's beacons, adds it to the buffer, and sends the
     * buffer if it is too large or the sync interval has passed. The outer gate also requires that
     * syncing is not disabled, that positioning or analytics syncing is enabled, and that more
     * than getSyncInterval milliseconds have passed since lastCloudSync.
     */
    private void getCurrentPositionIPS(Collection<Beacon> collection) {

        synchronized(this) {

            boolean isSDKSyncEnabled = !options.getDisableSyncingForAnalytics();
            // True unless both analytics and positioning syncing are disabled.
            isSDKSyncEnabled = !options.getDisableSyncingForPositioning() || isSDKSyncEnabled;

            // Check if the beacon vector is not empty
            boolean hasBeaconsToSync = collection != null && collection.size() > 0;

            boolean disableSync = options.getDisableSyncing();

            // Check if the time is over
            long intervalTime = this.options.getSyncInterval();

            // Strictly greater than the interval, while the send check below uses >=; with an
            // interval of 900 and exactly 900 ms elapsed, this gate stays closed.
            boolean timeOver = (lastCloudSync == null) || (new Date().getTime() - lastCloudSync) > intervalTime;

            if (!disableSync && isSDKSyncEnabled && hasBeaconsToSync && timeOver) {

                logManager.d(TAG, "RangeNotifier total beacons found: " + collection.size());

                // Gets the beacon with lowest distance (nearest of user)
                List<Beacon> sortedBeacons = new ArrayList<>(collection);
                Beacon nearestBeacon;
                try {
                    // Ascending by estimated distance, so index 0 is the nearest beacon and the
                    // JSON array lists beacons from nearest to farthest.
                    Collections.sort(sortedBeacons, new Comparator<Beacon>() {
                        @Override
                        public int compare(Beacon b1, Beacon b2) {
                            if (b2 == null) {
                                return 1;
                            }
                            if (b1 == null) {
                                return -1;
                            }
                            return Double.compare(b1.getDistance(), b2.getDistance());
                        }
                    });
                } catch (Exception e) {
                    logManager.e(TAG, "Error when sorting: ", e);
                }
                nearestBeacon = sortedBeacons.get(0);


                logManager.d(TAG, "Nearest beacon: " + nearestBeacon.getId2() + "_" + nearestBeacon.getId3() + ", distance: " + nearestBeacon.getDistance());
                try {


                    // Body shape: a measurements.beacons array plus context, visitableId, both
                    // sync flags, optional user fields, a timestamp, and userCategories copied
                    // from the user's data map.
                    JSONObject body = new JSONObject();
                    JSONArray beaconsArray = new JSONArray();

                    // Creates beacons to send to the server
                    for (Beacon b : sortedBeacons) {
                        JSONObject beaconJSON = getBeaconJSON(b);
                        beaconsArray.put(beaconJSON);
                    }

                    JSONObject measurements = new JSONObject();
                    measurements.put("beacons", beaconsArray);
                    body.put("measurements", measurements);

                    body.put("context", "sdk");
                    body.put("visitableId", this.zaptSDK.getVisitableId());
                    body.put("disableSyncingForPositioning", options.getDisableSyncingForPositioning());
                    body.put("disableSyncingForAnalytics", options.getDisableSyncingForAnalytics());

                    String userId = this.user.getUserId();
                    String userName = this.user.getUserName();
                    String device = this.user.getDeviceId();
                    Map<String, String> categories = this.user.getData();

                    // A failure here is logged and the record is still buffered, without the
                    // fields that come after the failing one.
                    try {
                        if (userId != null) {
                            body.put("userId", userId);
                        }

                        if (userName != null) {
                            body.put("userName", userName);
                        }

                        if (device != null) {
                            body.put("device", device);
                        }

                        body.put("timestamp", new Date().getTime());

                        if (categories != null) {
                            JSONObject jsonCategories = new JSONObject();

                            for (String key : categories.keySet()) {
                                jsonCategories.put(key, categories.get(key));
                            }
                            body.put("userCategories", jsonCategories);
                        }

                    } catch (Exception e) {
                        logManager.e(TAG, "exception", e);
                    }

                    // Reset the buffer after a previous send
                    if (reset && bufferJSON.length() > 0) {
                        synchronized(this) {
                            bufferJSON = new JSONArray("[]");
                            reset = false;
                            logManager.d(TAG, "Resetting buffer");
                        }
                    }

                    // Add beacon signal to Buffer
                    bufferJSON = bufferJSON.put(body);

                    // Get time since last time the SDK has sent server the beacon signals
                    long timeSinceLastSend = new Date().getTime() - lastCloudSync;
                    logManager.d(TAG, "Interval from last time sent: " + timeSinceLastSend);

                    // Check interval selected by SDK User to sync data with server
                    long syncInterval = options.getSyncInterval();
                    logManager.d(TAG, "Sync interval: " + syncInterval);

                    // Try to sync data with the server if got over time selected by SDK User or got over due buffer size
                    if (bufferJSON.length() > options.getBufferSize() || timeSinceLastSend >= syncInterval) {

                        logManager.d(TAG, "Sending beacon signals to Zapt server");
                        logManager.d(TAG, "Buffer size " + bufferJSON.length());

                        // If there is only one beacon signal in Buffer, send it without an array
                        if (bufferJSON.length() == 1) {
                            httpService.createRangingRequest(bufferJSON.getJSONObject(0));
                        } else {
                            httpService.createRangingRequest(bufferJSON);
                        }

                        // Records the send time and sets reset; the buffer is cleared only when
                        // the next record arrives, so until then it still holds the records just
                        // sent.
                        lastCloudSync = new Date().getTime();
                        reset = true;
                    } else {
                        logManager.d(TAG, "Not sending. Adding to buffer");
                    }
                } catch (JSONException e) {
                    logManager.e(TAG, "Error when sending beacon signals to Zapt server", e);
                }
            } else if (options.getDisableSyncing()) {
                logManager.d(TAG, "Disabled sync");
            } else {
                logManager.d(TAG, "No beacon found");
            }
        }
    }



    /**
     * Major and minor are sent as strings and rssi is the running average; if a put fails, the
     * object is returned with the fields added so far.
     */
    private JSONObject getBeaconJSON(Beacon beacon){
        JSONObject b = new JSONObject();
        try {
            b.put("uuid", beacon.getId1().toString());
            b.put("major", beacon.getId2().toString());
            b.put("minor", beacon.getId3().toString());
            b.put("rssi", beacon.getRunningAverageRssi());
            b.put("accuracy", beacon.getDistance());
        } catch (JSONException e) {
            logManager.e(TAG, "Error when tried to build JSON body to request to Zapt server", e);
        }
        return b;
    }

    /**
     * Lazy singleton without synchronization; the first caller's Context is used to fetch every
     * service and is kept for the instance's lifetime.
     */
    public static BeaconSyncRangeNotifier getInstance(Context context) {
        if (BeaconSyncRangeNotifier.instance == null) {
            instance = new BeaconSyncRangeNotifier(context);
        }
        return instance;
    }

    /**
     * With lastCloudSync at 0, the elapsed time equals the current epoch time, so the next cycle
     * that reaches getCurrentPositionIPS passes every time check and sends, in the background too.
     */
    public void flush() {
        logManager.d(TAG, "Flush - marking to sync data in the next cycle");
        lastCloudSync = 0L;
    }

    @Override
    public boolean equals(Object obj) {
        // Any two instances compare equal, so lookups that rely on equals match any instance of
        // this class.
        return obj instanceof BeaconSyncRangeNotifier;
    }
}
