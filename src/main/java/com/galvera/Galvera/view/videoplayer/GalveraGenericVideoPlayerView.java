/*
 * Plays one video through a MediaPlayer drawn on a SurfaceView that fills the layout, with
 * controls added on top. Each control implementing VideoPlayerListener is notified of events.
 * setState is the single place that records the state, tells the listeners and starts or stops the
 * progress loop. That loop reports the position every 250 ms while STARTED. The MediaPlayer
 * callbacks turn into state changes or forwarded events. A tap toggles ControlsVisibility and
 * re-sends the current state so the controls can redraw.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Plays a video through MediaPlayer under its controls, which it keeps by name. It tells the
 * controls of state changes, of progress while playing, of buffering, of finished seeks and of
 * configuration changes; a tap toggles ControlsVisibility.
 */
public class GalveraGenericVideoPlayerView extends RelativeLayout implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnBufferingUpdateListener, SurfaceHolder.Callback, View.OnClickListener {

    public enum State {
        INIT, IDLE, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR, RECORDING
    }

    /**
     * This is four progress updates per second while playing.
     */
    private static final int PROGRESS_INTERVAL_MS = 250;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final HashMap<String, VideoPlayerControl> controls = new HashMap<String, VideoPlayerControl>();
    private final List<VideoPlayerListener> listeners = new ArrayList<VideoPlayerListener>();
    /**
     * The main looper makes progress callbacks run on the UI thread, where the controls' views can
     * be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private State state = State.INIT;
    private int duration;

    /**
     * The loop re-posts itself only while the state is STARTED, so any other state ends it at the
     * next run.
     */
    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            // Checking the state here guards against a run that was already posted before the
            // state changed.
            if (state == State.STARTED) {
                int position = mediaPlayer.getCurrentPosition();
                for (VideoPlayerListener listener : listeners) {
                    listener.onProgressUpdate(GalveraGenericVideoPlayerView.this, position, duration);
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public GalveraGenericVideoPlayerView(Context context) {
        super(context);
        SurfaceView surface = new SurfaceView(context);
        surface.getHolder().addCallback(this);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        setOnClickListener(this);
    }

    /**
     * Hands the player to the control, adds its view, and from then on tells it of the events.
     */
    public void addControl(VideoPlayerControl control) {
        controls.put(control.getName(), control);
        // The control learns the player and its current state before its view is added.
        control.onAttachedToPlayer(this);
        addView(control.getView());
        // Only controls that implement VideoPlayerListener are told of events; others are just
        // kept and shown.
        if (control instanceof VideoPlayerListener) {
            listeners.add((VideoPlayerListener) control);
        }
    }

    public VideoPlayerControl getControl(String name) {
        return controls.get(name);
    }

    /**
     * The player is IDLE while the video prepares, then PREPARED.
     */
    public void setVideoPath(String path) {
        try {
            mediaPlayer.setDataSource(path);
            // IDLE is set only after setDataSource succeeds; a failure goes straight to ERROR.
            setState(State.IDLE);
            // prepareAsync returns at once, and onPrepared later moves the state to PREPARED.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            setState(State.ERROR);
        }
    }

    public State getState() {
        return state;
    }

    private void setState(State newState) {
        state = newState;
        for (VideoPlayerListener listener : listeners) {
            listener.onStateChanged(this, newState);
        }
        // Removing before posting keeps at most one progress loop pending, even when the state is
        // set to STARTED again.
        handler.removeCallbacks(progressUpdate);
        if (newState == State.STARTED) {
            handler.post(progressUpdate);
        }
    }

    public void start() {
        mediaPlayer.start();
        setState(State.STARTED);
    }

    public void pause() {
        mediaPlayer.pause();
        setState(State.PAUSED);
    }

    public void seekTo(int positionMsec) {
        // The state stays the same; onSeekComplete reports when the seek ends.
        mediaPlayer.seekTo(positionMsec);
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The duration is in milliseconds and is cached here; getDuration and the progress updates
        // report 0 before preparation.
        duration = mp.getDuration();
        setState(State.PREPARED);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(State.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setState(State.ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        for (VideoPlayerListener listener : listeners) {
            listener.onSeekComplete(this);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        for (VideoPlayerListener listener : listeners) {
            listener.onBufferingUpdate(this, percent);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (VideoPlayerListener listener : listeners) {
            listener.onConfigurationChanged(this, newConfig);
        }
    }

    /**
     * A tap hides or shows the controls, which the current state then redraws.
     */
    @Override
    public void onClick(View view) {
        ControlsVisibility.toggle();
        // Re-sending the same state makes the controls re-apply their visibility. If the state is
        // STARTED, it also restarts the progress loop at once.
        setState(state);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The video can be drawn only once the surface exists.
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface is gone, so the player must stop drawing to it.
        mediaPlayer.setDisplay(null);
    }
}
