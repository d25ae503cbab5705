/*
 * Starts and stops AltBeacon ranging for a region matched by a beacon UUID, sending results to the
 * shared BeaconSyncRangeNotifier. The logger and options come from ZaptSDKContext when the single
 * instance is built through getInstance. The no-argument methods use the region id and UUID from
 * Constants.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.os.RemoteException;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

public class RangingManager {

    private LogManager logManager;
    private ZaptSDKOptions options;
    private Context context;
    private static RangingManager INSTANCE;

    protected RangingManager(Context context)
    {
        this.context = context;
        this.logManager = ZaptSDKContext.getInstance(context).getLogManager();
        this.options = ZaptSDKContext.getInstance(context).getOptions();
    }

    public void startRanging() {
        // Uses the context stored at construction, not any context passed to later getInstance
        // calls.
        this.startRanging(this.context, Constants.ZAPT_REGION_ID, Constants.UUID);
    }

    public void stopRanging() {
        this.stopRanging(this.context, Constants.ZAPT_REGION_ID);
    }

    public static RangingManager getInstance(Context context)
    {
        if (RangingManager.INSTANCE == null){
            RangingManager.INSTANCE =
                    new RangingManager(context);
        }
        return RangingManager.INSTANCE;
    }

    public void startRanging(Context context, String regionName, String uuid)
    {
        logManager.d("tech.galvero.sdk","starting looking for tags BLE (ranging)");

        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);

        // Only the UUID is fixed; the null second and third identifiers let beacons with any
        // values there match this region.
        Region region = new Region(regionName,
                Identifier.parse(uuid), null, null);

        BeaconSyncRangeNotifier rangeNotifier = BeaconSyncRangeNotifier.getInstance(context);

        logManager.d("tech.galvero.sdk","set range notifier");
        // Skipping regions already being ranged keeps the notifier from being added again and
        // ranging from being restarted.
        if (!beaconManager.getRangedRegions().contains(region)) {
            beaconManager.addRangeNotifier(rangeNotifier);
            try {
                beaconManager.startRangingBeaconsInRegion(region);
                logManager.d("tech.galvero.sdk","started ranging beacons in region");
            } catch (RemoteException e) {
                // The region stays unranged after a failure, so a later call will retry because
                // the guard check will not find it.
                e.printStackTrace();
                logManager.e("tech.galvero.sdk","Error ranging region",e);
            }
        }

    }

    public void stopRanging(Context context, String regionToStop)
    {
        try {
            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
            // The region is rebuilt with Constants.UUID whatever region name is given, and the
            // range notifier stays registered after stopping.
            Region region = new Region(regionToStop,
                    Identifier.parse(Constants.UUID), null, null);
            beaconManager.stopRangingBeaconsInRegion(region);
            logManager.d("tech.galvero.sdk","stopped ranging region : " + regionToStop);
        } catch(RemoteException e) {
            // A failure here is logged only at debug level.
            logManager.d("tech.galvero.sdk","error stopping ranging region");
        }
    }
}
