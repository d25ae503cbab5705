package tech.galvero.sdk.location.distance;

import org.altbeacon.beacon.distance.DistanceCalculator;

public class LogNormalShadowingModelDistanceCalculator implements DistanceCalculator {

    /**
     * {@inheritDoc}
     */
    @Override
    public double calculateDistance(int txPower, double rssi) {
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        // An RSSI equal to txPower means the reference distance, so return 1 directly.
        if (rssi == txPower) {
            return 1.0;
        }

        Double pootsRssiOffset = Double.valueOf(0.0);
        Double pootsPathLossFactor = Double.valueOf(2.4);
        // Worked example: txPower -59, rssi -83 gives (-59 - -83) / 24 = 1.0, so the distance is
        // 10.
        Double equation = ((double) txPower + pootsRssiOffset - rssi) / (10*pootsPathLossFactor);
        double accuracy = Math.pow(10d, equation);

        return accuracy;
    }


}
