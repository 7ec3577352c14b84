package com.service.common.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * A preference whose choices open as a popup menu under it: the caller fills getSimpleMenu, sets
 * the item listener and calls showSimpleMenu.
 */
public class SimpleMenuPreference extends Preference {
    private View anchor;
    private PopupMenu popup;

    public SimpleMenuPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        anchor = view;
    }

    /** A new, empty menu each time. */
    public Menu getSimpleMenu() {
        popup = new PopupMenu(getContext(), anchor, Gravity.END);
        return popup.getMenu();
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
        popup.setOnMenuItemClickListener(listener);
    }

    public void showSimpleMenu() {
        popup.show();
    }
}
