/*
 * Keeps a reference to the host app's activity that is currently in the foreground, set on resume
 * and cleared on pause. Galvera.start registers it with the Application. ActivityLauncher reads it
 * so it can start pages for a result from that activity. The other lifecycle callbacks do nothing.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the host app's activities through its lifecycle callbacks and keeps the resumed one.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * This is shared by all instances and is null while no activity is resumed.
     */
    private static Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the stored activity clears the field, so pausing any other activity leaves the
        // current one in place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
