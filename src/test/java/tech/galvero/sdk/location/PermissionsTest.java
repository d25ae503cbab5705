/*
 * Drives the SDK's permission and Bluetooth prompts against a test activity. Each check reads back
 * the last permission request the shadow activity recorded and the latest alert dialog's title or
 * message. Fine location is requested together with background location under request code 1, and
 * background location alone under code 2. A pending rationale turns a request into a dialog
 * instead. Helpers set grants, denials and rationale flags before each SDK call, so each assertion
 * sees whatever state was set last in that test.
 */
package tech.galvero.sdk.location;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

public class PermissionsTest extends SdkTestBase {

    /**
     * The activity handed to the SDK as the requester; lastRequest and the dialogs are read
     * through it.
     */
    private Activity activity;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Null until the SDK requests something on this activity, and it keeps only the most recent
     * request, so check it before the next call.
     */
    private PermissionsRequest lastRequest() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    /**
     * Returns null when no dialog was ever shown, so a test can assert that nothing appeared as
     * well as which title appeared.
     */
    private static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    /**
     * Makes shouldShowRequestPermissionRationale answer true for the permission, the case in which
     * the SDK shows an explanation instead of requesting.
     */
    private void rationale(String permission) {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
    }

    @Test
    public void initializeRequestingPermissionsAsksForLocationThenInitializes() {
        sdk.initializeRequestingPermissions("place-1", activity);

        // Code 1 with both location permissions is the combined request; isInitialized is already
        // true without any answer from the user.
        assertEquals(1, lastRequest().requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION}, lastRequest().requestedPermissions);
        assertTrue(sdk.isInitialized());
    }

    @Test
    public void aRationaleShowsTheLimitedDialogAndAGrantOrNoActivityAsksNothing() {
        // A null activity throws and nothing gets initialized, so the permission step runs before
        // initialize.
        assertThrows(IllegalStateException.class, () -> sdk.initializeRequestingPermissions("place-1", null));
        assertFalse(sdk.isInitialized());

        // With fine location granted there is nothing to ask: no request and no dialog.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        sdk.requestPermissions(activity);
        assertNull(lastRequest());
        assertNull(latestDialogTitle());

        // Denied with a rationale pending: the limited-functionality dialog appears and still no
        // request is made.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        rationale(ACCESS_FINE_LOCATION);
        sdk.requestPermissions(activity);
        assertNull(lastRequest());
        assertEquals("Funcionalidade Limitada", latestDialogTitle());
    }

    @Test
    public void backgroundLocationIsRequestedOnceTheRationaleDialogCloses() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        rationale(ACCESS_BACKGROUND_LOCATION);

        // With a background rationale pending, the first builder is shown and nothing is requested
        // until that dialog goes away.
        sdk.requestPermissionsBackground(activity, new AlertDialog.Builder(activity).setTitle("A"),
                new AlertDialog.Builder(activity).setTitle("B"));

        assertEquals("A", latestDialogTitle());
        assertNull(lastRequest());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Dialog dismiss callbacks run through the main looper, so it must be idled before the
        // code-2 background request is recorded.
        ShadowLooper.idleMainLooper();
        assertEquals(2, lastRequest().requestCode);
        assertArrayEquals(new String[]{ACCESS_BACKGROUND_LOCATION}, lastRequest().requestedPermissions);
    }

    @Test
    public void backgroundRequestShowsTheSecondDialogOrAsksForFineLocationFirst() {
        // A null activity throws before either builder is used.
        assertThrows(IllegalStateException.class, () -> sdk.requestPermissionsBackground(null, null, null));
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Fine granted, no rationale and no second builder: no dialog appears.
        sdk.requestPermissionsBackground(activity, null, null);
        assertNull(latestDialogTitle());

        // Without a rationale the second builder is the one shown, and background location is
        // still not requested directly.
        sdk.requestPermissionsBackground(activity, null, new AlertDialog.Builder(activity).setTitle("B"));
        assertEquals("B", latestDialogTitle());
        assertNull(lastRequest());

        // Without fine location the call falls back to the combined request with code 1.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        sdk.requestPermissionsBackground(activity, null, null);
        assertEquals(1, lastRequest().requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION}, lastRequest().requestedPermissions);
    }

    @Test
    public void verifyBluetoothWarnsWhenBluetoothIsOffOrMissing() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // Adapter on and Bluetooth LE present: no dialog, and null texts are accepted.
        sdk.verifyBluetooth(null, null);
        assertNull(latestDialogTitle());

        adapter.disable();
        // Adapter off with null texts gives the default title and message; texts passed in replace
        // them.
        sdk.verifyBluetooth(null, null);
        assertEquals("Bluetooth não está ativado", latestDialogTitle());
        assertEquals("Habilite o bluetooth para ter a melhor experiência",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        sdk.verifyBluetooth("Bluetooth off", "Turn it on");
        assertEquals("Bluetooth off", latestDialogTitle());

        // Without the Bluetooth LE feature a fixed title is shown even though custom texts are
        // passed, so those texts apply only to the adapter-off case.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        sdk.verifyBluetooth("Bluetooth off", "Turn it on");
        assertEquals("Bluetooth não está disponível", latestDialogTitle());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With no adapter at all, isEnabled reports false instead of failing.
        assertFalse(BluetoothManager.isEnabled(app));
    }
}
