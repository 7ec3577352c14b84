/*
 * An EditText limited to numeric input that tells a change listener when an edit is committed by
 * focus loss or an editor action. Typing only sets textChanged; commitChange clears it and
 * notifies, so each run of edits yields a single callback. Values are read back through AppUtils
 * parsing helpers and written with String.valueOf.
 */
package com.service.common.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.service.common.AppUtils;

public class EditTextNumber extends EditText {

    private boolean textChanged;
    private AppUtils.ViewCallback changeListener = null;
    private Context context;

    public EditTextNumber(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        int inputType = getInputType();
        int newInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        // Keeps decimal input only when the declared type is exactly number plus decimal; any
        // other type, such as number with the signed flag, becomes plain whole-number input.
        if (inputType != newInputType) {
            setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        this.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EditTextNumber.this.textChanged = true;
            }
        });


        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!commitChange()) {
                        clearText();
                    }
                } else {
                    if (!isEmpty()) {
                        selectText();
                    }
                }
            }
        });

        this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // commitChange returns true in every case, so the editor action is never consumed.
                return !commitChange();
            }
        });

        clearText();
    }

    private void notifyChanged() {
        if (this.changeListener != null) {
            this.changeListener.onValueChanged(this);
        }
    }

    private void selectText() {
        this.selectAll();
    }

    private boolean commitChange() {
        if (!this.textChanged)
            return true;
        // Cleared before notifying, so a listener that sets the text marks a fresh change.
        this.textChanged = false;
        notifyChanged();
        return true;
    }

    public void clearText() {
        this.getText().clear();
        // Clearing fires the watcher, so the flag is reset after it.
        this.textChanged = false;
    }

    public double getDouble() {
        return AppUtils.parseDoubleFromEditText(this);
    }

    public float getFloat() {
        // Narrowed from the double result, so precision beyond a float is lost.
        return (float) getDouble();
    }

    public int getInt() {
        return AppUtils.parseIntFromEditText(this);
    }

    public boolean isEmpty() {
        return (getText().length() == 0);
    }

    public void setOnChangedListener(AppUtils.ViewCallback changeListener) {
        this.changeListener = changeListener;
    }

    public void setValue(int value) {
        setText(String.valueOf(value));
    }

    public void setValue(double value) {
        // String.valueOf writes doubles with a fractional part, so 2.0 becomes "2.0". setValue
        // does not reset textChanged, so the next commit notifies the listener.
        setText(String.valueOf(value));
    }

    public void setValue(float value) {
        setValue((double) value);
    }

}
