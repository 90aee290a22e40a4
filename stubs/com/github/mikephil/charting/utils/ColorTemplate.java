// Stand-in for MPAndroidChart's ColorTemplate, which no registry here serves: a few pastel colours.
package com.github.mikephil.charting.utils;

public class ColorTemplate
{
    /**
     * The library's ColorTemplate also has other colour arrays and helpers such as rgb.
     */
    public static final int[] VORDIPLOM_COLORS = { 0xFFB3E5FC, 0xFFFFF59D, 0xFFFFCC80, 0xFFC5E1A5, 0xFFF8BBD0 };
}
