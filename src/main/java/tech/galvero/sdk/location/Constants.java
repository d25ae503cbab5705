package tech.galvero.sdk.location;

public interface Constants {


    /**
     * Scan timing values are in milliseconds.
     */
    Long FOREGROUND_SCAN_PERIOD = 1000l;

    Long FOREGROUND_BTW_SCAN_PERIOD = 0l;

    Long BACKGROUND_SCAN_PERIOD = 5000l;

    Long BACKGROUND_BTW_SCAN_PERIOD = 30000l;

    Boolean USE_TRACKING_CACHE = true;

    // The default maximum period a monitored region will be in memory after it is no longer detected.
    long EXIT_PERIOD = 20000L;

    // The default time Rssi will be remembered for RunningAverageRSSIFilters.
    Long SAMPLE_EXPIRATION_MILLI = 7000l;

    // Time in Millisec of Beacon Tracking.
    int MAX_TRACKING_AGE = 5000;

    // The Default time which the SDK will cache not live informations about beacons
    int DEFAULT_SYNC_INTERVAL = 900;

    // The Default sync interval while the app is in background
    int DEFAULT_SYNC_BACKGROUND = -1;

    // The Default size of the buffer with items that the SDK will cache not live informations about beacons
    int DEFAULT_ITEMS_BUFFER_SIZE = 60;

    String MEASUREMENTS_ENDPOINT = "https://measurements.example/publish";

    String SDK_INIT_ENDPOINT = "https://analytics.example/initializeSDK";

    String EXIT_REGION_ENDPOINT = "https://analytics.example/visitExit";

    String ZAPT_WEB_ENDPOINT = "https://webapp.example/#/map";

    /**
     * Lowercase on purpose; ranged UUIDs are lowercased before being compared to it.
     */
    String UUID = "0428c59e-25b7-4e9d-b3cd-d126a46e6e9d";

    String ZAPT_REGION_ID = "tech.galvero.sdk.location.DefaultBeaconRegion";

    String ZAPT_SDK_PREFERENCES = "ZAPT_SDK_PREFERENCES";

    int HTTP_RETRIES = 3;

    /**
     * 15*60 = 900.
     */
    int HTTP_TIMEOUT = 15*60;
}
