package com.service.placepicker;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.service.common.AppUtils;
import com.service.common.HtmlReportBuilder;
import com.service.reports.R;

import app.geo.LatLng;
import app.geo.LatLngBounds;
import util.StringUtils;

/** An address shown as its street and city lines and its place on the map, hidden when all are empty. */
public class ViewPlace extends AppCompatTextView {
    private String street;
    private String city;
    private String place;

    public ViewPlace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(Bundle args) {
        street = args.getString("Street");
        city = args.getString("City");
        place = getPlaceText(args);
        AppUtils.setTextOrHide(this, StringUtils.join(StringUtils.join(street, "\n", city), "\n", place));
    }

    /** The center of the row's bounds as "latitude, longitude", or null when it has none. */
    static String getPlaceText(Bundle row) {
        if (!row.containsKey("dbl_NE_Latitude"))
            return null;
        LatLng center = new LatLngBounds(new LatLng(row.getDouble("dbl_SW_Latitude"), row.getDouble("dbl_SW_Longitude")),
                new LatLng(row.getDouble("dbl_NE_Latitude"), row.getDouble("dbl_NE_Longitude"))).getCenter();
        return center.latitude + ", " + center.longitude;
    }

    public void addToReport(HtmlReportBuilder report) {
        report.addLabeledStrings(R.string.street, street);
        report.addLabeledStrings(R.string.city, city);
        report.addLabeledStrings(R.string.placeOnMap, place);
    }
}
