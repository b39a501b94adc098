package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for MPAndroidChart's bar data set (the library is not served): the entries, their label and colours. */
public class BarDataSet {
    final List<BarEntry> entries;
    final String label;
    int[] colors = {0xFF607D8B};

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public List<BarEntry> getValues() {
        return entries;
    }

    /** The colour of the bar at an index; colours repeat when there are more bars than colours. */
    public int getColor(int index) {
        return colors[index % colors.length];
    }
}
