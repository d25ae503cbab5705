/*
 * Process-wide mutable settings read by the rest of the SDK: sync intervals, buffer size, HTTP
 * timeout and retries, beacon scan periods, exit period, the foreground-service notification and
 * the syncing switches. Defaults come from Constants. Every setter writes straight into the single
 * instance, so each change is seen by everyone holding it. getSyncInterval is the one derived
 * value: an explicit interval wins, and otherwise the result falls back through the positioning
 * and analytics switches.
 */
package tech.galvero.sdk.location;

import android.app.Notification;

public class ZaptSDKOptions {

    /**
     * Null means no explicit interval, so getSyncInterval derives one. Once setSyncInterval has
     * been called, nothing sets it back to null.
     */
    private Integer syncInterval = null;
    private int syncIntervalInBackground = Constants.DEFAULT_SYNC_BACKGROUND;
    private int bufferSize = Constants.DEFAULT_ITEMS_BUFFER_SIZE;
    private Boolean enabled = true;
    private Boolean debug = false;
    private int httpTimeout = Constants.HTTP_TIMEOUT;
    private int httpRetries = Constants.HTTP_RETRIES;
    private long backgroundScanPeriod = Constants.BACKGROUND_SCAN_PERIOD;
    private long backgroundBetweenScanPeriod = Constants.BACKGROUND_BTW_SCAN_PERIOD;
    private long foregroundScanPeriod = Constants.FOREGROUND_SCAN_PERIOD;
    private long foregroundBetweenScanPeriod = Constants.FOREGROUND_BTW_SCAN_PERIOD;
    //Background power saving
    private Boolean foregroundServiceEnabled = false;
    private Notification foregroundNotification;
    /**
     * An Integer so that disableMonitoringUsingForegroundService can clear it to null.
     */
    private Integer foregroundNotificationId;
    // time to exit when beacon is no longer being seen
    private long exitPeriod = Constants.EXIT_PERIOD;

    /**
     * getSyncInterval does not read this switch; it reads only the positioning and analytics
     * switches.
     */
    private Boolean disableSyncing = false;
    private Boolean disableSyncingForPositioning = false;
    private Boolean disableSyncingForAnalytics = false;

    private static ZaptSDKOptions INSTANCE;

    /**
     * Protected so that instances come from getInstance, which keeps the first one for the life of
     * the process.
     */
    protected ZaptSDKOptions() {
    }

    public static ZaptSDKOptions getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ZaptSDKOptions();
        }
        return INSTANCE;
    }

    /**
     * Resolution order: an explicit value, then Constants.DEFAULT_SYNC_INTERVAL while positioning
     * sync is on, then 27000 while analytics sync is on, and otherwise Integer.MAX_VALUE. For
     * example, after ZaptSDK.setWebViewClient turns positioning sync off and analytics is left on,
     * the result is 27000. Both switches are unboxed, so they must be non-null here.
     */
    public int getSyncInterval() {
        if (syncInterval != null) {
            return syncInterval;
        }


        if (!getDisableSyncingForPositioning()) {
            return Constants.DEFAULT_SYNC_INTERVAL;
        }

        if (!getDisableSyncingForAnalytics()) {
            return 27000;
        }

        // Reached only when both positioning and analytics syncing are disabled.
        return Integer.MAX_VALUE;
    }

    /**
     * From here on this overrides every default based on the switches.
     */
    public void setSyncInterval(int syncInterval) {
        this.syncInterval = syncInterval;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public Boolean getDebug() {
        return debug;
    }

    public void setDebug(Boolean debug) {
        this.debug = debug;
    }

    public int getHttpRetries() {
        return httpRetries;
    }

    public void setHttpRetries(int httpRetries) {
        this.httpRetries = httpRetries;
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    public void setHttpTimeout(int httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    public long getBackgroundScanPeriod() {
        return backgroundScanPeriod;
    }

    public void setBackgroundScanPeriod(long backgroundScanPeriod) {
        this.backgroundScanPeriod = backgroundScanPeriod;
    }

    public long getBackgroundBetweenScanPeriod() {
        return backgroundBetweenScanPeriod;
    }

    public void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod) {
        this.backgroundBetweenScanPeriod = backgroundBetweenScanPeriod;
    }

    public long getExitPeriod() {
        return exitPeriod;
    }

    public void setExitPeriod(long exitPeriod) {
        this.exitPeriod = exitPeriod;
    }

    public long getForegroundScanPeriod() {
        return foregroundScanPeriod;
    }

    public void setForegroundScanPeriod(long foregroundScanPeriod) {
        this.foregroundScanPeriod = foregroundScanPeriod;
    }

    public long getForegroundBetweenScanPeriod() {
        return foregroundBetweenScanPeriod;
    }

    public void setForegroundBetweenScanPeriod(long foregroundBetweenScanPeriod) {
        this.foregroundBetweenScanPeriod = foregroundBetweenScanPeriod;
    }

    /**
     * Sets all three foreground-service fields together; the disable method below clears them
     * together.
     */
    public void enableMonitoringUsingForegroundService(Notification notification, int notificationId) {
        foregroundServiceEnabled = true;
        foregroundNotification = notification;
        foregroundNotificationId = notificationId;
    }

    public void disableMonitoringUsingForegroundService() {
        foregroundServiceEnabled = false;
        foregroundNotification = null;
        foregroundNotificationId = null;
    }

    /**
     * Boolean.TRUE.equals treats a null flag as false.
     */
    public Boolean isForegroundServiceEnabled() {
        return Boolean.TRUE.equals(foregroundServiceEnabled);
    }

    public Notification getForegroundNotification() {
        return foregroundNotification;
    }

    /**
     * Setting the notification or its id directly leaves foregroundServiceEnabled unchanged.
     */
    public void setForegroundNotification(Notification notification) {
        foregroundNotification = notification;
    }

    public Integer getForegroundNotificationId() {
        return foregroundNotificationId;
    }

    public void setForegroundNotificationId(Integer notificationId) {
        foregroundNotificationId = notificationId;
    }

    /**
     * A plain int default from Constants; unlike syncInterval it is not derived from the switches.
     */
    public int getSyncIntervalInBackground() {
        return syncIntervalInBackground;
    }

    public void setSyncIntervalInBackground(int syncIntervalInBackground) {
        this.syncIntervalInBackground = syncIntervalInBackground;
    }

    public Boolean getDisableSyncing() {
        return disableSyncing;
    }

    public void setDisableSyncing(Boolean disableSyncing) {
        this.disableSyncing = disableSyncing;
    }

    public Boolean getDisableSyncingForPositioning() {
        return disableSyncingForPositioning;
    }

    public void setDisableSyncingForPositioning(Boolean disableSyncingForPositioning) {
        this.disableSyncingForPositioning = disableSyncingForPositioning;
    }

    public Boolean getDisableSyncingForAnalytics() {
        return disableSyncingForAnalytics;
    }

    public void setDisableSyncingForAnalytics(Boolean disableSyncingForAnalytics) {
        this.disableSyncingForAnalytics = disableSyncingForAnalytics;
    }
}
