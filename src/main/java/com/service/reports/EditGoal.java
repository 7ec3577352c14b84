/*
 * Compound control that pairs a checkbox with a numeric hours field and keeps them in step both
 * ways: unchecking clears the field, and typing any text checks the box. Every text change,
 * including ones made by the code, is reported to the optional change listener.
 */
package com.service.reports;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.service.common.AppUtils;
import com.service.common.widgets.EditTextNumber;

import util.StringUtils;
import app.ui.AttributeIds;

public class EditGoal extends RelativeLayout {

    private CheckBox checkBox;
    private EditTextNumber hoursInput;
    private OnChangeListener changeListener = null;

    public EditGoal(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.edit_enrollment, this, true);

        checkBox = findViewById(R.id.btn_LeftRight);
        hoursInput = findViewById(R.id.et_Year);
        TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.orientationAttrs);
        // The checkbox label comes from index 1 of the shared orientation attribute set.
        String title = a.getString(1);
        a.recycle();

        checkBox.setText(title);

        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                // Clearing the text also fires the watcher below, so the listener hears about an
                // uncheck.
                hoursInput.setText(null);
            }
        });

        hoursInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only non-empty text forces the box on; emptying the field does not uncheck it.
                if (s.length() > 0) {
                    checkBox.setChecked(true);
                    checkBox.clearFocus();
                }

                if(changeListener!=null)
                {
                    changeListener.onChange(EditGoal.this);
                }
            }
        });
    }

    public boolean hasHours() {
        return !StringUtils.isEmpty(hoursInput);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * Order matters: the box is set first and then the text, and non-zero hours check the box
     * through the watcher, so setValues(0, 3f) ends checked with "3.0" shown. Zero hours leave the
     * field blank.
     */
    public void setValues(int checked, float hours) {
        checkBox.setChecked(AppUtils.isOne(checked));

        if (hours == 0) {
            hoursInput.setText(null);
        } else {
            hoursInput.setText(String.valueOf(hours));
        }
    }

    public int getChecked() {
        return AppUtils.getCheckBoxValue(checkBox);
    }

    public float getHours() {
        return AppUtils.parseFloatFromEditText(hoursInput);
    }

    public void setChecked(boolean value) {
        checkBox.setChecked(value);
    }

    public interface OnChangeListener {
        void onChange(EditGoal group);
    }

    /**
     * Long clicks are forwarded to the checkbox only, not to this layout.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener value) {
        checkBox.setOnLongClickListener(value);
    }

    public void setOnChangeListener(OnChangeListener value) {
        changeListener = value;
    }
}
