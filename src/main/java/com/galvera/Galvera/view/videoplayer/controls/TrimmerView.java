/*
 * A player control whose view is a GalveraRangeSlider in range mode, found by the player under the
 * name "trimmer". onAttachedToPlayer gives the slider its full width, height and place before
 * handing over to the base class.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.view.videoplayer.AbstractVideoPlayerControl;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.google.android.gms.ads.purchase.InAppPurchaseActivitya;

/**
 * Marks the part of the video to keep with the min and max thumbs of its slider, just above the
 * timeline. PlaybackControlView replays from its min value.
 */
public final class TrimmerView extends AbstractVideoPlayerControl {

    private static final int HEIGHT_DP = 32;
    private static final int ABOVE_TIMELINE_DP = 40;

    GalveraRangeSlider rangeSlider;

    public TrimmerView(Context context) {
        super(context);
        removeVisibleState(GalveraGenericVideoPlayerView.State.ERROR);
        removeVisibleState(GalveraGenericVideoPlayerView.State.IDLE);
        removeVisibleState(GalveraGenericVideoPlayerView.State.RECORDING);
        rangeSlider = new GalveraRangeSlider(context, null);
        // Set before the first draw; with the slider's min at 0 and max at 1, a new trimmer
        // selects the whole range.
        rangeSlider.rangeSelectionEnabled = true;
    }

    @Override
    public void onAttachedToPlayer(GalveraGenericVideoPlayerView videoview) {
        float density = context.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, (int) (HEIGHT_DP * density));
        layout.addRule(InAppPurchaseActivitya.G);
        // G holds 12, RelativeLayout's ALIGN_PARENT_BOTTOM, so the margin lifts the slider above
        // the bottom edge; at density 2 it is 64 px high and 80 px up.
        layout.bottomMargin = (int) (ABOVE_TIMELINE_DP * density);
        rangeSlider.setLayoutParams(layout);
        super.onAttachedToPlayer(videoview);
    }

    @Override
    public View getView() {
        return rangeSlider;
    }

    @Override
    public String getName() {
        return "trimmer";
    }
}
