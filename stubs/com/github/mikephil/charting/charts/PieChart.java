// A plain stand-in for the pie chart library, which is not served here: the view keeps what it is
// given so a run can read it back, and draws each slice as a plain arc with the centre text.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class PieChart extends View {
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PieData mData;
    private CharSequence mCenterText = "";
    private OnChartValueSelectedListener mListener;
    private Highlight[] mHighlights;
    private boolean mUsePercentValues, mDrawHoleEnabled, mDrawCenterText, mRotationEnabled, mHighlightPerTap;
    private float mHoleRadius, mTransparentCircleRadius, mFrictionCoef, mRotationAngle, mEntryLabelTextSize;
    private float[] mExtraOffsets;
    private int mHoleColor, mTransparentCircleColor, mTransparentCircleAlpha, mEntryLabelColor;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public PieData getData() {
        return mData;
    }

    public void setData(PieData data) {
        mData = data;
    }

    public CharSequence getCenterText() {
        return mCenterText;
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text;
    }

    /**
     * The stub only stores this listener and handles no touches, so it never calls it; the
     * library's chart calls onValueSelected when a slice is tapped.
     */
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mListener = listener;
    }

    public void highlightValues(Highlight[] highlights) {
        mHighlights = highlights;
    }

    /**
     * Does nothing in this stub, whereas the library animates the chart's drawing along Y over
     * durationMillis.
     */
    public void animateY(int durationMillis, Easing.EasingOption option) {
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets = new float[]{left, top, right, bottom};
    }

    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadius = percent;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        mFrictionCoef = coef;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHoleEnabled = enabled;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCircleAlpha = alpha;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
    }

    public void setEntryLabelTextSize(float size) {
        mEntryLabelTextSize = size;
    }

    /**
     * Draws only the slices, the hole and the centre text; the library also draws entry labels,
     * values, the transparent circle, legend and description, so those settings change nothing
     * here.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) return;
        float sum = 0;
        for (PieEntry entry : mData.getDataSet().getValues()) sum += entry.getY();
        float r = Math.min(getWidth(), getHeight()) / 2f - 8;
        RectF oval = new RectF(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        float angle = mRotationAngle;
        for (int i = 0; i < mData.getDataSet().getValues().size(); i++) {
            float sweep = 360f * mData.getDataSet().getValues().get(i).getY() / sum;
            mPaint.setColor(mData.getDataSet().getColors().get(i));
            canvas.drawArc(oval, angle, sweep, true, mPaint);
            angle += sweep;
        }
        if (mDrawHoleEnabled) {
            mPaint.setColor(mHoleColor);
            canvas.drawCircle(oval.centerX(), oval.centerY(), r * mHoleRadius / 100f, mPaint);
        }
        if (!mDrawCenterText) return;
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(mEntryLabelTextSize * getResources().getDisplayMetrics().density);
        mPaint.setTextAlign(Paint.Align.CENTER);
        String[] lines = mCenterText.toString().split("\n");
        float y = oval.centerY() - (lines.length - 1) * mPaint.getFontSpacing() / 2;
        for (String line : lines) {
            canvas.drawText(line, oval.centerX(), y, mPaint);
            y += mPaint.getFontSpacing();
        }
    }
}
