package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.communication.ActivityResultCallback;
import com.galvera.Galvera.communication.ActivityTracker;
import com.galvera.Galvera.config.EnvironmentConfig;

/**
 * Opens the SDK's web pages, paths on the environment's base URL, in GalveraWebActivity; the
 * callback gets that activity's result when it finishes.
 */
public final class ActivityLauncher {

    public enum LaunchMode {
        /** always in a new activity */
        NEW_ACTIVITY,
        /** in the web activity already open, else in a new one */
        OLD_OR_NEW_ACTIVITY
    }

    private static final String SHARE_PATH = "/share";

    public static void openPath(String path, LaunchMode mode, ActivityResultCallback callback) {
        open(path, mode, callback, -1);
    }

    public static void openShareView(LaunchMode mode, ActivityResultCallback callback, int requestCode) {
        open(SHARE_PATH, mode, callback, requestCode);
    }

    private static void open(String path, LaunchMode mode, ActivityResultCallback callback, int requestCode) {
        String url = EnvironmentConfig.getUrl("kGalveraBaseWebUrlKey") + path;
        if (mode == LaunchMode.OLD_OR_NEW_ACTIVITY && GalveraWebActivity.openActivity != null) {
            GalveraWebActivity.openActivity.load(url, callback);
            return;
        }
        Intent intent = GalveraWebActivity.intentFor(Galvera.getContext(), url, callback);
        Activity current = ActivityTracker.getCurrentActivity();
        if (current != null) {
            current.startActivityForResult(intent, requestCode);
        } else {
            Galvera.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
