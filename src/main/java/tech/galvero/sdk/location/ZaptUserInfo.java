/*
 * Identifies the device user and persists that identity as one JSON string in the SDK's private
 * SharedPreferences. getInstance first tries recover, which parses the stored JSON through
 * fromJSON, and builds a fresh instance only when nothing usable comes back. The static log
 * manager must be set beforehand, because recovery logs through it. userId falls back to the
 * platform ANDROID_ID and deviceId to a manufacturer/model/platform/OS string; both are computed
 * lazily and cached. commit writes the current state back, and clear wipes the preference file and
 * resets the name and categories in memory.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ZaptUserInfo {

    /**
     * The single preferences key under which the whole user record is stored.
     */
    private static final String ZAPT_USER_INFO_KEY = "ZAPT_USER_INFO_KEY";
    private static final String ANDROID_PLATFORM = "Android";
    private String userId;
    private String userName;
    private String deviceId;
    private String visitableId;
    /**
     * Exposed through two getters and reset to an empty HashMap by clear.
     */
    private Map<String, String> categories;
    private Context context;

    /**
     * Static and shared by all instances; ZaptSDKContext sets it before calling getInstance.
     */
    private static LogManager logManager;
    private static ZaptUserInfo INSTANCE;

    /**
     * The two getters fill userId and deviceId right away, including when fromJSON builds an
     * instance, and fromJSON then overwrites them with the stored values.
     */
    protected ZaptUserInfo(Context context) {
        this.context = context;
        this.userId = getUserId();
        this.deviceId = getDeviceId();
        this.categories = new HashMap<>();
    }

    /**
     * Reads ANDROID_ID on first use and caches it; if the platform returns null, the next call
     * reads it again.
     */
    public String getUserId() {
        if (userId == null) {
            userId = getUuid(context);
        }
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Built once and cached. For example, maker M, model X1 and OS release 13 give
     * M_X1_Android_13.
     */
    public String getDeviceId() {
        if (deviceId == null) {
            deviceId = (String.format("%s_%s_%s_%s", getManufacturer(), getModel(), ANDROID_PLATFORM, getOSVersion()));
        }
        return deviceId;
    }

    /**
     * Public, and uses the context passed in rather than the stored one.
     */
    public String getUuid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getManufacturer() {
        return Build.MANUFACTURER;
    }

    private String getModel() {
        return Build.MODEL;
    }

    private String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    @Deprecated
    public Map<String, String> getCategories() {
        return categories;
    }

    /**
     * Returns the same live map as getCategories, so edits made through either end up in the next
     * commit.
     */
    public Map<String, String> getData() {
        return categories;
    }

    /**
     * Accepts null, in which case toJSON leaves out the categories key.
     */
    public void setCategories(Map<String, String> categories) {
        this.categories = categories;
    }

    /**
     * apply queues the write asynchronously and reports no errors, so the second log marks the
     * queuing, not the disk write.
     */
    public void commit() {
        SharedPreferences preferences = context.getSharedPreferences(Constants.ZAPT_SDK_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Saving user locally");
        editor.putString(ZAPT_USER_INFO_KEY, toJSON());
        editor.apply();
        logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Saved user locally");
    }

    /**
     * Returns null when nothing is stored or when the stored JSON fails to parse; in both cases
     * getInstance creates a fresh user.
     */
    public static ZaptUserInfo recover(Context context, LogManager logManager) {
        ZaptUserInfo userInfo = null;
        logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Recovering user locally");
        SharedPreferences preferences = context.getSharedPreferences(Constants.ZAPT_SDK_PREFERENCES, Context.MODE_PRIVATE);
        String userJSON = preferences.getString(ZAPT_USER_INFO_KEY, null);
        if (userJSON != null) {
            userInfo = ZaptUserInfo.fromJSON(userJSON, context);
            logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Recovered user locally");
        }
        return userInfo;
    }

    /**
     * JSONObject.put drops keys whose value is null. The userName put has its own catch so that
     * its failure keeps the other fields. Any other JSONException returns the literal text null.
     */
    public String toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("userId", userId);
            json.put("deviceId", deviceId);
            json.put("visitableId", visitableId);
            try {
                json.put("userName", userName);
            } catch (JSONException e) {
            }
            if (categories != null){
                json.put("categories", new JSONObject(categories));
            }
            return json.toString();
        } catch (JSONException e) {
            return "null";
        }
    }

    /**
     * userId, deviceId and visitableId are required: if one is missing, getString throws and the
     * whole parse returns null. userName and categories are optional, each with its own catch, so
     * their absence keeps the other fields. Each category value is read back as a string.
     */
    protected static ZaptUserInfo fromJSON(String userJSON, Context context){
        try{
            JSONObject userInfo = new JSONObject(new JSONTokener(userJSON));
            ZaptUserInfo zaptUserInfo = new ZaptUserInfo(context);
            zaptUserInfo.userId = userInfo.getString("userId");
            zaptUserInfo.deviceId = userInfo.getString("deviceId");
            zaptUserInfo.visitableId = userInfo.getString("visitableId");

            try {
                zaptUserInfo.userName = userInfo.getString("userName");
            } catch (JSONException e) {}

            try {
                JSONObject categories = userInfo.getJSONObject("categories");
                if (categories != null) {
                    Iterator<String> iterator = categories.keys();
                    if (iterator != null) {
                        while(iterator.hasNext()) {
                            String key = iterator.next();
                            zaptUserInfo.categories.put(key, categories.getString(key));
                        }
                    }
                }
            } catch (JSONException e) {
                logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Could not get user categories");
            }

            return zaptUserInfo;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The first result is cached for the process, and the context passed to later calls is
     * ignored.
     */
    public static ZaptUserInfo getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = ZaptUserInfo.recover(context, logManager);
            if (INSTANCE == null) {
                INSTANCE = new ZaptUserInfo(context);
            }
        }

        return INSTANCE;
    }

    public static void setLogManager(LogManager logManager) {
        ZaptUserInfo.logManager = logManager;
    }

    /**
     * editor.clear removes every key in the SDK preference file, not just the user record, and
     * commit writes synchronously. userId, deviceId and visitableId stay in memory, so a later
     * commit stores them again.
     */
    public void clear() {
        SharedPreferences preferences = context.getSharedPreferences(Constants.ZAPT_SDK_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();

        setCategories(new HashMap<>());
        setUserName(null);
    }

    public String getVisitableId() {
        return this.visitableId;
    }

    /**
     * Kept in memory and saved only through toJSON during commit.
     */
    public void setVisitableId(String visitableId) {
        this.visitableId = visitableId;
    }
}
