package com.service.placepicker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.service.reports.R;

import util.StringUtils;

/**
 * Street and city fields of an address and its place on the map, stored in the columns of the same
 * names. The place button starts the place picker for request 627, whose answer comes back through
 * onPlaceResult.
 */
public class EditTextPlace extends LinearLayout {
    static final String[] BOUNDS = {"dbl_NE_Latitude", "dbl_NE_Longitude", "dbl_SW_Latitude", "dbl_SW_Longitude"};

    private final EditText street;
    private final EditText city;
    private final Button placeButton;
    /** The bounds under their column names, none when the person has no place. */
    private Bundle place = new Bundle();

    public EditTextPlace(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        street = new EditText(context);
        street.setHint(R.string.street);
        city = new EditText(context);
        city.setHint(R.string.city);
        placeButton = new Button(context);
        placeButton.setText(R.string.placeOnMap);
        placeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).startActivityForResult(new Intent(getContext(), PlacePickerActivity.class), 627);
            }
        });
        addView(street, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(city, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(placeButton, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** An emptied field is stored as null, so an edit can clear it. */
    public void putValues(ContentValues values) {
        values.put("Street", StringUtils.isEmpty(street.getText()) ? null : street.getText().toString());
        values.put("City", StringUtils.isEmpty(city.getText()) ? null : city.getText().toString());
        for (String key : BOUNDS)
            values.put(key, place.containsKey(key) ? place.getDouble(key) : null);
    }

    public void setText(Bundle row) {
        street.setText(row.getString("Street"));
        city.setText(row.getString("City"));
        setPlace(row);
    }

    /** The picker's answer holds the bounds under the columns' names. */
    public void onPlaceResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null)
            setPlace(data.getExtras());
    }

    private void setPlace(Bundle bounds) {
        place = new Bundle();
        for (String key : BOUNDS)
            if (bounds.containsKey(key))
                place.putDouble(key, bounds.getDouble(key));
        String center = ViewPlace.getPlaceText(place);
        placeButton.setText(center != null ? center : getContext().getString(R.string.placeOnMap));
    }

    /** The fields are made without ids, so the typed address and the place are kept here. */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle(place);
        state.putParcelable("superState", super.onSaveInstanceState());
        state.putString("Street", street.getText().toString());
        state.putString("City", city.getText().toString());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(((Bundle) state).getParcelable("superState"));
        setText((Bundle) state);
    }

    public boolean hasChanged(Bundle row) {
        return !StringUtils.toText(row.getString("Street")).equals(street.getText().toString())
                || !StringUtils.toText(row.getString("City")).equals(city.getText().toString())
                || !TextUtils.equals(ViewPlace.getPlaceText(row), ViewPlace.getPlaceText(place));
    }
}
