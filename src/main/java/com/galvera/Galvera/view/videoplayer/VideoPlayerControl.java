package com.galvera.Galvera.view.videoplayer;

import android.view.View;

/**
 * A control of GalveraGenericVideoPlayerView, which finds it by its name and adds its view.
 */
public interface VideoPlayerControl {

    View getView();

    String getName();

    void addListener(VideoPlayerListener videoViewListener);

    void removeListener(VideoPlayerListener videoViewListener);

    void onAttachedToPlayer(GalveraGenericVideoPlayerView videoView);
}
