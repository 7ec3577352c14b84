package com.service.placepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.service.reports.R;

/**
 * Stand-in for the map place picker (it needs a map service, so it is not rebuilt): the place is
 * typed as a latitude and a longitude, and OK answers with the bounds of that point under the
 * interested table's column names (dbl_NE_Latitude, dbl_NE_Longitude, dbl_SW_Latitude,
 * dbl_SW_Longitude), which EditTextPlace.onPlaceResult reads.
 */
public class PlacePickerActivity extends Activity {
    private EditText latitude;
    private EditText longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        latitude = addField(layout, R.string.latitude);
        longitude = addField(layout, R.string.longitude);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    double lat = Double.parseDouble(latitude.getText().toString());
                    double lng = Double.parseDouble(longitude.getText().toString());
                    setResult(RESULT_OK, new Intent().putExtra("dbl_NE_Latitude", lat).putExtra("dbl_NE_Longitude", lng)
                            .putExtra("dbl_SW_Latitude", lat).putExtra("dbl_SW_Longitude", lng));
                    finish();
                } catch (NumberFormatException e) {
                    // stays open until both are numbers
                }
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }

    private EditText addField(LinearLayout layout, int hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        layout.addView(field);
        return field;
    }
}
