/*
 * A checkable row layout that also switches its extra_info image, hiding it while the row is
 * checked and showing it while unchecked.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import widgets.CheckableLayout;

public class InterestedRowClickable extends CheckableLayout {	
	private ImageView checkIcon = null;
	
	public InterestedRowClickable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// The image is looked up on the first call and cached in checkIcon.
		if(checkIcon == null)
			checkIcon = (ImageView) findViewById(R.id.extra_info);
		checkIcon.setVisibility(checked ? View.GONE : View.VISIBLE);
	}

}
