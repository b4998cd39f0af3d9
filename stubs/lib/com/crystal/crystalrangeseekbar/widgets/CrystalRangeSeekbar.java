/*
 * Start values take effect only on apply(), which clamps them into the range. Setting a listener
 * reports the current pair at once, and reported values are rounded to whole numbers.
 */
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

/**
 * Stand-in for CrystalRangeSeekbar (not served): a bar with two thumbs between min_value and
 * max_value (layout attributes); a touch moves the nearer thumb, and the listener gets both values.
 */
public class CrystalRangeSeekbar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float minValue = 0;
    private float maxValue = 100;
    private float selectedMin;
    private float selectedMax;
    private float minStartValue;
    private float maxStartValue;
    private OnRangeSeekbarChangeListener listener;

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("min_value".equals(attrs.getAttributeName(i))) minValue = attrs.getAttributeFloatValue(i, minValue);
            if ("max_value".equals(attrs.getAttributeName(i))) maxValue = attrs.getAttributeFloatValue(i, maxValue);
        }
        selectedMin = minStartValue = minValue;
        selectedMax = maxStartValue = maxValue;
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
        notifyListener();
    }

    public CrystalRangeSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        maxStartValue = value;
        return this;
    }

    public void apply() {
        selectedMin = Math.max(minValue, Math.min(minStartValue, maxValue));
        selectedMax = Math.max(selectedMin, Math.min(maxStartValue, maxValue));
        notifyListener();
        invalidate();
    }

    /** The value at x, rounded to whole steps. */
    private float valueAt(float x) {
        float usable = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        float fraction = Math.max(0, Math.min(1, (x - getPaddingLeft()) / usable));
        return Math.round(minValue + fraction * (maxValue - minValue));
    }

    private float xOf(float value) {
        float usable = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + usable * (value - minValue) / (maxValue - minValue);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float value = valueAt(event.getX());
        if (Math.abs(value - selectedMin) <= Math.abs(value - selectedMax) && value <= selectedMax) {
            selectedMin = value;
        } else {
            selectedMax = Math.max(value, selectedMin);
        }
        notifyListener();
        invalidate();
        return true;
    }

    private void notifyListener() {
        if (listener != null) listener.valueChanged(Math.round(selectedMin), Math.round(selectedMax));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float radius = getHeight() / 4f;
        paint.setStrokeWidth(radius / 2);
        paint.setColor(0xFFBDBDBD);
        canvas.drawLine(xOf(minValue), y, xOf(maxValue), y, paint);
        paint.setColor(0xFFD74B4B);
        canvas.drawLine(xOf(selectedMin), y, xOf(selectedMax), y, paint);
        canvas.drawCircle(xOf(selectedMin), y, radius, paint);
        canvas.drawCircle(xOf(selectedMax), y, radius, paint);
    }
}
