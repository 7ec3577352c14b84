/*
 * Wraps an AutoCompleteTextView and an image button in one layout so a screen can treat them as a
 * single field. Typing marks the text as changed and swaps the button icon between search (empty
 * field) and dropdown (field holds text). Losing focus, or calling validateIfChanged, runs the
 * validator given to setValidator. The button and the hardware search key both go through
 * performSearchClick to the listener from setOnClickSearchListener, though a non-empty field makes
 * the button open a menu instead. A separate long rowId is stored for the caller next to the text,
 * and setText and setRowId each reset their own change flag.
 */
package com.service.common.widgets;

import adapters.DataAdapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.service.common.AppUtils;
import com.service.common.Drawables;
import com.service.common.Ids;
import com.service.common.LayoutIds;
import com.service.common.Layouts;
import com.service.common.PopupMenuHelper;
import com.service.common.ResourceIds;
import com.service.common.Styleables;

import util.ErrorReporter;
import util.StringUtils;

/**
 * Abstracts away an AutoCompleteTextView view with a search button, a clear
 * option, validation, etc. It can also store an additional long value "rowId"
 * as child views should map a single string value into an object ID
 */
public class EditTextAutoComplete extends RelativeLayout {

  private final String idPrefix = "Id_";
  private final String textPrefix = "Text_";
  private final String changedPrefix = "Changed_";
  public AutoCompleteTextView autoCompleteView;
  public Context context;
  /**
   * Only setRowId touches this, and it only clears it, so callers must set it themselves when the
   * user picks a new entry.
   */
  public boolean rowIdChanged = false;
  /**
   * Set by the text watcher on every edit and cleared by setText, so it tells whether the user
   * typed since the last value set in code.
   */
  public boolean textChanged;
  private final ImageButton searchButton;
  private AutoCompleteTextView.Validator validator;
  /**
   * Tracks whether the field holds text. It starts true, so setBtnIcon first changes the icon only
   * when a text change leaves the field empty.
   */
  private boolean hasText = true;
  private OnLongClickListener longClickListener = null;
  private OnClickListener clickListener = null;
  /**
   * Zero means no row is selected, which is the value checkRowId rejects.
   */
  private long rowId = 0;

