/*
 * Draws a horizontal slider whose values are fractions of the view's width, and turns touches into
 * new values. onDraw paints the full track, the buffered part up to streamProgress and the
 * selected part, then one thumb, or two in range mode. onTouchEvent clamps each touch to 0..1,
 * chooses on ACTION_DOWN which thumb the gesture moves, and passes every down and move to
 * moveThumb, which updates that value, redraws and reports to the listener. setValue and
 * setStreamProgress only store and redraw; they call no listener method.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galvera.Galvera.R;

/**
 * Slider of values from 0 to 1: one thumb, or min and max thumbs when rangeSelectionEnabled, with
 * the stream's buffered part drawn behind. Touch moves the thumb nearest to it.
 */
public class GalveraRangeSlider extends View {

    public interface Listener {
        void onValueChanged(GalveraRangeSlider rangeSlider);

        void onMinValueChanged(GalveraRangeSlider rangeSlider);

        void onMaxValueChanged(GalveraRangeSlider rangeSlider);

        void onSliderPressed(GalveraRangeSlider rangeSlider);

        void onSliderReleased(GalveraRangeSlider rangeSlider);

        void onTouchStarted();

        void onTouchCancelled();

        void onMinValueReached();

        void onMaxValueReached();
    }

    public boolean rangeSelectionEnabled;
    private float value;
    private float minValue;
    /**
     * With minValue at 0 and maxValue at 1, a range slider starts with everything selected, and
     * moveThumb keeps minValue no greater than maxValue.
     */
    private float maxValue = 1f;
    float streamProgress;
    /**
     * Chosen on ACTION_DOWN and kept for every move of the same gesture, so the dragged thumb does
     * not switch midway.
     */
    private boolean draggingMax;
    private Listener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GalveraRangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener sliderListener) {
        listener = sliderListener;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float newValue) {
        value = newValue;
        invalidate();
    }

    public float getMinValue() {
        return minValue;
    }

    public void setStreamProgress(float progress) {
        streamProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float middle = getHeight() / 2f;
        // Thumbs are half the view's height across, and bars reach a third of a radius to each
        // side of the middle: for a height of 32 px, middle is 16, radius 8 and a bar spans about
        // 13.3 to 18.7.
        float radius = getHeight() / 4f;
        // Drawn in this order so the buffered bar covers the track and the selection covers both.
        drawBar(canvas, R.color.galvera_slider_track, 0f, 1f, middle, radius);
        drawBar(canvas, R.color.galvera_slider_stream, 0f, streamProgress, middle, radius);
        drawBar(canvas, R.color.galvera_slider_selection, rangeSelectionEnabled ? minValue : 0f, rangeSelectionEnabled ? maxValue : value, middle, radius);
        paint.setColor(getResources().getColor(R.color.galvera_slider_thumb));
        canvas.drawCircle((rangeSelectionEnabled ? minValue : value) * width, middle, radius, paint);
        if (rangeSelectionEnabled) {
            canvas.drawCircle(maxValue * width, middle, radius, paint);
        }
    }

    private void drawBar(Canvas canvas, int colorId, float from, float to, float middle, float radius) {
        paint.setColor(getResources().getColor(colorId));
        canvas.drawRect(from * getWidth(), middle - radius / 3f, to * getWidth(), middle + radius / 3f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float fraction = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Picks the nearer thumb, with ties going to min: with min 0.2 and max 0.6, a
                // touch at 0.5 drags max and one at 0.35 drags min. When both thumbs sit at the
                // same place, min is taken, and it can then only move left.
                draggingMax = rangeSelectionEnabled && Math.abs(fraction - maxValue) < Math.abs(fraction - minValue);
                if (listener != null) {
                    listener.onTouchStarted();
                    listener.onSliderPressed(this);
                }
                moveThumb(fraction);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(fraction);
                return true;
            // Release and cancel move nothing, so the thumb keeps the position of the last down or
            // move.
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onSliderReleased(this);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onTouchCancelled();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * The min thumb stops at the max thumb and the max thumb at the min one.
     */
    private void moveThumb(float fraction) {
        if (!rangeSelectionEnabled) {
            value = fraction;
        } else if (draggingMax) {
            maxValue = Math.max(fraction, minValue);
        } else {
            // Each thumb stops at the other: with min 0.2 and max 0.5, dragging min to 0.7 leaves
            // it at 0.5.
            minValue = Math.min(fraction, maxValue);
        }
        invalidate();
        if (listener == null) {
            return;
        }
        if (!rangeSelectionEnabled) {
            listener.onValueChanged(this);
        } else if (draggingMax) {
            listener.onMaxValueChanged(this);
        } else {
            listener.onMinValueChanged(this);
        }
        // Tests the touch, not the stored value, so dragging max to 0 fires onMinValueReached
        // although maxValue stays at minValue, and every move held at an edge fires again.
        if (fraction == 0f) {
            listener.onMinValueReached();
        } else if (fraction == 1f) {
            listener.onMaxValueReached();
        }
    }
}
