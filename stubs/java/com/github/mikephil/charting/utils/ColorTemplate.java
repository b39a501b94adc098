package com.github.mikephil.charting.utils;

/** Stand-in for MPAndroidChart's colour sets (the library is not served): plain, distinct bar colours. */
public class ColorTemplate {
    public static final int[] COLORFUL_COLORS = {0xFFC0392B, 0xFF2980B9, 0xFF27AE60, 0xFFF39C12, 0xFF8E44AD};
}
