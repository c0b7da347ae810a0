/*
 * Player control for the face-cam editor with a seek slider and labels for elapsed and remaining
 * time. The player's buffering and progress callbacks move the slider's stream and value
 * positions. The slider's listener callbacks drive seeking and set userDragging, which stops
 * progress updates from moving the thumb during a drag. A seek starts only when no earlier seek is
 * pending and at least seekDebounceMs has passed since the last one.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.AbstractVideoPlayerControl;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.google.android.gms.ads.purchase.InAppPurchaseActivitya;

import java.util.Locale;

public final class FaceCamTimelineView extends AbstractVideoPlayerControl implements GalveraRangeSlider.Listener {

    private int updateIntervalMs = 500;
    /**
     * Holds the earliest time of the next label refresh, not the time of the last one. It starts
     * at 0, so the first progress update always refreshes the labels.
     */
    private long lastUpdateTime;
    /**
     * Minimum gap in milliseconds between two seeks started from the slider. lastSeekTime starts
     * at 0, so the first change seeks at once.
     */
    private int seekDebounceMs = 220;
    private long lastSeekTime = 0;

    View timelineContainer;
    TextView elapsedTextView;
    TextView leftTextView;

    /**
     * True from a seek request until onSeekComplete; while it is set, slider changes do not seek.
     */
    private boolean seeking;
    /**
     * While this is true, progress updates leave the slider value alone.
     */
    private boolean userDragging;

    private GalveraRangeSlider rangeSlider;
    /**
     * Records whether the latest onValueChanged started a seek.
     */
    private boolean seekAllowed;

    public FaceCamTimelineView(Context context) {
        super(context);
        removeVisibleState(GalveraGenericVideoPlayerView.State.ERROR);
        removeVisibleState(GalveraGenericVideoPlayerView.State.IDLE);
        removeVisibleState(GalveraGenericVideoPlayerView.State.RECORDING);
        timelineContainer = inflateLayout(R.layout.galvera_facecam_timeline);
        rangeSlider = (GalveraRangeSlider) timelineContainer.findViewById(R.id.videoRangeSlider);
        // Range selection is switched off. Only the single value is read here, and the min and max
        // callbacks are empty.
        rangeSlider.rangeSelectionEnabled = false;
        rangeSlider.setListener(this);
        elapsedTextView = (TextView) timelineContainer.findViewById(R.id.videoTimeElapsedTextView);
        leftTextView = (TextView) timelineContainer.findViewById(R.id.videoTimeLeftTextView);
        seeking = false;
        userDragging = false;
    }

    @Override
    public void onAttachedToPlayer(GalveraGenericVideoPlayerView videoview) {
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.addRule(InAppPurchaseActivitya.G);
        timelineContainer.setLayoutParams(layout);
        super.onAttachedToPlayer(videoview);
    }

    @Override
    public void onBufferingUpdate(GalveraGenericVideoPlayerView videoview, int percentsBufferedInt) {
        super.onBufferingUpdate(videoview, percentsBufferedInt);
        // The buffered percentage becomes a fraction from 0 to 1; for example, 45 gives 0.45.
        float streamProgress = percentsBufferedInt / 100.0f;
        rangeSlider.setStreamProgress(streamProgress);
    }

    @Override
    public void onProgressUpdate(GalveraGenericVideoPlayerView videoview, final int currentPositionMsec, final int durationMsec) {
        // Float division gives the played fraction; for example, 30000 of 120000 ms is 0.25. A
        // zero duration yields NaN or Infinity and throws no exception.
        float currentProgress = (float) currentPositionMsec / durationMsec;
        if (!userDragging) {
            rangeSlider.setValue(currentProgress);
        }
        // the time labels are refreshed at most once per update interval
        if (System.currentTimeMillis() >= lastUpdateTime) {
            // The label update is posted to the container, so the TextViews change on the view's
            // thread.
            timelineContainer.post(new Runnable() {
                @Override
                public void run() {
                    elapsedTextView.setText(formatTime(currentPositionMsec));
                    leftTextView.setText(formatTime(durationMsec - currentPositionMsec));
                }
            });
            // The next refresh is pushed updateIntervalMs past now, so with 500 ms the labels
            // change at most twice a second.
            lastUpdateTime = System.currentTimeMillis() + updateIntervalMs;
        }
    }

    private static String formatTime(int msec) {
        // Integer division drops the milliseconds; for example, 75500 ms is 75 s and prints
        // "1:15". Minutes are never wrapped into hours.
        int totalSeconds = msec / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    @Override
    public View getView() {
        return timelineContainer;
    }

    @Override
    public String getName() {
        return "facecamtimeline";
    }

    @Override
    public void onSeekComplete(GalveraGenericVideoPlayerView videoview) {
        super.onSeekComplete(videoview);
        // Clearing the flag lets the next slider change start a seek.
        seeking = false;
    }

    @Override
    public void onSliderReleased(GalveraRangeSlider rangeSlider) {
        userDragging = false;
    }

    @Override
    public void onTouchCancelled() {
        userDragging = false;
    }

    @Override
    public void onValueChanged(GalveraRangeSlider rangeSlider) {
        boolean canSeek = true;
        float newSeekPosition = rangeSlider.getValue();
        // only one seek at a time, and not more often than the debounce interval
        if (!seeking && System.currentTimeMillis() >= lastSeekTime + seekDebounceMs) {
            seeking = true;
            // The fraction is scaled by the player's duration; for example, 0.5 of 60000 ms seeks
            // to 30000 ms.
            playerView.seekTo((int) (newSeekPosition * playerView.getDuration()));
            lastSeekTime = System.currentTimeMillis();
        } else {
            // A change that arrives while a seek is pending, or inside the debounce gap, is
            // dropped and not queued.
            canSeek = false;
        }
        seekAllowed = canSeek;
    }

    @Override
    public void onMinValueChanged(GalveraRangeSlider rangeSlider) {
    }

    @Override
    public void onMaxValueChanged(GalveraRangeSlider rangeSlider) {
    }

    @Override
    public void onSliderPressed(GalveraRangeSlider rangeSlider) {
        userDragging = true;
    }

    @Override
    public void onTouchStarted() {
    }

    @Override
    public void onMinValueReached() {
    }

    @Override
    public void onMaxValueReached() {
    }

}
