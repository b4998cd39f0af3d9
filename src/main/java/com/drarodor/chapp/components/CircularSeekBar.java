/*
 * A ring-shaped seek bar whose value is an integer from 0 to MAX; setProgress clamps every value
 * into that range. A touch is turned into a value from its angle around the view's centre,
 * measured clockwise from the top. Each handled touch action updates the value and notifies the
 * listener, with start and stop calls around the gesture. onDraw paints a light gray full ring and
 * then a red arc for the progress.
 */
package com.drarodor.chapp.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar drawn as a ring: the progress (0 to 1000) runs clockwise from the top, and a touch on
 * the ring moves it there.
 */
public class CircularSeekBar extends View {

    private static final int MAX = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Stays within 0..MAX because every write goes through the clamping setProgress.
     */
    private int progress;
    private OnCircularSeekBarChangeListener listener;

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Calls from code report fromUser as false; touches pass true.
     */
    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        // The listener is told on every call, even when the clamped value has not changed.
        if (listener != null) {
            listener.onProgressChanged(this, this.progress, fromUser);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // atan2(dx, -dy) puts 0 degrees at the top and grows clockwise, because screen y grows
        // downward; the result lies in -180..180. Example: a touch directly right of centre gives
        // 90.
        double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        // Adding 360 and taking the remainder maps the angle into 0..360, which is then scaled to
        // 0..MAX. Example: a touch left of centre gives -90, then 270/360 × 1000 = 750; a touch
        // straight below gives 500.
        int touched = (int) Math.round((angle + 360) % 360 / 360 * MAX);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The start call comes before the gesture's first progress change.
                if (listener != null) listener.onStartTrackingTouch(this);
                setProgress(touched, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(touched, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release point also sets the value, and the stop call follows it.
                setProgress(touched, true);
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        // Any other action gets the default View handling.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        // Each side of the arc's box is inset by a full stroke width, so the round-capped stroke
        // stays inside the view.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setColor(0xFFD74B4B);
        // -90 degrees is the top in Android's clockwise arc angles, which matches the touch
        // mapping. Example: progress 250 sweeps 90 degrees, to the right-hand side.
        canvas.drawArc(bounds, -90, 360f * progress / MAX, false, paint);
    }
}
