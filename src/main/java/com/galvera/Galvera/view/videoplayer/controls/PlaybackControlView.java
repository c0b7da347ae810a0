/*
 * Player control with centred play, pause and replay buttons for the video editor. onStateChanged
 * shows at most one of them in each handled state and gives the others the visibility
 * InAppPurchaseActivitya.A. onClick acts on the player's current state, not on which button was
 * pressed. On attach, the container is placed below the "editorbuttons" control if getControl
 * finds it. After completion, replay reads the "trimmer" control to decide where to restart.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.AbstractVideoPlayerControl;
import com.galvera.Galvera.view.videoplayer.ControlsVisibility;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.VideoEditorView;
import com.galvera.Galvera.view.videoplayer.VideoPlayerControl;
import com.galvera.Galvera.view.videoplayer.VideoPlayerListener;
import com.google.android.gms.ads.purchase.InAppPurchaseActivitya;

public final class PlaybackControlView extends AbstractVideoPlayerControl implements View.OnClickListener, VideoPlayerListener {

    private View controlContainer;
    private View playButton;
    private View pauseButton;
    private View replayButton;

    public PlaybackControlView(Context context) {
        super(context);
        // Unlike EditorButtonsView and FaceCamTimelineView, this control removes INIT from its
        // visible states and keeps RECORDING.
        removeVisibleState(GalveraGenericVideoPlayerView.State.ERROR);
        removeVisibleState(GalveraGenericVideoPlayerView.State.IDLE);
        removeVisibleState(GalveraGenericVideoPlayerView.State.INIT);
        controlContainer = inflateLayout(R.layout.galvera_editor_playback_control);
        playButton = controlContainer.findViewById(R.id.galveraControlPlayButton);
        pauseButton = controlContainer.findViewById(R.id.galveraControlPauseButton);
        replayButton = controlContainer.findViewById(R.id.galveraControlReplayButton);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        replayButton.setOnClickListener(this);
        // All three buttons start with the same visibility value that onStateChanged gives to the
        // buttons it does not show.
        playButton.setVisibility(InAppPurchaseActivitya.A);
        pauseButton.setVisibility(InAppPurchaseActivitya.A);
        replayButton.setVisibility(InAppPurchaseActivitya.A);
        // These params hold only until onAttachedToPlayer, which replaces them with new ones.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.addRule(InAppPurchaseActivitya.H);
        controlContainer.setLayoutParams(layout);
    }

    @Override
    public void onAttachedToPlayer(GalveraGenericVideoPlayerView videoview) {
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The container sits below the "editorbuttons" control. If that control or its view is
        // missing, no rule is added and the container fills the player.
        VideoPlayerControl buttonsview = videoview.getControl("editorbuttons");
        if (buttonsview != null && buttonsview.getView() != null) {
            layout.addRule(RelativeLayout.BELOW, buttonsview.getView().getId());
        }
        controlContainer.setLayoutParams(layout);
        super.onAttachedToPlayer(videoview);
    }

    @Override
    public void onStateChanged(GalveraGenericVideoPlayerView videoview, GalveraGenericVideoPlayerView.State state) {
        switch (state) {
            case PAUSED:
            case PREPARED:
            case STOPPED:
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(InAppPurchaseActivitya.A);
                replayButton.setVisibility(InAppPurchaseActivitya.A);
                break;
            case INIT:
            case IDLE:
            case STARTED:
                // When controls are not hidden, pause is shown and the break ends the case.
                // Otherwise execution reaches the lines below, which set all three buttons to A.
                if (!ControlsVisibility.isHidden()) {
                    playButton.setVisibility(InAppPurchaseActivitya.A);
                    pauseButton.setVisibility(View.VISIBLE);
                    replayButton.setVisibility(InAppPurchaseActivitya.A);
                    break;
                }
                playButton.setVisibility(InAppPurchaseActivitya.A);
                pauseButton.setVisibility(InAppPurchaseActivitya.A);
                replayButton.setVisibility(InAppPurchaseActivitya.A);
                break;
            case COMPLETED:
                playButton.setVisibility(InAppPurchaseActivitya.A);
                pauseButton.setVisibility(InAppPurchaseActivitya.A);
                replayButton.setVisibility(View.VISIBLE);
                break;
            // Any other state leaves the buttons as they were.
            default:
                break;
        }
        // The superclass sees the state change only after the buttons have been updated.
        super.onStateChanged(videoview, state);
    }

    @Override
    public View getView() {
        return controlContainer;
    }

    @Override
    public String getName() {
        return "editor-playback-buttons";
    }

    @Override
    public void onClick(View clickedView) {
        // All three buttons share this listener, so the action comes from the player state alone.
        switch (playerView.getState()) {
            case PAUSED:
            case PREPARED:
            case STOPPED:
                playerView.start();
                break;
            case STARTED:
                playerView.pause();
                break;
            case COMPLETED:
                TrimmerView trimmerview = (TrimmerView) playerView.getControl("trimmer");
                // Without a "trimmer" control, a click after completion does nothing.
                if (trimmerview != null) {
                    GalveraRangeSlider trimSlider = trimmerview.rangeSlider;
                    // replay from the trim start unless trimming is disabled
                    if (trimSlider == null || ((VideoEditorView) playerView).trimmingDisabled) {
                        playerView.seekTo(0);
                    } else {
                        // Seeks to the trim start, given as a fraction of the duration; for
                        // example, a minimum of 0.2 on a 50000 ms video seeks to 10000 ms.
                        playerView.seekTo((int) (trimSlider.getMinValue() * playerView.getDuration()));
                    }
                    // Starts playback only if the player is not already playing after the seek.
                    if (!playerView.isPlaying()) {
                        playerView.start();
                    }
                }
                break;
            default:
                break;
        }
    }
}
