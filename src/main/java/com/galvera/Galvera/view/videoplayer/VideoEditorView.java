/*
 * Adds a front camera preview and microphone recording to the player, each switched on and off by
 * a toggle whose field, faceCam or microphoneRecorder, is non-null exactly while that feature is
 * on. The permission flags are read from GalveraDevice at construction and updated by
 * onPermissionsResult, which then runs the toggle named by callbackMethod if the grants it needs
 * are held; the toggles themselves check no flag.
 */
package com.galvera.Galvera.view.videoplayer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galvera.Galvera.device.GalveraDevice;

import java.io.File;
import java.io.IOException;

/**
 * The video editor: a player that can show the front camera's preview over the video and record
 * the microphone. As the permission listener it records the grants and, when granted, does the
 * toggle that was asked for.
 */
public class VideoEditorView extends GalveraGenericVideoPlayerView implements GalveraDevice.PermissionActivity.Listener {

    /**
     * Converted with the display density, so a density of 2 gives a 240 px square.
     */
    private static final int FACE_CAM_SIZE_DP = 120;

    public boolean audioPermissionGranted;
    public boolean cameraPermissionGranted;
    public boolean trimmingDisabled;

    Camera faceCam;
    SurfaceView faceCamPreview;
    MediaRecorder microphoneRecorder;

    public VideoEditorView(Context context) {
        super(context);
        audioPermissionGranted = GalveraDevice.hasRecordAudioPermission();
        cameraPermissionGranted = GalveraDevice.hasCameraPermission();
    }

    /**
     * Shows the front camera's preview in the top right corner, or hides it.
     */
    public void toggleFaceCam() {
        // The preview is stopped before the camera is released, and the field is cleared because a
        // released Camera must not be used again.
        if (faceCam != null) {
            faceCam.stopPreview();
            faceCam.release();
            faceCam = null;
            removeView(faceCamPreview);
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The faceCam == null condition ends the loop at the first front-facing camera.
        for (int id = 0; id < Camera.getNumberOfCameras() && faceCam == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                faceCam = Camera.open(id);
            }
        }
        // Without a front camera nothing is added, and the next call searches again.
        if (faceCam == null) {
            return;
        }
        // The callback holds this local copy, so it keeps using the camera opened here.
        final Camera camera = faceCam;
        faceCamPreview = new SurfaceView(getContext());
        // Puts the preview's surface above the window's other surfaces, such as the player's
        // video, so it shows over it.
        faceCamPreview.setZOrderMediaOverlay(true);
        // The preview can only start once the surface exists, so it is started from surfaceCreated
        // rather than here.
        faceCamPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // If the surface can't be set, the camera stays open and the view stays added with
                // no picture.
                try {
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                } catch (IOException e) {
                    // no preview on this surface
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        int size = (int) (FACE_CAM_SIZE_DP * getResources().getDisplayMetrics().density);
        LayoutParams layout = new LayoutParams(size, size);
        layout.addRule(ALIGN_PARENT_TOP);
        layout.addRule(ALIGN_PARENT_RIGHT);
        addView(faceCamPreview, layout);
    }

    /**
     * Starts recording the microphone to the cache folder, or stops it.
     */
    public void toggleMicrophone() {
        if (microphoneRecorder != null) {
            microphoneRecorder.stop();
            microphoneRecorder.release();
            microphoneRecorder = null;
            return;
        }
        MediaRecorder recorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then format, then encoder and file, all before
        // prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Every recording uses the same path in the cache folder.
        recorder.setOutputFile(new File(getContext().getCacheDir(), "galvera_microphone.m4a").getPath());
        try {
            recorder.prepare();
            recorder.start();
            microphoneRecorder = recorder;
        } catch (IOException e) {
            // On failure the recorder is released and the field stays null, so the next call
            // starts over.
            recorder.release();
        }
    }

    @Override
    public void onPermissionsResult(String callbackObject, String callbackMethod, String[] permissions, int[] grantResults) {
        // Goes up to the shorter array; permissions other than these two are ignored.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (Manifest.permission.CAMERA.equals(permissions[i])) {
                cameraPermissionGranted = granted;
            } else if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                audioPermissionGranted = granted;
            }
        }
        // The face cam needs both the camera and the audio grant, the microphone only audio.
        if ("onFaceCamButtonClicked".equals(callbackMethod) && cameraPermissionGranted && audioPermissionGranted) {
            toggleFaceCam();
        } else if ("onMicrophoneButtonClicked".equals(callbackMethod) && audioPermissionGranted) {
            toggleMicrophone();
        }
    }
}
