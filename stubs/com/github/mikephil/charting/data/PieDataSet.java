// A plain stand-in for the pie chart library, which is not served here: it keeps its entries, label
// and colours; the other settings are stored only.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet {

    public enum ValuePosition {
        OUTSIDE_SLICE
    }

    private List<PieEntry> mValues;
    private String mLabel;
    private List<Integer> mColors;
    private float mSliceSpace, mSelectionShift, mLinePart1Offset, mLinePart1Length, mLinePart2Length;
    private ValuePosition mYValuePosition;

    public PieDataSet(List<PieEntry> values, String label) {
        mValues = values;
        mLabel = label;
    }

    public List<PieEntry> getValues() {
        return mValues;
    }

    /**
     * Returns null until setColors is called, unlike the library, whose data set starts with one
     * default colour.
     */
    public List<Integer> getColors() {
        return mColors;
    }

    public void setColors(List<Integer> colors) {
        mColors = colors;
    }

    public void setSliceSpace(float space) {
        mSliceSpace = space;
    }

    public void setSelectionShift(float shift) {
        mSelectionShift = shift;
    }

    public void setValueLinePart1OffsetPercentage(float percent) {
        mLinePart1Offset = percent;
    }

    public void setValueLinePart1Length(float length) {
        mLinePart1Length = length;
    }

    public void setValueLinePart2Length(float length) {
        mLinePart2Length = length;
    }

    public void setYValuePosition(ValuePosition position) {
        mYValuePosition = position;
    }
}
