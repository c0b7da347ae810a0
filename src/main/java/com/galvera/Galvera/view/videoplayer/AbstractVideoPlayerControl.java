/*
 * Gives player controls a shared way to show or hide their view by player state and to pass the
 * player's events to their own listeners. The player calls onAttachedToPlayer when the control is
 * added. From then on the player calls the VideoPlayerListener methods, which subclasses extend.
 * visibleStates is the state set that decides visibility on attach and on each state change.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Base of the player's controls: the view shows in the visible states (every state at first) and
 * is GONE in the others, and the player's events are passed on to the control's listeners.
 */
public abstract class AbstractVideoPlayerControl implements VideoPlayerControl, VideoPlayerListener {

    protected final Context context;
    protected GalveraGenericVideoPlayerView playerView;
    /**
     * At first the view is visible in every state; subclasses call removeVisibleState to hide it
     * in some of them.
     */
    protected final EnumSet<GalveraGenericVideoPlayerView.State> visibleStates = EnumSet.allOf(GalveraGenericVideoPlayerView.State.class);
    /**
     * These listeners are separate from the player's own listeners, so they get the events only
     * through this control.
     */
    protected final List<VideoPlayerListener> listeners = new ArrayList<VideoPlayerListener>();

    protected AbstractVideoPlayerControl(Context context) {
        this.context = context;
    }

    protected void addVisibleState(GalveraGenericVideoPlayerView.State state) {
        visibleStates.add(state);
    }

    protected void removeVisibleState(GalveraGenericVideoPlayerView.State state) {
        visibleStates.remove(state);
    }

    /**
     * Inflates without a parent: the controls set their own RelativeLayout params.
     */
    protected View inflateLayout(int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    private void showFor(GalveraGenericVideoPlayerView.State state) {
        // GONE, not INVISIBLE, so a hidden control takes no space in the player's RelativeLayout.
        getView().setVisibility(visibleStates.contains(state) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttachedToPlayer(GalveraGenericVideoPlayerView videoView) {
        playerView = videoView;
        // Visibility follows the player's current state right away, not only from the next change.
        showFor(videoView.getState());
    }

    @Override
    public void addListener(VideoPlayerListener videoViewListener) {
        listeners.add(videoViewListener);
    }

    @Override
    public void removeListener(VideoPlayerListener videoViewListener) {
        listeners.remove(videoViewListener);
    }

    @Override
    public void onStateChanged(GalveraGenericVideoPlayerView videoView, GalveraGenericVideoPlayerView.State state) {
        // Visibility is updated before the listeners run, so they already see the new visibility.
        showFor(state);
        // This loop walks the list directly, so a listener must not add or remove listeners from
        // inside a callback.
        for (VideoPlayerListener listener : listeners) {
            listener.onStateChanged(videoView, state);
        }
    }

    @Override
    public void onProgressUpdate(GalveraGenericVideoPlayerView videoView, int currentPositionMsec, int durationMsec) {
        for (VideoPlayerListener listener : listeners) {
            listener.onProgressUpdate(videoView, currentPositionMsec, durationMsec);
        }
    }

    @Override
    public void onBufferingUpdate(GalveraGenericVideoPlayerView videoView, int percentsBufferedInt) {
        for (VideoPlayerListener listener : listeners) {
            listener.onBufferingUpdate(videoView, percentsBufferedInt);
        }
    }

    @Override
    public void onSeekComplete(GalveraGenericVideoPlayerView videoView) {
        for (VideoPlayerListener listener : listeners) {
            listener.onSeekComplete(videoView);
        }
    }

    @Override
    public void onConfigurationChanged(GalveraGenericVideoPlayerView videoView, Configuration newConfig) {
        for (VideoPlayerListener listener : listeners) {
            listener.onConfigurationChanged(videoView, newConfig);
        }
    }
}
