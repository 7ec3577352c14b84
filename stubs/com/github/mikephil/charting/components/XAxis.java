package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (not served): the horizontal axis under the bars.
 */
public class XAxis extends AxisBase {
}