  public EditTextAutoComplete(final Context context1, AttributeSet attrs) {
    super(context1, attrs);

    this.context = context1;

    LayoutInflater inflater = LayoutInflater.from(context1);
    inflater.inflate(Layouts.autoCompleteLayout, this, true);

    this.autoCompleteView = (AutoCompleteTextView) findViewById(Ids.autoCompleteText);
    this.searchButton = (ImageButton) findViewById(Ids.searchButton);
    // A threshold of 1 shows suggestions as soon as one character is typed.
    this.autoCompleteView.setThreshold(1);

    final EditTextAutoComplete instance = this;

    this.autoCompleteView
        .setOnFocusChangeListener(new OnFocusChangeListener() {

          @Override
          public void onFocusChange(View v, boolean hasFocus) {
            // On focus loss, performValidation lets the validator, if one is set, fix text it
            // rejects.
            if (!hasFocus) {
              ((AutoCompleteTextView) v).performValidation();
            }
          }
        });

    // Reads the shared edit-text styleable so XML can set the input type, hint and disabled state;
    // the input type defaults to 0 when the attribute is absent.
    if (attrs != null) {
      TypedArray ta = context1.obtainStyledAttributes(attrs, Styleables.editTextStyleable);
      this.autoCompleteView.setInputType(ta.getInt(Styleables.inputTypeAttr, 0));
      this.autoCompleteView.setHint(ta.getString(Styleables.hintAttr));
      if (!ta.getBoolean(Styleables.enabledAttr, true)) {
        // setEnabled also redraws the button icon and uses the context field, which is already
        // assigned above.
        setEnabled(false);
      }
      ta.recycle();
    }

    /**
     * We will change the icon to indicate if the user can start typing or open
     * a pop up
     */
    this.autoCompleteView.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // hasText is true whenever the field holds text. That swaps the button icon as the text
        // goes between empty and non-empty.
        instance.setBtnIcon(!StringUtils.isEmpty(EditTextAutoComplete.this.autoCompleteView.getText()));
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires for edits made by setText too; setText clears the flag again afterwards.
        instance.textChanged = true;
      }
    });
    this.autoCompleteView.setOnKeyListener(new OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The hardware search key acts like the search button and is consumed, so no other handler
        // receives it.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
          instance.performSearchClick();
          return true;
        }
        return false;
      }
    });
  }

  private int getImageResource() {
    // A field with text shows the dropdown icon, since the button then opens a menu; an empty
    // field shows the search icon.
    return (this.hasText ? Drawables.iconDropdown : Drawables.iconSearch);
  }

  private void setBtnIcon(boolean hasText) {
    // Only swaps the drawable when the state flips, so typing inside non-empty text does not
    // reload the image on each keystroke.
    if (this.hasText != hasText) {
      this.hasText = hasText;
      this.searchButton.setImageResource(getImageResource());
    }
  }

  public boolean isEmpty() {
    return StringUtils.isEmpty(autoCompleteView);
  }

  /**
   * Tests the rowId argument, not the stored field. Zero sets the required-field error and can
   * move focus to the field; any other value clears the error. The return value reports which case
   * applied.
   */
  public boolean checkRowId(boolean focusIfFalse, long rowId) {
    boolean res = (rowId != 0);
    if (!res) {

      setError(this.context.getString(ResourceIds.fieldRequired));

      if (focusIfFalse) {
        requestFocus();
      }
    } else {
      setError(null);
    }
    return res;
  }

  /**
   * Closes the drop down list.
   */
  public void dismissDropDown() {
    this.autoCompleteView.dismissDropDown();
  }

  @Override
  public View findFocus() {
    return this.autoCompleteView.findFocus();
  }

  public void hideButton() {
    this.searchButton.setVisibility(View.GONE);
  }

  @Override
  public int getBaseline() {
    // Returning the inner text view's baseline lets parent layouts align this compound view by its
    // text.
    return this.autoCompleteView.getBaseline();
  }

  public CharSequence getHint() {
    return this.autoCompleteView.getHint();
  }

  public long getRowId() {
    return this.rowId;
  }

  public CharSequence getText() {
    return this.autoCompleteView.getText();
  }

  public EditText getTextView() {
    return this.autoCompleteView;
  }

  /**
   * Runs the validator only if the user edited since the last setText, so values set in code are
   * not checked again.
   */
  public void validateIfChanged() {
    if (this.textChanged) {
      autoCompleteView.performValidation();
    }
  }

  public void performSearchClick() {
    // Does nothing when no listener is set or the field is disabled, since setEnabled also
    // disables the button.
    if (this.clickListener != null && this.searchButton.isEnabled())
      this.clickListener.onClick(this.searchButton);
  }

  @Override
  public boolean isEnabled() {
    return this.autoCompleteView.isEnabled();
  }

  /**
   * Set the adapter for the dropdown list
   */
  public void setAdapter(DataAdapter adapter) {
    this.autoCompleteView.setAdapter(adapter);
    // Refreshes right after attaching so the dropdown reflects the adapter's current data.
    adapter.notifyDataSetChanged();
  }

  @Override
  public void setEnabled(boolean value) {
    this.autoCompleteView.setEnabled(value);
    this.searchButton.setEnabled(value);
    // Re-applies the current icon, chosen by getImageResource, in its enabled or disabled look.
    AppUtils.setImageButtonIcon(this.context, this.searchButton, this.getImageResource(), value);
  }

  public void setError(CharSequence error) {
    this.autoCompleteView.setError(error);
  }

  public void setHint(int hint) {
    this.autoCompleteView.setHint(hint);
  }

  public void setInputType(int type) {
    this.autoCompleteView.setInputType(type);
  }

  public void setOnClickSearchListener(final OnClickListener listener) {
    // The listener is kept in a field so performSearchClick can also reach it from the search key
    // and the popup menu.
    this.clickListener = listener;
    final EditTextAutoComplete instance = this;
    this.searchButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // With an empty field, the button searches directly. With text present, it opens a menu
        // offering search, the long-click action and clear.
        if (StringUtils.isEmpty(instance.autoCompleteView.getText())) {
          instance.performSearchClick();
        } else {
          PopupMenuHelper popup = new PopupMenuHelper(instance.context, instance.searchButton, LayoutIds.searchMenu, Gravity.END);

          // The long-click entry is hidden when no long-click listener is set; otherwise its title
          // comes from a string resource.
          if (instance.longClickListener == null) {
            popup.getMenu().findItem(Ids.itemLongClick).setVisible(false);
          } else {
            popup.getMenu()
                .findItem(Ids.itemLongClick)
                .setTitle(instance.context.getString(ResourceIds.longClickActionTitle, ""));
          }

          popup.setOnMenuItemClickListener(new PopupMenuHelper.MenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              try {
                int id = item.getItemId();
                if (id == Ids.itemSearch) {
                  instance.performSearchClick();
                } else if (id == Ids.itemLongClick) {
                  // Reachable only when the entry was visible, meaning a long-click listener
                  // existed when the menu was built.
                  instance.longClickListener.onLongClick(instance.searchButton);
                } else if (id == Ids.itemClear) {
                  // Clearing the editable fires the text watcher, which switches the icon back to
                  // search.
                  instance.autoCompleteView.getText().clear();
                }
              } catch (Exception e) {
                ErrorReporter.report(e, instance.context);
              }
              // Returns false for every item, so the click is reported as not handled.
              return false;
            }
          });
          popup.show();
        }
      }
    });
  }

  /**
   * Sets the listener that will be called when one of the suggestions is
   * selected
   */
  public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    autoCompleteView.setOnItemClickListener(listener);
  }

  public void setOnLongClickSearchListener(final OnLongClickListener listener) {
    // Also stored so the popup menu can offer the same action, or hide the entry when the listener
    // is null.
    this.longClickListener = listener;
    this.searchButton.setOnLongClickListener(listener);
  }

  /**
   * Set the Id this is a custom field used to select values from the suggested
   * list
   */
  public void setRowId(long id) {
    this.rowId = id;
    // An id set in code counts as unchanged.
    this.rowIdChanged = false;
  }

  /**
   * Set the value of the text field.
   */
  public void setText(CharSequence text) {
    autoCompleteView.setText(text);
    autoCompleteView.dismissDropDown();
    // Reset after setText because setText itself fires the watcher, which would mark the value as
    // user-edited. Dismissing the dropdown stops suggestions from showing for text set in code.
    this.textChanged = false;
  }

  public void setValidator(AutoCompleteTextView.Validator validator) {
    this.validator = validator;
    // Also handed to the view, whose performValidation runs it on focus loss and in
    // validateIfChanged.
    autoCompleteView.setValidator(validator);
  }

  public void setHint(CharSequence hint) {
    autoCompleteView.setHint(hint);
  }

}
