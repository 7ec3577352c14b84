/*
 * Combines a text field and a calendar button to edit a date held as a
 * DateTimeHelper.CalendarDate. The date is the model: typing only sets dateChanged, and
 * isDateValid parses the text into date when focus leaves, an editor action fires, the calendar
 * opens, or getDate or validateDate is called. Each time the date is set, updateText writes its
 * localized text, clears dateChanged and the error, and calls the change listener. Invalid text
 * found on focus loss or before the picker opens resets the field to an unset, empty date.
 */
package com.service.common.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;
import com.service.common.Drawables;
import com.service.common.ResourceIds;
import com.service.common.Styleables;
import com.service.common.preferences.LanguagePreferenceFragment;

import util.ErrorReporter;
import util.StringUtils;

public class EditTextDate extends RelativeLayout {

    private DateTimeHelper.CalendarDate date;
	/**
	 * True when the text was edited after the last updateText; while false, the text is taken to
	 * match date.
	 */
	private boolean dateChanged;
	private final EditText editText;
	private final ImageButton calendarButton;
	private Context context;
	private AppUtils.ViewCallback changeListener = null;
	
	public EditTextDate(Context context, AttributeSet attrs) {
		super(context,attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(com.service.common.Layouts.dateLayout, this, true);
		
		this.editText = (EditText) findViewById(com.service.common.Ids.dateText);
		this.calendarButton = (ImageButton) findViewById(com.service.common.Ids.calendarButton);

		if(this.editText==null) {
			// Without the inflated text field, the constructor stops before attaching listeners or
			// setting context.
			return;
		}

		if(attrs!=null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.editTextStyleable);
			this.editText.setHint(ta.getString(Styleables.hintAttr));
			ta.recycle();
		}

		this.editText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Also fired by updateText's own setText, which clears the flag right after.
				EditTextDate.this.dateChanged = true;
			}
		});

		this.editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (!isDateValid()) {
						// Invalid text is discarded by resetting to an unset date, which empties
						// the field.
						resetDate();
					}
				} else {
					// When focus arrives on a filled field, only its day part is selected, so
					// typing replaces it.
					if (!isEmpty())
						selectDayPart();
				}
			}
        });

		this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true for invalid text consumes the editor action, so its default
				// handling is skipped until the text parses.
				return !isDateValid();
			}
		});

		this.editText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_SEARCH) {
					// The picker opens only on key release, but both press and release are
					// consumed.
					if(event.getAction()==KeyEvent.ACTION_UP && EditTextDate.this.calendarButton.isEnabled())
						EditTextDate.this.calendarButton.performClick();
					return true;
				}
				return false;
			}
		});

		// Must be set before resetDate, because updateText formats the date with this context.
		this.context = context;

		resetDate();
		
		this.calendarButton.setOnClickListener(
			new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Parsing first lets the picker start on the typed date; getCurrentDate falls back
				// to today when the field is empty.
				if(!isDateValid()) {
					resetDate();
				}
				DateTimeHelper.showDatePicker(EditTextDate.this.context, new DatePickerDialog.OnDateSetListener(){

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// DatePicker months are zero-based, which matches the 0 to 11 month range
						// that isDateValid accepts.
						EditTextDate.this.date = new DateTimeHelper.CalendarDate(year, monthOfYear, dayOfMonth);
						updateText();
					}

				}, getCurrentDate());
			}
		});
		
		calendarButton.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				EditTextDate.this.resetDate();
				EditTextDate.this.editText.requestFocus();
				return true;
			}
		});
		

	}

	private DateTimeHelper.CalendarDate getCurrentDate() {
		return isEmpty()?DateTimeHelper.getToday():date;
	}

    private void notifyChangedListener() {
        this.setError(null);
        if(this.changeListener!=null) {
            this.changeListener.onValueChanged(this);
        }
    }

	/**
	 * Every update rewrites the text, marks it as matching date and notifies, so listeners also
	 * fire for changes made in code, resets included.
	 */
	private void updateText() {
        this.editText.setText(date.getLocalizedDate(context));
        dateChanged = false;
        notifyChangedListener();
	}

	// Selects the day part of the date text, following the locale's date order
	private void selectDayPart() {
		try {
			// Splits the text on "/" and adds up the lengths of the parts before the day, plus one
			// for each separator. For order m,d,y and parts of lengths 2, 2 and 4, the month part
			// adds 1+2 = 3, so characters 3 to 5 are selected. Another separator, a part count
			// other than three, or an order without 'd' leaves the selection unchanged.
			char[] order = LanguagePreferenceFragment.getDateFormatOrder(this.context);
			if (order.length == 3) {
				String text = editText.getText().toString();
				String [] splitted = text.split("/");
				if (splitted.length == 3) {
					int offset = 0;
					int i = 0;
					while (i<3) {
						if (order[i] == 'd')
							break;
						offset += (1 + splitted[i++].length());
					}
					if (i < 3) {
						editText.setSelection(offset, splitted[i].length() + offset);
					}
				}
			}
		} catch (Exception e) {
			ErrorReporter.report(e, this.context);
		}
	}

	/**
	 * Returns true at once when the text matches date. Otherwise it parses the text and stores the
	 * result in date even if the range check then fails; dateChanged stays set in that case, so
	 * later calls parse again. Empty text gives a valid unset date, while non-empty text that
	 * parses as unset is invalid. A set date needs day 1 to 31, month 0 to 11 and year 0 to 9999,
	 * and when it differs from the old date the text is rewritten in localized form.
	 */
	private boolean isDateValid() {
		if(!dateChanged)
			return true;
		DateTimeHelper.CalendarDate newDate = new DateTimeHelper.CalendarDate(editText.getText().toString(), context);
		boolean unchanged = newDate.isSameAs(this.date);
		this.date = newDate;
		if(newDate.isUnset()) {
			if(StringUtils.isEmpty(editText)) {
				if(!unchanged)
					updateText();
				return true;
			}
			else {
				return false;
			}
		}
		else if((date.day<1 || date.day>31) || (date.month<0 || date.month>11) || (date.year<0 || date.year>9999)) {
			return false;
		} else {
			if(!unchanged)
				updateText();
			return true;
		}
	}
	
	@Override
	public int getBaseline() {
		// Falls back to the view's height when the text field is missing and so has no baseline.
		if(this.editText==null) {
			return this.getHeight();
		}
		return this.editText.getBaseline();
	}
	
	public void resetDate() {
		date = new DateTimeHelper.CalendarDate();
		this.updateText();
	}

	public DateTimeHelper.CalendarDate getDate() {
		// Invalid text is replaced by an unset date, so callers never receive a failed parse.
		if(!isDateValid())
			resetDate();
		return date;
	}

	public void saveDate(Bundle savedInstanceState) {
		// An empty suffix pairs with setDate(Bundle), which restores with "".
		saveDateWithKey(savedInstanceState, "");
	}

	public void saveDateWithKey(Bundle savedInstanceState, String suffix) {
		date.saveToBundleWithSuffix(savedInstanceState, suffix);
	}

	public boolean validate(boolean requestFocus) {
		return this.validateDate(requestFocus, false);
	}

	public void setDate(Long time) {
		this.date = new DateTimeHelper.CalendarDate(time);
		updateText();
	}

	@Override
	public void setEnabled(boolean value) {
		this.editText.setEnabled(value);
		this.calendarButton.setEnabled(value);
		// The button always uses the dropdown icon, shown in its enabled or disabled look.
		AppUtils.setImageButtonIcon(this.context, this.calendarButton, Drawables.iconDropdown, value);
	}

	public void setError(CharSequence error) {
		this.editText.setError(error);
	}

	public void setOnChangedListener(AppUtils.ViewCallback changeListener) {
		this.changeListener = changeListener;
		
	}

	/**
	 * Checks in order. Unparseable text sets the invalid-value error, an empty date fails only
	 * when mandatory, and anything else clears the error. On either failure, focusIfFalse moves
	 * focus to the field.
	 */
	public boolean validateDate(boolean focusIfFalse, boolean mandatory) {
		
        if(!isDateValid()) {
            setError(this.context.getString(ResourceIds.invalidValue));
            if(focusIfFalse)
                requestFocus();
            return false;
        }
        else if(isEmpty()) {
            if(mandatory) {
                setError(this.context.getString(ResourceIds.fieldRequired));
                if(focusIfFalse)
                    requestFocus();
                return false;
            }
            else {
                setError(null);
                return true;
            }
        }
        setError(null);
        return true;
		
	}
	
	@Override
	public String toString() {
		return editText.getText().toString();
	}

    /**
     * Reads the stored date, not the raw text, so edits not yet parsed by isDateValid do not
     * count.
     */
    public boolean isEmpty() {
        return (date==null || date.isUnset());
    }

    public void restoreDate(Bundle savedInstanceState, String suffix) {
		this.date = new DateTimeHelper.CalendarDate(savedInstanceState, suffix);
		updateText();
	}
	
	public void resetToToday() {
		this.date = DateTimeHelper.getToday();
		updateText();
	}

	public void setDate(Bundle bundle) {
		restoreDate(bundle, "");
	}

    public void setDate(DateTimeHelper.CalendarDate date) {
        this.date = date;
        updateText();
    }

    public void setDate(String dateStr) {
        this.editText.setText(dateStr);
        // Setting the text marks it as changed, so this call parses it into date. Its result is
        // ignored, so invalid text stays in the field.
        isDateValid();
    }
}
