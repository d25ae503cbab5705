/*
 * Sets up beacon scanning through the AltBeacon library. The constructor registers a parser, may
 * turn on foreground-service scanning, and binds to the library's service, which calls
 * onBeaconServiceConnect once it is connected. That callback applies scan timing and RSSI
 * filtering settings from the SDK options and constants. startMonitoring then attaches the shared
 * monitoring and range notifier singletons and starts both monitoring and ranging for one region.
 * The static running flag makes later connect callbacks return early, and stopMonitoring undoes
 * the region work, unbinds and disables foreground scanning.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;

public class BeaconConsumer implements org.altbeacon.beacon.BeaconConsumer {

    private Context context;
    private Region region;
    private BeaconManager beaconManager;
    private ZaptSDKOptions options;
    private LogManager logManager;
    /**
     * Static, so it is shared by every instance; once it is true, later service connections skip
     * configuration and do not register the notifiers again.
     */
    protected static Boolean running = false;


    public BeaconConsumer(Context context) {

        this.context = context;
        this.options = ZaptSDKContext.getInstance(context).getOptions();
        this.logManager = ZaptSDKContext.getInstance(context).getLogManager();

        // The region matches only the fixed UUID from Constants, with major and minor left null as
        // wildcards; the same region object is used to start and stop both monitoring and ranging.
        this.region = new Region(Constants.ZAPT_REGION_ID, Identifier.parse(Constants.UUID), null, null);
        this.beaconManager = BeaconManager.getInstanceForApplication(this.context.getApplicationContext());

        BeaconParser beaconParser = new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
        // Appends a parser for this layout to the manager's parser list; the manager is one per
        // application, so each construction adds another parser to the same list.
        beaconManager.getBeaconParsers().add(beaconParser);

        // This runs before bind below, and the null check skips it when the manager already holds
        // a notification, such as one set by an earlier instance.
        if (options.isForegroundServiceEnabled() && beaconManager.getForegroundServiceNotification() == null ) {
            beaconManager.enableForegroundServiceScanning(options.getForegroundNotification(), options.getForegroundNotificationId());
        }

        // Binding starts the library's scanning service, and the library then calls
        // onBeaconServiceConnect on this object; the bindService and unbindService overrides below
        // route the binding through the application context.
        this.beaconManager.bind(this);
        logManager.d("tech.galvero.sdk.location.ZaptSDK", "Initialized BeaconConsumer");
    }


    @Override
    public void onBeaconServiceConnect() {

        logManager.d("tech.galvero.sdk", "BEACON CONSUMER CONNECTED");
        // Only the first connect callback applies settings and notifiers; any later one returns
        // here.
        if (running) {
            return;
        }
        running = true;

        // Scan timing comes from the SDK options, while the tracking cache, tracking age and RSSI
        // sample expiry come from fixed constants.
        BeaconManager.setDebug(options.getDebug());
        BeaconManager.setRegionExitPeriod(options.getExitPeriod());
        beaconManager.setForegroundScanPeriod(options.getForegroundScanPeriod());
        beaconManager.setForegroundBetweenScanPeriod(options.getForegroundBetweenScanPeriod());
        beaconManager.setBackgroundScanPeriod(options.getBackgroundScanPeriod());
        beaconManager.setBackgroundBetweenScanPeriod(options.getBackgroundBetweenScanPeriod());

        BeaconManager.setUseTrackingCache(Constants.USE_TRACKING_CACHE);

        beaconManager.setMaxTrackingAge(Constants.MAX_TRACKING_AGE);
        // Using the running-average filter and giving it and RangedBeacon the same expiry means
        // the RSSI and distance values that reach the range notifier are averaged over the same
        // recent window of samples.
        BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
        RunningAverageRssiFilter.setSampleExpirationMilliseconds(Constants.SAMPLE_EXPIRATION_MILLI);
        RangedBeacon.setSampleExpirationMilliseconds(Constants.SAMPLE_EXPIRATION_MILLI);
        startMonitoring();

        logManager.d("tech.galvero.sdk.ZaptSDK", "Initialized successfully Zapt SDK");
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        // Binds through the application context, so the binding belongs to the application rather
        // than to whatever Context was passed to the constructor.
        return this.context.getApplicationContext().bindService(intent, serviceConnection, flags);
    }

    @Override
    public Context getApplicationContext() {
        return this.context.getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        getApplicationContext().unbindService(serviceConnection);
    }

    /**
     * The notifiers come from getInstance, so the same objects are registered each time.
     * Monitoring and ranging both start on the region; a RemoteException from either is logged,
     * and if monitoring fails, ranging is not attempted.
     */
    protected void startMonitoring(){

        logManager.d("tech.galvero.sdk", "starting monitoring region");
        BeaconSyncMonitoringNotifier monitoringNotifier = BeaconSyncMonitoringNotifier.getInstance(getApplicationContext());
        BeaconSyncRangeNotifier rangeNotifier = BeaconSyncRangeNotifier.getInstance(getApplicationContext());

        logManager.d("tech.galvero.sdk", "set monitoring notifier");
        this.beaconManager.addMonitorNotifier(monitoringNotifier);
        this.beaconManager.addRangeNotifier(rangeNotifier);

        try {

            this.beaconManager.startMonitoringBeaconsInRegion(this.region);
            this.beaconManager.startRangingBeaconsInRegion(this.region);

            logManager.d("tech.galvero.sdk", "started monitoring beacons in region " + this.region);
        } catch (RemoteException e) {
            logManager.e("tech.galvero.sdk","Error monitoring region", e);
        }
    }

    /**
     * Stops monitoring and ranging before unbinding from the service, then disables foreground
     * scanning. An IllegalStateException from that last step is caught on its own and only logged.
     * A RemoteException from the stop calls skips both the unbind and the foreground step.
     */
    public void stopMonitoring() {
        try {
            this.beaconManager.stopMonitoringBeaconsInRegion(this.region);
            this.beaconManager.stopRangingBeaconsInRegion(this.region);
            logManager.d("tech.galvero.sdk", "stopped monitoring and ranging beacons in region " + this.region);
            this.beaconManager.unbind(this);
            if (options.isForegroundServiceEnabled()) {
                try {
                    this.beaconManager.disableForegroundServiceScanning();
                } catch (IllegalStateException e) {
                    logManager.e("tech.galvero.sdk", "Error stopping monitoring region", e);
                }
            }
        } catch (RemoteException e) {
            logManager.e("tech.galvero.sdk", "Error stopping monitoring region", e);
        }
    }
}
