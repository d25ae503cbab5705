/*
 * Process-wide entry point that wires the SDK together. The first getInstance call builds the
 * instance from the shared ZaptSDKContext and takes its log manager, user info and HTTP service.
 * initialize records the visitable id, creates the beacon consumer and background manager, marks
 * the SDK initialized and posts a one-item init payload through the HTTP service. stop halts
 * monitoring and clears the flag. The map-link builders need initialize or setVisitableId to have
 * run first, because they throw while the visitable id is null. Beacon listeners are kept in a
 * set, which setWebViewClient also feeds with one reused web-view listener.
 */
package tech.galvero.sdk.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.webkit.WebView;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galvero.sdk.location.beacon.BeaconListener;

public class ZaptSDK {

    private static final String TAG = "tech.galvero.sdk.ZaptSDK";
    protected Boolean isRunningInBackground;
    private ZaptUserInfo userInfo;
    private Context context;
    /**
     * Set true by initialize and false by stop, and reported through isInitialized.
     */
    private Boolean initialized = false;
    /**
     * Replaced on every initialize call; stop only touches it once initialize has run at least
     * once.
     */
    private BeaconConsumer monitoringConsumer;
    private ZaptBackgroundManager zaptBackgroundManager;
    private HTTPService httpService;
    private BackgroundPowerSaver backgroundPowerSaver;
    private ZaptSDKContext sdkContext;
    /**
     * A HashSet, so adding the same listener twice keeps one entry.
     */
    private Set<BeaconListener> beaconListeners;
    /**
     * At most one web-view listener exists at a time; setWebViewClient reuses it and swaps its
     * WebView rather than building another.
     */
    private WebViewBeaconListener webViewBeaconListener;
    private LogManager logManager;
    private PermissionManager permissionManager;
    private String visitableId;
    private static ZaptSDK INSTANCE;

    /**
     * Takes its collaborators from the ZaptSDKContext singleton, so the SDK shares the same log
     * manager, user info and HTTP service as every other caller of that context.
     */
    protected ZaptSDK(Context context) {
        this.context = context;
        sdkContext = ZaptSDKContext.getInstance(context);
        logManager = sdkContext.getLogManager();
        userInfo = sdkContext.getUserInfo();
        httpService = sdkContext.getHttpService();
        beaconListeners = new HashSet<>();
        permissionManager = new PermissionManager(context);
    }

