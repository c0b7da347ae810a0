/*
 * Player control that wraps the galvera_editor_processing layout, gives it a generated id and, on
 * attach, lays it out at its content size with one layout rule. It is registered under the name
 * "processing".
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.ViewIdGenerator;
import com.galvera.Galvera.view.videoplayer.AbstractVideoPlayerControl;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.google.android.gms.ads.purchase.InAppPurchaseActivitya;

/**
 * Overlay inflated from galvera_editor_processing. Its only visible state is IDLE.
 */
public final class ProcessingView extends AbstractVideoPlayerControl {

    private RelativeLayout processingContainer;

    public ProcessingView(Context context) {
        super(context);
        // shown only while the player is idle
        visibleStates.clear();
        addVisibleState(GalveraGenericVideoPlayerView.State.IDLE);
        // The cast requires the root of the inflated layout to be a RelativeLayout.
        processingContainer = (RelativeLayout) inflateLayout(R.layout.galvera_editor_processing);
        processingContainer.setId(ViewIdGenerator.generateViewId());
    }

    @Override
    public void onAttachedToPlayer(GalveraGenericVideoPlayerView videoview) {
        // Unlike the other editor controls, this overlay keeps its content size in both directions
        // and does not match the player's width.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.addRule(InAppPurchaseActivitya.H);
        processingContainer.setLayoutParams(layout);
        super.onAttachedToPlayer(videoview);
    }

    @Override
    public View getView() {
        return processingContainer;
    }

    @Override
    public String getName() {
        return "processing";
    }
}
