package com.galvera.Galvera;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galvera.Galvera.communication.ActivityTracker;

/**
 * The SDK's entry: the host app calls start once, which keeps the app and tracks its activities.
 */
public final class Galvera {

    private static Application application;

    public static void start(Application app) {
        application = app;
        app.registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    public static Context getContext() {
        return application;
    }

    /**
     * The share view is a web page, so it can open only while the device is connected.
     */
    public static boolean canShowSharing() {
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
