/*
 * Covers SDK state outside scanning: map and interest links, and background state from the
 * activity lifecycle and screen broadcasts. It also covers saving and recovering the user record,
 * the derived sync interval, swapping options, debug-gated logging and the two distance
 * calculators. One test calls resetSingletons mid-test so the saved user is read back as a new
 * process would.
 */
package tech.galvero.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import tech.galvero.sdk.location.distance.LogNormalShadowingModelDistanceCalculator;
import tech.galvero.sdk.location.distance.PowerLoglDistanceCalculator;

public class SdkStateTest extends SdkTestBase {

    @Test
    public void mapLinksCarryThePlaceUserParamsAndInterest() {
        // Links need the place id, so each link method throws before initialize.
        assertThrows(IllegalStateException.class, sdk::getMapLink);
        assertThrows(IllegalStateException.class, () -> sdk.getMapLink(Collections.singletonMap("floor", "2")));
        assertThrows(IllegalStateException.class, () -> sdk.getInterestLink("i9"));

        sdk.initialize("place-1");

        // The base link carries the place and the ANDROID_ID set by the base class; extra params,
        // then the interest id, are appended as query parameters.
        String link = "https://app.mapsdk.example/#/map?placeId=place-1&userId=android-id-1";
        assertEquals(link, sdk.getMapLink());
        // A null params map gives the plain link.
        assertEquals(link, sdk.getMapLink(null));
        assertEquals(link + "&floor=2", sdk.getMapLink(Collections.singletonMap("floor", "2")));
        assertEquals(link + "&interestIdId=i9", sdk.getInterestLink("i9"));
    }

    @Test
    public void lifecycleAndSetBackgroundDriveTheBackgroundState() {
        sdk.initialize("place-1");
        // The flag is a nullable Boolean that stays null until the lifecycle or inference decides
        // it.
        assertNull(sdk.isRunningInBackground);

        // Bringing an activity up sets it to false, and pausing sets it to true.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Boolean.FALSE, sdk.isRunningInBackground);
        activity.pause();
        assertEquals(Boolean.TRUE, sdk.isRunningInBackground);

        // setBackground switches AltBeacon's background mode directly; with the power saver on,
        // resuming the activity switches it back to foreground.
        sdk.setBackground(false);
        assertFalse(beaconManager.getBackgroundMode());
        sdk.setBackground(true);
        assertTrue(beaconManager.getBackgroundMode());
        sdk.enablePowerSaver();
        activity.resume();
        assertFalse(beaconManager.getBackgroundMode());
    }

    @Test
    public void backgroundIsInferredOnlyWhileTheStateIsUnknown() {
        ZaptBackgroundManager manager = new ZaptBackgroundManager(app);
        manager.enableDefaultBackgroundStateInference();
        assertNull(sdk.isRunningInBackground);
        // A screen-off broadcast received after inference is enabled marks the app as in
        // background.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.TRUE, sdk.isRunningInBackground);

        // A known value is kept even on a non-interactive device; once reset to null, enabling
        // inference reads that state and sets true.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        sdk.isRunningInBackground = false;
        manager.enableDefaultBackgroundStateInference();
        assertEquals(Boolean.FALSE, sdk.isRunningInBackground);
        sdk.isRunningInBackground = null;
        manager.enableDefaultBackgroundStateInference();
        assertEquals(Boolean.TRUE, sdk.isRunningInBackground);
    }

    @Test
    public void userInfoIsSavedRecoveredInANewProcessAndCleared() throws Exception {
        ZaptUserInfo user = sdk.getSdkContext().getUserInfo();
        // The device id is built from manufacturer, model and Android release, and the user id is
        // the ANDROID_ID.
        assertEquals(Build.MANUFACTURER + "_" + Build.MODEL + "_Android_" + Build.VERSION.RELEASE, user.getDeviceId());
        assertEquals("android-id-1", user.getUserId());
        user.setVisitableId("place-1");
        user.setUserName("Ana");
        user.getData().put("tier", "gold");
        // commit writes to the SDK's shared preferences; resetSingletons then drops the in-memory
        // objects so getInstance must read them back.
        user.commit();

        resetSingletons();
        ZaptUserInfo recovered = ZaptSDK.getInstance(app).getSdkContext().getUserInfo();
        assertNotSame(user, recovered);
        assertEquals("android-id-1", recovered.getUserId());
        assertEquals(user.getDeviceId(), recovered.getDeviceId());
        assertEquals("place-1", recovered.getVisitableId());
        assertEquals("Ana", recovered.getUserName());
        assertEquals("gold", recovered.getData().get("tier"));

        // clear empties the preferences file as well as the in-memory name and data.
        recovered.clear();
        assertTrue(app.getSharedPreferences(Constants.ZAPT_SDK_PREFERENCES, 0).getAll().isEmpty());
        assertNull(recovered.getUserName());
        assertTrue(recovered.getData().isEmpty());
    }

