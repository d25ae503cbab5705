/*
 * Turns a calibrated transmit power and a measured signal strength into an estimated distance,
 * using a log-distance path-loss formula with exponent 2.4.
 */
package tech.galvero.sdk.location.distance;

import org.altbeacon.beacon.distance.DistanceCalculator;

public class LogNormalShadowingModelDistanceCalculator implements DistanceCalculator {

    /**
     * {@inheritDoc}
     */
    @Override
    public double calculateDistance(int txPower, double rssi) {
        // A zero RSSI means there is no reading, so -1 reports an unknown distance.
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        if (rssi == txPower) {
            return 1.0;
        }

        double rssiOffset = 0.0;
        double pathLossFactor = 2.4;
        // For example, txPower -59 and rssi -71 give 12/24 = 0.5, and 10^0.5 is about 3.16.
        double equation = (txPower + rssiOffset - rssi) / (10*pathLossFactor);
        double accuracy = Math.pow(10d, equation);

        return accuracy;
    }


}
