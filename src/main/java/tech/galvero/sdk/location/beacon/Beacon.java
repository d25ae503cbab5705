package tech.galvero.sdk.location.beacon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ranged beacon as the SDK hands it to listeners and, as JSON, to a WebView page.
 */
public class Beacon {

    /**
     * The fields are write-only from outside apart from avgRssi. Everything else reaches callers
     * only through toJSON.
     */
    private String uuid;
    private int major;
    private int minor;
    private int rssi;
    private double avgRssi;
    private String name;
    private int txPower;
    private double distance;
    private String macAddress;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * This is the only getter. Listeners receive beacons ordered strongest first by this value.
     */
    public double getAvgRssi() {
        return avgRssi;
    }

    public void setAvgRssi(double avgRssi) {
        this.avgRssi = avgRssi;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Null values are left out; a value JSON cannot hold, such as NaN, ends the object there.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("major", major);
            json.put("minor", minor);
            json.put("rssi", rssi);
            // avgRssi and distance are the only doubles. A NaN in distance still keeps every key
            // before it, but drops macAddress.
            json.put("avgRssi", avgRssi);
            json.put("name", name);
            json.put("txPower", txPower);
            json.put("distance", distance);
            json.put("macAddress", macAddress);
        } catch (JSONException e) {
        }
        // This is returned even after a failed put, so callers get a partial object rather than an
        // exception.
        return json;
    }
}
