/*
 * Edits a time of day as text, with an AM/PM radio group that stays hidden unless the language
 * preference selects the 12-hour format. Typing sets textChanged. commitHour parses the text with
 * DateTimeHelper.parseTimeString on focus loss, on an editor action or during validation, rewrites
 * it through setHour, and calls the change listener. In 12-hour mode, setHour also sets the radio
 * group, and getHour reads the group back to build a 24-hour string.
 */
package com.service.common.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.Ids;
import com.service.common.Layouts;
import com.service.common.ResourceIds;
import com.service.common.preferences.LanguagePreferenceFragment;

import util.StringUtils;

public class EditTextHour extends RelativeLayout {

    AppUtils.ViewCallback changeListener = null;
    /**
     * True after an edit that has not yet been committed; clearHour and a successful commit reset
     * it.
     */
    private boolean textChanged;
    private EditText editText;
    private boolean use12Hour;
    private RadioGroup amPmGroup;
	private Context context;
	
	public void addHourTextWatcher(TextWatcher tw) {
		this.editText.addTextChangedListener(tw);
	}

    public EditTextHour(Context context, AttributeSet attrs){
        super(context,attrs);
        this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(Layouts.hourLayout, this, true);

        this.editText = (EditText) findViewById(Ids.hourText);
        this.amPmGroup = (RadioGroup) findViewById(Ids.amPmGroup);

        if(this.editText==null) {
            // Without the inflated text field the constructor stops, leaving use12Hour false and
            // no listeners attached.
            return;
        }

        this.use12Hour = LanguagePreferenceFragment.UseFormat12H(this.context);

        if(!use12Hour) {
            // In 24-hour mode the radio group is hidden and getHour leaves the parsed time
            // unchanged.
            this.amPmGroup.setVisibility(GONE);
        }

        this.editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EditTextHour.this.textChanged = true;
            }
        });

        this.editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!commitHour()) {
                        // Text that fails to parse, and is not empty, is cleared when focus
                        // leaves.
                        clearHour();
                    }
                } else {
                    // Select-all on focus happens only when isEmpty is false.
                    if (!isEmpty())
                        selectText();
                }
            }
        });

        this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes the editor action while the text cannot be committed.
                return !commitHour();
            }
        });

        clearHour();
	}

    private void notifyChanged() {
        if(this.changeListener!=null) {
            this.changeListener.onValueChanged(this);
        }
    }

    private void selectText() {
        this.editText.selectAll();
    }

	/**
	 * In 12-hour mode the text is parsed as a TimeOfDay. An invalid value unchecks both radios and
	 * keeps the text as given; a valid one is replaced by toTimeString's form. Non-lenient calls
	 * always check PM or AM according to the pm flag. Lenient calls leave the radios alone when
	 * the hour is 12 with pm, or below 12 without it.
	 */
	private void setHour(String hour, boolean lenient) {

        if(this.use12Hour) {

            DateTimeHelper.TimeOfDay time = new DateTimeHelper.TimeOfDay(hour);

            if(!time.valid) {
                amPmGroup.clearCheck();
            }
            else {
                if(time.pm) {
                    if(time.hour!=12 || !lenient) {
                        amPmGroup.check(Ids.pmRadio);
                    }
                }
                else if(time.hour>=12 || !lenient){
                    amPmGroup.check(Ids.amRadio);
                }
                hour = time.toTimeString();
            }
        }

        this.editText.setText(hour);
	}

    private void setHour(String hour) {
        setHour(hour, false);
    }

	public void clearHour() {
        // Clearing fires the watcher, so the flag is reset afterwards; the radio selection is left
        // as it was.
        this.editText.getText().clear();
        this.textChanged = false;
	}

    public boolean commitHour() {
        if(!this.textChanged) {
            return true;
        }
        String time = DateTimeHelper.parseTimeString(this.editText.getText().toString(), this.context);
        if(time==null) {
            // Unparseable text counts as committed only when isEmpty is true for the
            // current text.
            return isEmpty();
        }
        this.setHour(time, true);
        // setHour's setText marks the text as changed again, so the flag is cleared after it.
        this.textChanged = false;
        notifyChanged();
        return true;
    }

	public boolean validateHour(boolean focus) {
		return validateHourStrict(focus, false);
	}

	/**
	 * Parses the current text rather than returning it as typed. The 12-hour conversion applies
	 * only when the parsed value has exactly one ":". For example, 7 with PM becomes 19 and 12
	 * with AM becomes "00". An hour of 12 with PM, or any hour with neither radio checked, stays
	 * as parsed.
	 */
	public String getHour() {

        String hour = DateTimeHelper.parseTimeString(this.editText.getText().toString(), this.context);

        if (this.use12Hour) {

            // A checked PM adds 12 hours below 12, and 12 with AM becomes 00.
            if (!StringUtils.isBlank(hour)) {
                String [] hourSplitted = hour.split(":");
                if (hourSplitted.length == 2) {
                    int hsubi = AppUtils.parseIntSafe(hourSplitted[0]);
                    if (hsubi == 12) {
                        // 12 AM is midnight
                        if (this.amPmGroup.getCheckedRadioButtonId() == Ids.amRadio) {
                            hsubi = 0;
                        }
                    } else if (this.amPmGroup.getCheckedRadioButtonId() == Ids.pmRadio) {
                        hsubi = hsubi + 12;
                    }
                    hour = DateTimeHelper.joinHourMinute(AppUtils.formatZeroPadded(hsubi, 2), hourSplitted[1]);
                }
            }
        }

        return hour;
	}
	
	public String getHourFormated() {
        String hour = getHour();
        // Converts the 24-hour result back for display, with use12Hour choosing the format.
        return DateTimeHelper.to12HourFormat(hour, this.use12Hour);
    }

    public void setError(CharSequence error) {
		editText.setError(error);
	}

	/**
	 * Checks in order. A failed commit sets the invalid-value error, empty text fails only when
	 * mandatory, and anything else clears the error; focus moves to the field on either failure
	 * when requested.
	 */
	public boolean validateHourStrict(boolean focus, boolean mandatory) {
        if(!commitHour()) {
            setError(this.context.getString(ResourceIds.invalidValue));
            if(focus)
                requestFocus();
            return false;
        }
        else if(isEmpty()) {
            if(mandatory) {
                setError(this.context.getString(ResourceIds.fieldRequired));
                if(focus)
                    requestFocus();
                return false;

            }
            else {
                setError(null);
                return true;
            }
        }
        else {
            setError(null);
            return true;
        }
	}

    public boolean isEmpty() {
        // Looks only at the text field, not at the radio group.
        return StringUtils.isEmpty(editText);
    }

	public void setHourToNow() {
		// Uses the non-lenient setHour, so a valid current time always checks AM or PM.
		this.setHour(DateTimeHelper.getCurrentTimeString(this.context));
	}

    public void setOnChangedListener(AppUtils.ViewCallback changeListener) {
        this.changeListener = changeListener;
    }

    public void setText(CharSequence s) {
        setHour((String)s);
    }


}