    @Test
    public void aSavedUserMissingAnIdRecoversAsNull() {
        // No visitable id was set before commit, and recover then returns null instead of a
        // partial user.
        ZaptUserInfo user = sdk.getSdkContext().getUserInfo();
        user.setUserName("Ana");
        user.commit();

        assertNull(ZaptUserInfo.recover(app, sdk.getSdkContext().getLogManager()));
    }

    @Test
    public void syncIntervalFollowsTheExplicitValueOrTheSyncFlags() {
        ZaptSDKOptions options = new ZaptSDKOptions();
        // The default is 900, the positioning opt-out raises it to 27000, both opt-outs give
        // Integer.MAX_VALUE, and an explicit value wins over the flags.
        assertEquals(900, options.getSyncInterval());
        options.setDisableSyncingForPositioning(true);
        assertEquals(27000, options.getSyncInterval());
        options.setDisableSyncingForAnalytics(true);
        assertEquals(Integer.MAX_VALUE, options.getSyncInterval());
        options.setSyncInterval(5);
        assertEquals(5, options.getSyncInterval());
    }

    @Test
    public void newOptionsReachTheLoggerAndTheHttpService() {
        ZaptSDKOptions replacement = new ZaptSDKOptions();
        replacement.setDebug(true);
        replacement.setHttpTimeout(1234);
        // Options set on the context reach the logger and the HTTP service: debug output appears
        // under the ZaptSDK class-name tag, and the request queued by initialize uses the 1234
        // timeout.
        sdk.getSdkContext().setOptions(replacement);
        ShadowLog.clear();

        sdk.initialize("place-1");

        assertFalse(ShadowLog.getLogsForTag("tech.galvero.sdk.location.ZaptSDK").isEmpty());
        assertEquals(1234, requests.get(0).getRetryPolicy().getCurrentTimeout());
    }

    @Test
    public void logManagerWritesOnlyWhileDebugIsOn() {
        ZaptSDKOptions options = new ZaptSDKOptions();
        // Debug is read from the options on each call, so turning it on after construction takes
        // effect.
        LogManager logManager = new LogManager(options);
        ShadowLog.clear();
        logManager.d("tag", "hidden");
        logManager.e("tag", "hidden", new RuntimeException());
        assertTrue(ShadowLog.getLogsForTag("tag").isEmpty());

        options.setDebug(true);
        // A null message is written as the text null.
        logManager.w("tag", null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("tag");
        assertEquals(1, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("null", logs.get(0).msg);
    }

    @Test
    public void distanceCalculatorsFollowTheirModels() {
        LogNormalShadowingModelDistanceCalculator logNormal = new LogNormalShadowingModelDistanceCalculator();
        // With tx -59, an rssi of -83 gives 10 and an rssi of 0 gives -1; equal tx and rssi give
        // 1.
        assertEquals(10, logNormal.calculateDistance(-59, -83), 1e-9);
        assertEquals(-1, logNormal.calculateDistance(-59, 0), 0);
        assertEquals(1, logNormal.calculateDistance(-70, -70), 0);
        // For tx -64 and rssi -75 the power-log model gives about 2.94.
        assertEquals(2.94, new PowerLoglDistanceCalculator().calculateDistance(-64, -75), 0.005);
    }

    @Test
    public void powerLogMainPrintsTheStepsAndTheDistance() {
        // System.out is swapped to capture what main prints, and the finally block restores it
        // even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            PowerLoglDistanceCalculator.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // main prints three lines: a distance near 2.94, the rssi -75.0, then the same distance
        // again.
        String[] lines = printed.toString().trim().split("\\R");
        assertEquals(3, lines.length);
        assertEquals(2.94, Double.parseDouble(lines[0]), 0.005);
        assertEquals("-75.0", lines[1]);
        assertEquals(lines[0], lines[2]);
    }
}
