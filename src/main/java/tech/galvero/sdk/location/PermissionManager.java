package tech.galvero.sdk.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import org.altbeacon.beacon.BeaconManager;

/**
 * Util class to handle the Location and  Bluetooth permissions.
 */
public class PermissionManager {

    private Context context;

    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_BACKGROUND_LOCATION = 2;

    /**
     * Constructor.
     * @param context App context.
     */
    public PermissionManager(Context context) {
        this.context = context;
    }

    /**
     * When called, the user will need to give location access.
     * @param activity The currently focused app Activity.
     */
    protected void requestPermissions(final Activity activity) {
        // On API 23 and up, fine location is checked first, and background location is asked for
        // together with it.
        if (Build.VERSION.SDK_INT >= 23) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // When no rationale is due, the system dialog is shown. Otherwise the user has
                // refused before, so only an explanatory dialog pointing to the settings is shown
                // and no request is made.
                if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    activity.requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    }, PERMISSION_REQUEST_FINE_LOCATION);
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Funcionalidade Limitada");
                    builder.setMessage("Como não foi permitido o acesso a localização, esse app não vai conseguir te orientar. Para dar uma nova permissão vá em \"Configurações -> Aplicações -> Permissões\" e conceda a permissão de localização");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }

                    });
                    builder.show();
                }
            }
        } else {
            // Below API 23 this still calls Activity.requestPermissions and
            // shouldShowRequestPermissionRationale, which exist only from API 23.
            if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Funcionalidade Limitada");
                builder.setMessage("Como não foi permitido o acesso a localização, esse app não vai conseguir te orientar. Para dar uma nova permissão vá em \"Configurações -> Aplicações -> Permissões\" e conceda a permissão de localização");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }

                });
                builder.show();
            }
        }
    }


    /**
     * Requests the background location permission once fine location is granted, or requests
     * fine location first when it is not.
     *
     * @param activity The currently focused app Activity.
     * @param rationaleDialog Dialog shown on Android Q or later when a rationale for background
     * location should be shown; the permission is requested once it is dismissed.
     * @param noRationaleDialog Dialog shown on Android Q or later when background location is not
     * granted and no rationale should be shown. If this is null, nothing is shown.
     */
    protected void requestPermissionsBackground(final Activity activity, AlertDialog.Builder rationaleDialog, AlertDialog.Builder noRationaleDialog) {
        // Below API 23 nothing happens at all, unlike requestPermissions.
        if (Build.VERSION.SDK_INT >= 23) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // Background location is a separate permission only from Android Q, so it is
                // checked here only when fine location is already granted.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    if (activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        // The request waits until the rationale dialog is dismissed, so the user
                        // reads it first. The builder must not be null on this path.
                        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            rationaleDialog.setPositiveButton(android.R.string.ok, null);
                            rationaleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                            PERMISSION_REQUEST_BACKGROUND_LOCATION);
                                }

                            });
                            rationaleDialog.show();
                        }else{
                            if (noRationaleDialog != null){
                                noRationaleDialog.setPositiveButton(android.R.string.ok, null);
                                noRationaleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }

                                });
                                noRationaleDialog.show();
                            }
                        }
                    }
                }
            }else{
                // Fine location is missing, so it is asked for together with background location,
                // using the fine-location request code.
                if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    activity.requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    }, PERMISSION_REQUEST_FINE_LOCATION);
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Funcionalidade Limitada");
                    builder.setMessage("Como não foi permitido o acesso a localização, esse app não vai conseguir te orientar. Para dar uma nova permissão vá em \"Configurações -> Aplicações -> Permissões\" e conceda a permissão de localização");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }

                    });
                    builder.show();
                }
            }
        }
    }

    /**
     * Method needed to check if bluetooth is enabled.
     * @param deniedTitle An alternative title for the dialog to be displayed alerting the user that
     * bluetooth is not enabled. If this is null, "Bluetooth não está ativado" will be used.
     * @param deniedMessage An alternative message for the dialog to be displayed alerting the user
     * that bluetooth is not enabled. If this is null, "Habilite o bluetooth para ter a melhor
     * experiência" will be used.
     */
    protected void verifyBluetooth(String deniedTitle, String deniedMessage) {
        // checkAvailability throws a RuntimeException when the device has no Bluetooth LE. That
        // case gets its own dialog and ignores the custom title and message.
        try {
            if (!BeaconManager.getInstanceForApplication(this.context).checkAvailability()) {
                // Built on the stored context; showing it needs an Activity context, not an
                // application context.
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle((deniedTitle == null ? "Bluetooth não está ativado" : deniedTitle));
                builder.setMessage((deniedMessage == null ? "Habilite o bluetooth para ter a melhor experiência" : deniedMessage));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        } catch (RuntimeException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle("Bluetooth não está disponível");
            builder.setMessage("Sem bluetooth não é possível habilitar a localização indoor.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }
}
