package com.service.common.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * A preference row that shows a popup menu under itself when clicked. The caller fills the menu
 * on each click, so every getSimpleMenu starts a new, empty one. The value is not persisted here:
 * the caller saves the chosen item.
 */
public class SimpleMenuPreference extends Preference {

	private View anchor;
	private PopupMenu popupMenu;

	public SimpleMenuPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPersistent(false);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		anchor = view;
	}

	public Menu getSimpleMenu() {
		popupMenu = new PopupMenu(getContext(), anchor);
		return popupMenu.getMenu();
	}

	public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
		popupMenu.setOnMenuItemClickListener(listener);
	}

	public void showSimpleMenu() {
		popupMenu.show();
	}
}
