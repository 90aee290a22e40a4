// Stand-in for MPAndroidChart's Highlight, which no registry here serves; this module calls no member of it.
package com.github.mikephil.charting.highlight;

/**
 * Empty, unlike MPAndroidChart's Highlight, which holds the selected x, y and data set.
 */
public class Highlight
{
}
