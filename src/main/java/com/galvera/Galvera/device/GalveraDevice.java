package com.galvera.Galvera.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.galvera.Galvera.Galvera;

/**
 * What the device offers the video editor: its screen size, camera and microphone, and the
 * runtime permissions for them.
 */
public final class GalveraDevice {

    /**
     * The current screen's diagonal in inches.
     */
    public static double getScreenSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
    }

    public static boolean hasCameraPermission() {
        return isGranted(Manifest.permission.CAMERA);
    }

    public static boolean hasRecordAudioPermission() {
        return isGranted(Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasFrontCamera() {
        return Galvera.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public static boolean hasMicrophone() {
        return Galvera.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    private static boolean isGranted(String permission) {
        return Galvera.getContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens PermissionActivity to ask Android for the permissions; the answer goes to the
     * PermissionActivity's listener together with the callback object and method named here.
     */
    public static void requestPermissions(String callbackObject, String callbackMethod, String[] permissions) {
        Intent intent = new Intent(Galvera.getContext(), PermissionActivity.class)
                .putExtra("callbackObject", callbackObject)
                .putExtra("callbackMethod", callbackMethod)
                .putExtra("permissions", permissions)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Galvera.getContext().startActivity(intent);
    }

    /**
     * Invisible activity that asks for the permissions in its intent, hands the answer to the
     * listener and finishes.
     */
    public static final class PermissionActivity extends Activity {

        public interface Listener {
            void onPermissionsResult(String callbackObject, String callbackMethod, String[] permissions, int[] grantResults);
        }

        private static Listener permissionListener;

        public static void setPermissionListener(Listener listener) {
            permissionListener = listener;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                requestPermissions(getIntent().getStringArrayExtra("permissions"), 1);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (permissionListener != null) {
                permissionListener.onPermissionsResult(getIntent().getStringExtra("callbackObject"),
                        getIntent().getStringExtra("callbackMethod"), permissions, grantResults);
            }
            finish();
        }
    }
}
