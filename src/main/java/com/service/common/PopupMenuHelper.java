/*
 * Builds a popup menu anchored to a view using AppCompat's MenuBuilder and MenuPopupHelper. Item
 * selections go through the builder callback to an optional MenuItemClickListener, and icons are
 * always shown. The constructors that take menuRes inflate that resource into the menu before show
 * is called; the gravity-only constructor leaves the menu empty for the caller to fill through
 * getMenu.
 */
package com.service.common;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuBuilder;

import androidx.appcompat.R;
import androidx.appcompat.view.SupportMenuInflater;

public class PopupMenuHelper {
	private final Context context;
    final androidx.appcompat.view.menu.MenuPopupHelper popupHelper;
	private final MenuBuilder menu;
	private final View anchorView;
	MenuItemClickListener clickListener;
	
	public Menu getMenu() {
		return menu;
	}
	
	public MenuInflater getMenuInflater() {
		// Creates a new inflater bound to the constructor's context on each call.
		return new SupportMenuInflater(context);
	}
	
	public interface MenuItemClickListener {
		boolean onMenuItemClick(MenuItem item);
	}

    public void setOnMenuItemClickListener(MenuItemClickListener listener) {
        this.clickListener = listener;
    }

    public void show() {
    	popupHelper.show();
    }

    public PopupMenuHelper(Context context, View anchor, int gravity, int defStyleAttr, int defStyleRes) {
    	this.context = context;
        this.anchorView = anchor;
        this.menu = new MenuBuilder(context);
        // With no listener set, the callback returns false, so the selection is reported as
        // unhandled.
        this.menu.setCallback(new MenuBuilder.Callback() {
    		@Override
			public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
				if (clickListener != null)
                    return clickListener.onMenuItemClick(item);

				return false;
			}

			@Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
    	});
        
        this.popupHelper = new androidx.appcompat.view.menu.MenuPopupHelper(context, menu, anchorView, false, defStyleAttr, defStyleRes);
    	this.popupHelper.setGravity(gravity);
        this.popupHelper.setOnDismissListener(new PopupWindow.OnDismissListener() {
    		@Override
			public void onDismiss() {
			}
    	});
    	
        // Forces icons to appear next to item titles, which popup menus would otherwise hide.
        this.popupHelper.setForceShowIcon(true);
	}
    
	public PopupMenuHelper(Context context, View anchor, int menuRes, int gravity) {
		// Uses AppCompat's popupMenuStyle attribute and no default style resource.
		this(context, anchor, menuRes, gravity, R.attr.popupMenuStyle, 0);
	}
	
	public PopupMenuHelper(Context context, View anchor, int menuRes, int gravity, int defStyleAttr, int defStyleRes) {
    	this(context, anchor, gravity, defStyleAttr, defStyleRes);
    	
		// Inflates only after the delegated constructor has created the menu and the popup helper.
		getMenuInflater().inflate(menuRes, getMenu());
	}
}