    /**
     * The context passed on the first call is the one kept; later calls return the same instance
     * and ignore their argument.
     */
    public static ZaptSDK getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ZaptSDK(context);
        }

        return INSTANCE;
    }

    /**
     * Calling this again replaces the consumer and background manager and sends another init
     * request. The visitable id is set first because createInitRequest reads it.
     */
    public void initialize(String visitableId) {
        logManager.d("tech.galvero.sdk.location.ZaptSDK", "Initializing Zapt SDK");
        setVisitableId(visitableId);
        monitoringConsumer = new BeaconConsumer(context);
        this.initialized = true;
        zaptBackgroundManager = new ZaptBackgroundManager(context);
        createInitRequest();
    }

    /**
     * Builds an array with one object, e.g. [{context:"sdk", timestamp:<ms since epoch>, deviceId,
     * userId, visitable}], and passes it to the HTTP service. A null visitableId leaves that key
     * out. A JSONException is logged and no request is sent.
     */
    private void createInitRequest() {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject body = new JSONObject();
            body.put("context", "sdk");
            body.put("timestamp", new Date().getTime());
            body.put("deviceId", userInfo.getDeviceId());
            body.put("userId", userInfo.getUserId());
            body.put("visitable", visitableId);
            jsonArray.put(body);
            httpService.createInitializeSDKRequest(jsonArray);
        } catch (JSONException e) {
            logManager.e(TAG, "Error when sending createInitRequest", e);
            e.printStackTrace();
        }
    }

    /**
     * Permissions are requested before initialization; a null activity throws in
     * requestPermissions, so initialize never runs.
     */
    public void initializeRequestingPermissions(String visitableId, Activity activity) {
        requestPermissions(activity);
        initialize(visitableId);
    }

    /**
     * Also resets the static BeaconConsumer.running flag, which all consumers share. Both steps
     * are skipped if initialize never ran, but initialized is cleared either way.
     */
    public void stop() {
        if (monitoringConsumer != null) {
            monitoringConsumer.stopMonitoring();
            BeaconConsumer.running = false;
        }

        this.initialized = false;
    }

    /**
     * The base map address gets placeId and userId appended by plain string concatenation.
     */
    public String getMapLink() {
        if (getVisitableId() == null) {
            throw new IllegalStateException("Method initialize must me called before");
        }
        return "https://app.mapsdk.example/#/map?placeId=" + getVisitableId() + "&userId=" + userInfo.getUserId();
    }

    /**
     * Inherits getMapLink's precondition and appends the interest id as one more query parameter.
     */
    public String getInterestLink(String interestId) {
        return getMapLink() + "&interestIdId=" + interestId;
    }

    /**
     * A null activity raises IllegalStateException here, before the permission manager is reached.
     */
    public void requestPermissions(Activity activity) {
        if (activity == null) {
            throw new IllegalStateException("Activity must not be null");
        }

        permissionManager.requestPermissions(activity);
    }

    public void requestPermissionsBackground(Activity activity, AlertDialog.Builder rationaleDialog, AlertDialog.Builder noRationaleDialog) {

        if (activity == null) {
            throw new IllegalStateException("Activity must not be null");
        }

        permissionManager.requestPermissionsBackground(activity, rationaleDialog, noRationaleDialog);
    }

    public void verifyBluetooth(String title, String body) {
        permissionManager.verifyBluetooth(title, body);
    }

    public String getVisitableId() {
        return visitableId;
    }

    public void setVisitableId(String visitableId) {
        this.visitableId = visitableId;
    }

    /**
     * Builds the same base link as getMapLink(), then adds "&key=value" for each entry in the
     * map's iteration order. For example, {lang=en} yields the base link followed by &lang=en. A
     * null map returns the plain link, and a null value is appended as the text null.
     */
    public String getMapLink(Map<String, String> params) {
        if (getVisitableId() == null) {
            throw new IllegalStateException("Method initialize must me called before");
        }
        String link = "https://app.mapsdk.example/#/map?placeId=" + getVisitableId() + "&userId=" + userInfo.getUserId();

        if (params != null) {
            for (String key : params.keySet()) {
                String value = params.get(key);
                link += "&" + key + "=" + value;
            }
        }

        return link;
    }

    public Boolean isInitialized() {
        return initialized;
    }

    public ZaptSDKContext getSdkContext() {
        return sdkContext;
    }

    /**
     * Only this reference changes; the log manager, user info and HTTP service copied in the
     * constructor stay as they were.
     */
    public void setSdkContext(ZaptSDKContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    public void addBeaconListener(BeaconListener listener) {
        if (listener != null) {
            beaconListeners.add(listener);
        }
    }

    /**
     * This also drops the web-view listener from the set, but webViewBeaconListener keeps its
     * reference, so a later setWebViewClient adds it back.
     */
    public void removeBeaconListeners() {
        if (beaconListeners.size() > 0)  {
            beaconListeners.clear();
        }
    }

    /**
     * Returns the live set, so changes a caller makes affect the listeners the SDK holds.
     */
    public Set<BeaconListener> getBeaconListeners() {
        return beaconListeners;
    }

    /**
     * A non-null WebView turns on disableSyncingForPositioning in the shared options, which
     * changes the default in ZaptSDKOptions.getSyncInterval. A null WebView detaches the listener
     * but leaves that option set.
     */
    public void setWebViewClient(WebView webView) {
        if (webView != null) {
            sdkContext.getOptions().setDisableSyncingForPositioning(true);
            if (webViewBeaconListener == null)  {
                webViewBeaconListener = new WebViewBeaconListener(context, webView);
            } else {
                webViewBeaconListener.setWebView(webView);
            }
            beaconListeners.add(webViewBeaconListener);
        } else {
            beaconListeners.remove(webViewBeaconListener);
            webViewBeaconListener = null;
        }
    }

    /**
     * Forwards to the AltBeacon BeaconManager of the application context; any exception is logged
     * and swallowed.
     */
    public void setBackground(boolean enabled) {
        try {
            BeaconManager.getInstanceForApplication(context.getApplicationContext()).setBackgroundMode(enabled);
        } catch (Exception e) {
            logManager.e(TAG, "Could not setBackground", e);
        }
    }

    /**
     * Each call builds a new BackgroundPowerSaver and keeps only the latest one in the field.
     */
    public void enablePowerSaver() {
        backgroundPowerSaver = new BackgroundPowerSaver(context);
    }
}
