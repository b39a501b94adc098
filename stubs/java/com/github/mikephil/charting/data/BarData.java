package com.github.mikephil.charting.data;

/** Stand-in for MPAndroidChart's bar data (the library is not served): one data set and the width of its bars. */
public class BarData {
    final BarDataSet set;
    float barWidth = 0.85f;

    public BarData(BarDataSet set) {
        this.set = set;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public BarDataSet getDataSet() {
        return set;
    }

    public float getBarWidth() {
        return barWidth;
    }
}
