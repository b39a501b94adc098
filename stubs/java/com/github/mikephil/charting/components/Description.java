package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's chart description (the library is not served): a text drawn in the corner. */
public class Description {
    String text = "";

    public void setText(String text) {
        this.text = text;
    }
}
