/*
 * Estimates distance from signal strength with a natural-exponential path-loss model. It prints
 * both the distance and the signal level computed back from it. main runs one sample calculation.
 */
package tech.galvero.sdk.location.distance;

import org.altbeacon.beacon.distance.DistanceCalculator;

public class PowerLoglDistanceCalculator implements DistanceCalculator {
    /**
     * {@inheritDoc}
     */
    @Override
    public double calculateDistance(int txPower, double rssi) {

        double measuredPower = txPower;
        double pathLossExponentFactor = -10.2;
        // With main's inputs, (-75 + 64) / -10.2 is about 1.078, so the result is e^1.078, about
        // 2.94.
        double equationPower = (rssi - measuredPower) / pathLossExponentFactor;
        double accuracy = Math.pow(Math.E, equationPower);
        System.out.println(accuracy);

        // ln ( r / r0 ) = ( L − L0 ) / −10eta
        // Log equation: L = L0 −10eta·ln (r/r0)
        double logEquation = measuredPower + (pathLossExponentFactor * Math.log(accuracy));
        System.out.println(logEquation);

        return accuracy;

    }

    public static void main(String[] args) {
        PowerLoglDistanceCalculator powerCalculator = new PowerLoglDistanceCalculator();
        double result = powerCalculator.calculateDistance(-64, -75);
        System.out.println(result);

    }



}
