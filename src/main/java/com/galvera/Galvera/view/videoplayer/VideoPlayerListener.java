/*
 * Callbacks that a GalveraGenericVideoPlayerView sends to its listeners; each passes the view, so
 * one listener can serve several players and tell them apart.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.res.Configuration;

/**
 * Events of GalveraGenericVideoPlayerView.
 */
public interface VideoPlayerListener {

    void onStateChanged(GalveraGenericVideoPlayerView videoView, GalveraGenericVideoPlayerView.State state);

    void onProgressUpdate(GalveraGenericVideoPlayerView videoView, int currentPositionMsec, int durationMsec);

    void onBufferingUpdate(GalveraGenericVideoPlayerView videoView, int percentsBufferedInt);

    void onSeekComplete(GalveraGenericVideoPlayerView videoView);

    void onConfigurationChanged(GalveraGenericVideoPlayerView videoView, Configuration newConfig);
}
