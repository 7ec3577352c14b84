/*
 * Counter control with a caption button that adds one, a minus button that subtracts one, long
 * presses that add ten or clear, and an optional read-only text mirror of the number. Each
 * built-in button action ends by notifying the OnButtonClickListener. Value changes go through
 * setValue or clearValue, which apply the allowZero and allowNegative rules and keep the read-only
 * text in step with the edit field.
 */
package com.service.reports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.AppUtils;

import util.StringUtils;
import app.ui.AttributeIds;

public class EditPlacement
        extends LinearLayout {

    private final EditText valueInput;
    private final Button plusButton;
    private final TextView readonlyText;
    private final ImageButton minusButton;
    private boolean readonly = false;

    /**
     * Not read from attributes; while false, a zero value is shown as an empty field.
     */
    public boolean allowZero;
    /**
     * While false, setValue stores the absolute value and decrements stop at zero.
     */
    public boolean allowNegative;

    private final Context context;

    private ImageView iconView;
    private String caption;
    private OnButtonClickListener buttonClickListener;

    public interface OnButtonClickListener {
        void onButtonClick(View view);
    }

    public EditPlacement(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconView = null;
        allowZero = false;
        allowNegative = false;
        readonly = false;
        buttonClickListener = null;

        LayoutInflater.from(context).inflate(R.layout.edit_placement, this, true);

        this.context = context;
        valueInput = findViewById(R.id.et_Auxilliary);
        readonlyText = findViewById(R.id.et_Auxilliary1);
        plusButton = findViewById(R.id.btnBtn);
        minusButton = findViewById(R.id.btnAux);

        // Routes through performClick, so a click on the whole layout and a click on the caption
        // button both add one.
        plusButton.setOnClickListener(view -> performClick());
        minusButton.setOnClickListener(view -> {
            if (decrement()) fireButtonClick();
        });

        // A long press adds ten, so 7 becomes 17.
        plusButton.setOnLongClickListener(v -> {
            int value = getValue() + 10; setValue(value);
            fireButtonClick(); return true;
        });
        minusButton.setOnLongClickListener(v -> {
            clearValue(); fireButtonClick(); return true;
        });

        readonlyText.setOnClickListener(v -> {
            // The info dialog appears only when the caption equals the string of that particular
            // resource; with any other caption, tapping the read-only text does nothing.
            if (getButtonPlus().getText().equals(context.getString(2131820966))) {
                String details = StringUtils.joinResources(context, R.string.text_monthly_goal,
                        R.string.text_properties_delete_Prize);
                new AlertDialog.Builder(context).setIcon(AppUtils.getInfoIcon(context))
                        .setTitle(getButtonPlus().getText()).setMessage(details)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });

        // Attribute indexes: 1 is the caption, 2 starts the control read-only, and 0 allows
        // negatives; allowZero has no attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.orientationAttrs);
        caption = a.getString(1);
        boolean readOnly = a.getBoolean(2, false);
        allowNegative = a.getBoolean(0, false);
        a.recycle();

        if (readOnly) {
            setTextReadonly(true);
        }

        plusButton.setText(caption);
    }

    public Button getButtonPlus() {
        return plusButton;
    }

    private void fireButtonClick() {
        if (buttonClickListener != null) {
            this.buttonClickListener.onButtonClick(this);
        }
    }

    public void clearValue() {
        valueInput.getText().clear();
        readonlyText.setText(null);
    }

    /**
     * Returns whether anything changed, and the minus button notifies the listener only then.
     */
    public boolean decrement() {
        return decrementBy(1);
    }

    public boolean decrementBy(int increment) {
        int current = getValue();

        // At zero or below with negatives off, nothing changes and false is returned. From 1, a
        // step of 1 reaches 0, which clears the field unless allowZero is set.
        if (current <= 0 && !allowNegative) return false;
        current -= increment;

        if (current == 0 && !allowZero) {
            clearValue();
        } else {
            setValue(current);
        }

        return true;
    }

    public void increment() {
        setValue(getValue() + 1);
    }

    public int getValue() {
        return AppUtils.parseIntFromEditText(valueInput);
    }


    /**
     * A zero increment returns at once. A total below zero clears the field when negatives are
     * off, so 2 plus -5 gives -3 and an empty field.
     */
    public void addValue(int increment) {
        if (increment == 0) return;

        int current = getValue();
        current += increment;

        if (current < 0 && !allowNegative) {
            clearValue();
        } else {
            setValue(current);
        }
    }

    public boolean isEmpty() {
        return StringUtils.isEmpty(valueInput);
    }

    @Override
    public boolean performClick() {
        increment();
        fireButtonClick();
        return true;
    }

    public void setCaption(String value) {
        caption = value;
        plusButton.setText(value);
    }

    /**
     * In read-only mode the edit field is left disabled, and only the buttons and the mirror text
     * follow the flag.
     */
    @Override
    public void setEnabled(boolean enabled) {
        plusButton.setEnabled(enabled);
        minusButton.setEnabled(enabled);
        readonlyText.setEnabled(enabled);

        if (!readonly) {
            valueInput.setEnabled(enabled);
            if (enabled) {
                valueInput.setFocusableInTouchMode(enabled);
            } else {
                valueInput.setFocusable(enabled);
            }
        }
    }

    public void setError(CharSequence error) {
        plusButton.setError(error);
    }

    public void setIconMinus(int resId) {
        minusButton.setImageResource(resId);
    }

    public void setIconPlus(int resId) {
        plusButton.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    /**
     * The icon view is found and made visible on the first call only; later calls just change its
     * image.
     */
    public void setIconView(int value) {
        if (iconView == null) {
            iconView = findViewById(R.id.elevation_overlay);
            iconView.setVisibility(VISIBLE);
        }

        iconView.setImageResource(value);
    }

    public void setOnBtnMinusClickListener(OnClickListener value) {
        minusButton.setOnClickListener(value);
    }

    public void setOnBtnMinusLongClickListener(OnLongClickListener value) {
        minusButton.setOnLongClickListener(value);
    }

    /**
     * Replaces the default add-one handler, so taps no longer increment or notify the listener
     * unless the new handler does so.
     */
    public void setOnBtnPlusClickListener(OnClickListener value) {
        plusButton.setOnClickListener(value);
    }

    public void setOnBtnPlusLongClickListener(OnLongClickListener v) {
        plusButton.setOnLongClickListener(v);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        buttonClickListener = listener;
    }

    /**
     * Copies the current text into the mirror when entering read-only mode; from then on setValue
     * and clearValue keep both in step.
     */
    public void setTextReadonly(boolean value) {
        readonly = value;
        valueInput.setEnabled(!value);
        if (value) {
            readonlyText.setText(valueInput.getText());
            valueInput.setVisibility(GONE);
            readonlyText.setVisibility(VISIBLE);
        } else {
            valueInput.setVisibility(VISIBLE);
            readonlyText.setVisibility(GONE);
        }

        valueInput.setOnClickListener(v -> Log.d("TAG", "onClick: "));
    }

    /**
     * Null, and zero without allowZero, clear both views. Otherwise the value, made absolute
     * unless negatives are allowed, is written to the field and copied to the mirror, so -4
     * becomes 4 by default.
     */
    public void setValue(Integer value) {
        if (value == null) {
            clearValue();
            return;
        }

        if (value == 0 && !allowZero) {
            clearValue();
            return;
        }

        Integer adjustedValue = allowNegative ? value :
                Math.abs(value);

        valueInput.setText(String.valueOf(adjustedValue));
        readonlyText.setText(valueInput.getText());
    }

    public void setCaption(int resId) {
        caption = context.getString(resId);
        plusButton.setText(resId);
    }
}
