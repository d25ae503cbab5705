package tech.galvero.sdk.location;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

/**
 * Tracks whether the application is in the background or foreground and stores the result in
 * the ZaptSDK.
 */
public class ZaptBackgroundManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Tracks foreground and background by counting resumed activities, and keeps the result in
     * zaptSDK.isRunningInBackground.
     */
    private static final String TAG = "BackgroundPowerSaver";
    private final ZaptSDK zaptSDK;
    private LogManager logManager;
    private int activeActivityCount = 0;
    private final Context applicationContext;

    /**
     * Command this class to listen for changes in whether the app is in the background or foreground.
     *
     * @param context
     */
    public ZaptBackgroundManager(Context context) {
        // Casting to Application requires the context's application context to be the Application
        // object.
        this.applicationContext = context.getApplicationContext();
        this.zaptSDK = ZaptSDK.getInstance(applicationContext);
        this.logManager = ZaptSDKContext.getInstance(context).getLogManager();
        ((Application) applicationContext).registerActivityLifecycleCallbacks(this);
        if (Build.VERSION.SDK_INT < 18) {
            logManager.w(TAG, "BackgroundPowerSaver requires API 18 or higher.");
        }
    }

    public void onActivityResumed(Activity activity) {
        // Resumes and pauses can arrive out of balance; a count still below 1 after incrementing
        // is reset to 1.
        if (++activeActivityCount < 1) {
            logManager.d(TAG, "reset active activity count on resume.  It was " + activeActivityCount);
            activeActivityCount = 1;
        }
        // Null in isRunningInBackground means not yet known. A resume always sets foreground.
        zaptSDK.isRunningInBackground = false;
        logManager.d(TAG, "activity resumed: "+activity+" active activities: " + activeActivityCount);
    }

    public void onActivityPaused(Activity activity) {
        activeActivityCount--;
        logManager.d(TAG, "activity paused: "+activity+" active activities: " + activeActivityCount);
        // Background mode starts only when no activity is still resumed. For example, pausing A
        // before B resumes drops the count from 1 to 0 and sets background, and the resume of B
        // then sets foreground again.
        if (activeActivityCount < 1) {
            logManager.d(TAG, "setting background mode");
            zaptSDK.isRunningInBackground = true;
        }
    }

    /**
     * Not required method from app lifecycle
     * @param activity
     * @param savedInstanceState
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    /**
     * Not required method from app lifecycle
     * @param activity
     * @param savedInstanceState
     */
    public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {

    }

    /**
     * Not required method from app lifecycle
     * @param activity
     */
    public void onActivityStarted(Activity activity) {

    }

    /**
     * Not required method from app lifecycle
     * @param activity
     */
    public void onActivityStopped(Activity activity) {

    }

    /**
     * Not required method from app lifecycle
     * @param activity
     */
    public void onActivityDestroyed(Activity activity) {

    }




    /**
     * Call at startup to detect that the application is not in the foreground now, when it was
     * started from an application.onCreate or while the screen is off.
     */
    public void enableDefaultBackgroundStateInference() {
        // If unspecified, we assume the use case is that we are in the background if either
        // the app was launched from an application.onCreate (indicating it was a background launch)
        // or if the screen is off
        if (zaptSDK.isRunningInBackground == null) {
            // Inference runs only while the state is still null, so a state already set by
            // lifecycle events is never overwritten.
            if (methodCalledByApplicationOnCreate())  {
                inferBackground("application.onCreate in the call stack");
            }
            else {
                PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
                boolean screenIsOn = true;
                // Below API 20 isInteractive is not called, so the screen is treated as on.
                if (Build.VERSION.SDK_INT >= 20) {
                    screenIsOn = powerManager.isInteractive();
                }

                if (!screenIsOn) {
                    inferBackground("the screen being off");
                }
                else {
                    // If the screen is on and the application.onCreate method is not in the call stack, then we
                    // set up a listener for screen going off
                    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                    // The receiver removes itself after the first screen-off, so background is
                    // inferred at most once this way.
                    applicationContext.getApplicationContext().registerReceiver(screenOffReceiver, intentFilter);
                }
            }
        }
        // Null is kept here instead of false; callers treat null as foreground.
        if (zaptSDK.isRunningInBackground == null) {
            logManager.i(TAG, "Background mode not set.  We assume we are in the foreground.");
        }
    }

    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            inferBackground("the screen going off");
            applicationContext.getApplicationContext().unregisterReceiver(screenOffReceiver);
        }
    };

    //
    // Infer whether or not we are in the background by something that can indicate that we are in
    // the background or else we assume we are in the foreground
    //
    private void inferBackground(String reason) {
        // Never overrides a state set by lifecycle callbacks or an earlier inference.
        if (zaptSDK.isRunningInBackground == null) {
            logManager.i(TAG, "We have inferred by "+reason+" that we are in the background.");
            zaptSDK.isRunningInBackground = true;
        }
    }


    //
    // return true if application.onCreate method is in the call stack
    //
    private boolean methodCalledByApplicationOnCreate() {
        boolean methodCalledByApplicationOnCreate = false;
        StackTraceElement[]stackTrace = Thread.currentThread().getStackTrace();
        String applicationClassName = Application.class.getCanonicalName();
        for (StackTraceElement stackTraceElement : stackTrace) {
            if ("onCreate".equals(stackTraceElement.getMethodName())) {
                if (applicationClassName.equals(stackTraceElement.getClassName())) {
                    methodCalledByApplicationOnCreate = true;
                    break;
                }
                if (stackTraceElement.getClassName() != null) {
                    try {
                        Class klass = Class.forName(stackTraceElement.getClassName());
                        while ((klass = klass.getSuperclass()) != null) {
                            if (applicationClassName.equals(klass.getCanonicalName())) {
                                methodCalledByApplicationOnCreate = true;
                                // This break exits only the superclass walk; the outer loop goes
                                // on over the remaining frames.
                                break;
                            }
                        }
                    } catch (ClassNotFoundException e) {
                        // class cannot be loaded; skip this frame
                    }
                }
            }
        }
        return methodCalledByApplicationOnCreate;
    }


}
