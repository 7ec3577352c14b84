package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart (not served): the drawing area handed to formatters; this plain
 * chart has no zoom or scroll, so it holds nothing.
 */
public class ViewPortHandler {
}
