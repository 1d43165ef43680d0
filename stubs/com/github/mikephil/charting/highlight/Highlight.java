// A plain stand-in for the pie chart library, which is not served here: the position of a selected
// value.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private float x;
    private int dataSetIndex;

    public float getX() {
        return x;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
