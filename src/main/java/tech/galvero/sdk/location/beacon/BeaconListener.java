/*
 * Callback interface that receives the beacons found by each scan.
 */
package tech.galvero.sdk.location.beacon;

import java.util.Collection;

public interface BeaconListener {
    void onScan(Collection<Beacon> beacons);
}
