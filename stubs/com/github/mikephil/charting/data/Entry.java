// Stand-in for MPAndroidChart's Entry, which no registry here serves; this module calls no member of it.
package com.github.mikephil.charting.data;

/**
 * Empty, unlike MPAndroidChart's Entry, which holds an x and a y value.
 */
public class Entry
{
}
