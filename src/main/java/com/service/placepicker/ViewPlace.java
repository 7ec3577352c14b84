package com.service.placepicker;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.service.common.AppUtils;
import com.service.common.HtmlReportBuilder;
import com.service.reports.R;

import util.StringUtils;

/** An address shown as its street and city lines, hidden when both are empty. */
public class ViewPlace extends AppCompatTextView {
    private String street;
    private String city;

    public ViewPlace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(Bundle args) {
        street = args.getString("Street");
        city = args.getString("City");
        AppUtils.setTextOrHide(this, (StringUtils.toText(street) + "\n" + StringUtils.toText(city)).trim());
    }

    public void addToReport(HtmlReportBuilder report) {
        report.addLabeledStrings(R.string.street, street);
        report.addLabeledStrings(R.string.city, city);
    }
}
