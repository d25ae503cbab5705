/*
 * Reacts to region monitoring events for the SDK's beacon UUID. Entering the region, or a state
 * report of INSIDE, starts ranging through RangingManager, and leaving it posts an exit record
 * through the HTTP service. Events for regions whose first identifier is null or differs from
 * Constants.UUID are ignored. One instance is created lazily through getInstance and keeps the
 * services it fetched from the SDK context when it was built.
 */
package tech.galvero.sdk.location;

import android.content.Context;

import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconSyncMonitoringNotifier implements MonitorNotifier {

    private static final String TAG = "tech.galvero.sdk.BeaconSyncMonitoringNotifier";
    private Context context;
    private static BeaconSyncMonitoringNotifier instance;
    private LogManager logManager;
    private HTTPService httpService;
    private ZaptUserInfo userInfo;

    protected BeaconSyncMonitoringNotifier(Context context) {
        this.context = context;
        httpService = ZaptSDKContext.getInstance(this.context).getHttpService();
        logManager = ZaptSDKContext.getInstance(context).getLogManager();
        userInfo = ZaptSDKContext.getInstance(context).getUserInfo();
    }
    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        // Only INSIDE reports are forwarded, so a state callback at startup acts like an entry;
        // OUTSIDE reports are not turned into exits here.
        if(region.getId1() != null && region.getId1().toString().equals(Constants.UUID) && state == INSIDE) {
            didEnterRegion(region);
        }
    }

    @Override
    public void didEnterRegion(Region region) {

        logManager.d(TAG, "Entered in a region of beacons: "+region);
        // Compares the identifier's string form with Constants.UUID exactly, unlike the range
        // notifier, which lowercases it first.
        if(region.getId1() != null && region.getId1().toString().equals(Constants.UUID)) {
            logManager.d(TAG, "Entered in a region of beacons from Zapt. Start ranging now!");
            RangingManager.getInstance(context).startRanging();
        }
    }

    @Override
    public void didExitRegion(Region region) {
        if(region.getId1() != null && region.getId1().toString().equals(Constants.UUID)) {
            logManager.d(TAG, "Exited a region of beacons from Zapt.");

            // Optional fields are added only when non-null; the region built in BeaconConsumer has
            // a null major, so major is left out for that region.
            JSONObject body = new JSONObject();
            try {
                body.put("uuid", region.getId1().toString());

                if (region.getId2() != null) {
                    body.put("major", region.getId2());
                }

                if (userInfo.getUserId() != null) {
                    body.put("userId", userInfo.getUserId());
                }

                if (userInfo.getUserName() != null) {
                    body.put("userName", userInfo.getUserName());
                }

                if (userInfo.getDeviceId() != null) {
                    body.put("device", userInfo.getDeviceId());
                }

                body.put("visitabeId", ZaptSDK.getInstance(context).getVisitableId());

            } catch (JSONException e) {
                logManager.e(TAG, "Error build exit json request: ", e);
            }
            // If a put fails, the error is logged and the partly built body is still sent.
            httpService.createExitRegionRequest(body);
        }
    }

    /**
     * Lazy singleton without synchronization; the Context of the first caller is kept for the
     * instance's lifetime and later contexts are ignored.
     */
    public static BeaconSyncMonitoringNotifier getInstance(Context context) {
        if (BeaconSyncMonitoringNotifier.instance == null) {
            instance = new BeaconSyncMonitoringNotifier(context);
        }
        return instance;
    }

    /**
     * Any two instances compare equal, so a lookup that relies on equals, such as removal from a
     * collection, matches any instance of this class.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof BeaconSyncMonitoringNotifier;
    }
}
