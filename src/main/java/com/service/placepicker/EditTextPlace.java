package com.service.placepicker;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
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

    /** An emptied field is stored as null, so an edit can clear it. */
    public void putValues(ContentValues values) {
        values.put("Street", StringUtils.isEmpty(street.getText()) ? null : street.getText().toString());
        values.put("City", StringUtils.isEmpty(city.getText()) ? null : city.getText().toString());
    }

    public void setText(Bundle row) {
        street.setText(row.getString("Street"));
        city.setText(row.getString("City"));
    }

    public boolean hasChanged(Bundle row) {
        return !StringUtils.toText(row.getString("Street")).equals(street.getText().toString())
                || !StringUtils.toText(row.getString("City")).equals(city.getText().toString());
    }
}
