/*
 * Player control for the video editor's row of buttons, held in a RelativeLayout that getView
 * returns. setUpButtons inflates the row and uses permissions, hardware and SDK level to decide
 * whether the face-cam and microphone buttons are shown. It runs again on every configuration
 * change. onClick routes each button. Face cam and microphone either toggle that feature on the
 * VideoEditorView or request the missing permissions. Browse and share send an event and then open
 * a path or the share view through ActivityLauncher.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.ActivityResultCallback;
import com.galvera.Galvera.communication.EventNotifier;
import com.galvera.Galvera.config.EnvironmentConfig;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.view.ActivityLauncher;
import com.galvera.Galvera.view.ViewIdGenerator;
import com.galvera.Galvera.view.videoplayer.AbstractVideoPlayerControl;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.VideoEditorView;
import com.galvera.Galvera.view.videoplayer.VideoPlayerListener;
import com.google.android.gms.ads.purchase.InAppPurchaseActivitya;

public final class EditorButtonsView extends AbstractVideoPlayerControl implements View.OnClickListener, VideoPlayerListener {

    private RelativeLayout buttonContainer;
    private View browseButton;
    private View shareButton;
    private View faceCamButton;
    private View microphoneButton;

    public EditorButtonsView(Context context) {
        super(context);
        // Removing these states from the inherited visible set keeps the row hidden while
        // recording, on error and when idle.
        removeVisibleState(GalveraGenericVideoPlayerView.State.RECORDING);
        removeVisibleState(GalveraGenericVideoPlayerView.State.ERROR);
        removeVisibleState(GalveraGenericVideoPlayerView.State.IDLE);
        buttonContainer = new RelativeLayout(context);
        buttonContainer.setId(ViewIdGenerator.generateViewId());
        setUpButtons();
    }

    private void setUpButtons() {
        // Clearing first lets this method run again on a configuration change without stacking a
        // second inflated row in the container.
        buttonContainer.removeAllViews();
        buttonContainer.addView(inflateLayout(R.layout.galvera_editor_buttons));
        browseButton = buttonContainer.findViewById(R.id.editorBrowseButton);
        shareButton = buttonContainer.findViewById(R.id.editorShareButton);

        // The face-cam button is shown in two cases. In the first, camera permission, audio
        // permission and a front camera are all present and the SDK is at least
        // InAppPurchaseActivitya.L. In the second, there is a front camera and the SDK is at least
        // InAppPurchaseActivitya.Q; permissions may be missing here, and onClick requests them at
        // that same level.
        if ((((GalveraDevice.hasCameraPermission() && (GalveraDevice.hasRecordAudioPermission() && GalveraDevice.hasFrontCamera()))) && Build.VERSION.SDK_INT >= InAppPurchaseActivitya.L) || (GalveraDevice.hasFrontCamera() && Build.VERSION.SDK_INT >= InAppPurchaseActivitya.Q)) {
            // When the test fails, this field keeps its earlier value and the button keeps
            // whatever visibility the layout gives it.
            faceCamButton = buttonContainer.findViewById(R.id.galveraShowFaceCamButton);
            faceCamButton.setOnClickListener(this);
            faceCamButton.setVisibility(View.VISIBLE);
        }

        // Same pattern for the microphone: either audio permission plus a microphone at the lower
        // SDK bound, or the higher bound alone, where onClick can request the permission.
        if ((GalveraDevice.hasRecordAudioPermission() && GalveraDevice.hasMicrophone() && Build.VERSION.SDK_INT >= InAppPurchaseActivitya.L) || Build.VERSION.SDK_INT >= InAppPurchaseActivitya.Q) {
            microphoneButton = buttonContainer.findViewById(R.id.galveraShowMicrophoneAvatar);
            microphoneButton.setOnClickListener(this);
            microphoneButton.setVisibility(View.VISIBLE);
        }

        browseButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        // A fresh id is generated on every call, which replaces the id set in the constructor.
        buttonContainer.setId(ViewIdGenerator.generateViewId());
    }

    @Override
    public void onAttachedToPlayer(GalveraGenericVideoPlayerView videoView) {
        // STARTED is added to the visible states only when the control is attached to a player.
        addVisibleState(GalveraGenericVideoPlayerView.State.STARTED);
        RelativeLayout.LayoutParams buttonContainerLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonContainer.setLayoutParams(buttonContainerLayout);
        super.onAttachedToPlayer(videoView);
    }

    @Override
    public void onConfigurationChanged(GalveraGenericVideoPlayerView videoview, Configuration orientation) {
        setUpButtons();
    }

    @Override
    public void addListener(VideoPlayerListener videoViewListener) {
        // Locks the inherited listeners collection so that adds and removes made from different
        // threads do not interleave.
        synchronized (listeners) {
            listeners.add(videoViewListener);
        }
    }

    @Override
    public void removeListener(VideoPlayerListener videoViewListener) {
        synchronized (listeners) {
            listeners.remove(videoViewListener);
        }
    }

    @Override
    public View getView() {
        return buttonContainer;
    }

    @Override
    public String getName() {
        // PlaybackControlView looks up this control by this name so it can place itself below the
        // row.
        return "editorbuttons";
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView == faceCamButton) {
            // Requires that the control is attached to a VideoEditorView; any other player type
            // fails this cast.
            VideoEditorView videoplayer = (VideoEditorView) playerView;
            if (videoplayer.audioPermissionGranted && videoplayer.cameraPermissionGranted) {
                videoplayer.toggleFaceCam();
            } else if (Build.VERSION.SDK_INT >= InAppPurchaseActivitya.Q) {
                String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
                // The player is registered for the permission result before the request is made,
                // so the outcome reaches the player and not this control.
                GalveraDevice.PermissionActivity.setPermissionListener(videoplayer);
                GalveraDevice.requestPermissions("GalveraVideoEditor", "onFaceCamButtonClicked", permissions);
            }
        }

        if (clickedView == microphoneButton) {
            VideoEditorView videoplayer = (VideoEditorView) playerView;
            // Only the audio flag is checked here, while the face-cam branch also needs the camera
            // flag.
            if (videoplayer.audioPermissionGranted) {
                videoplayer.toggleMicrophone();
            } else if (Build.VERSION.SDK_INT >= InAppPurchaseActivitya.Q) {
                String[] permissions = {Manifest.permission.RECORD_AUDIO};
                GalveraDevice.PermissionActivity.setPermissionListener(videoplayer);
                GalveraDevice.requestPermissions("GalveraVideoEditor", "onMicrophoneButtonClicked", permissions);
            }
        }

        if (clickedView == browseButton) {
            // The event is sent before the path opens, and the empty callback ignores any result.
            EventNotifier.sendEvent(playerView, "galveraButtonPressed");
            ActivityLauncher.openPath(EnvironmentConfig.getUrl("kGalveraDefaultPathKey"), ActivityLauncher.LaunchMode.OLD_OR_NEW_ACTIVITY, new ActivityResultCallback() {
                @Override
                public void onResult(int resultCode, Intent data, Bundle responseCallbackBundle) {
                }
            });
        } else if (clickedView == shareButton && Galvera.canShowSharing()) {
            EventNotifier.sendEvent(playerView, "shareReplayButtonPressed");
            ActivityLauncher.openShareView(ActivityLauncher.LaunchMode.NEW_ACTIVITY, new ActivityResultCallback() {
                                                 @Override
                                                 public void onResult(int resultCode, Intent data, Bundle responseCallbackBundle) {
                                                     switch (resultCode) {
                                                         // the share view asks to open another path
                                                         case 50001:
                                                             String path = responseCallbackBundle.getString("path", EnvironmentConfig.getUrl("kGalveraDefaultPathKey"));
                                                             // The same callback is passed on, so a further 50001
                                                             // from the opened path is handled the same way. The
                                                             // default path is used whenever the bundle has no
                                                             // "path" entry.
                                                             ActivityLauncher.openPath(path, ActivityLauncher.LaunchMode.OLD_OR_NEW_ACTIVITY, this);
                                                             break;
                                                         default:
                                                             break;
                                                     }
                                                 }
                                             }, InAppPurchaseActivitya.M);
        }
    }
}
