package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart (not served): the series shown by a bar chart and the bar width as
 * a share (0..1) of the room between two x positions.
 */
public class BarData {
    private final BarDataSet dataSet;
    private float barWidth = 0.85f;

    public BarData(BarDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public BarDataSet getDataSet() {
        return dataSet;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }
}
