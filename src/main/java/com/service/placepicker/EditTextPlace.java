package com.service.placepicker;

import android.content.ContentValues;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.service.reports.R;

import util.StringUtils;

/** Street and city fields of an address, stored in the columns of the same names. */
public class EditTextPlace extends LinearLayout {
    private final EditText street;
    private final EditText city;

    public EditTextPlace(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        street = new EditText(context);
        street.setHint(R.string.street);
        city = new EditText(context);
        city.setHint(R.string.city);
        addView(street, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(city, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void putValues(ContentValues values) {
        if (!StringUtils.isEmpty(street.getText()))
            values.put("Street", street.getText().toString());
        if (!StringUtils.isEmpty(city.getText()))
            values.put("City", city.getText().toString());
    }
}
