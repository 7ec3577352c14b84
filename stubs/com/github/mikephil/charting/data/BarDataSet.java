package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

/**
 * Stand-in for MPAndroidChart (not served): the bars of one series with their label, colour and
 * value text style.
 */
public class BarDataSet {
    final List<BarEntry> entries;
    final String label;
    int color = 0xFF3F51B5;
    int valueTextColor = 0xFF000000;
    float valueTextSize = 7;
    IValueFormatter valueFormatter;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    public int getColor() {
        return color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    /** In dp, as the library takes it. */
    public float getValueTextSize() {
        return valueTextSize;
    }

    /** The formatted value label of entry, or its plain number without a formatter. */
    public String formatValue(BarEntry entry) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(entry.getY(), entry, 0, null)
                : String.valueOf(entry.getY());
    }
}
