package com.service.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.service.common.AppUtils;

/**
 * A phone number or e-mail address, hidden when empty. A tap dials the number or writes to the
 * address; the label names it for accessibility.
 */
public class TextViewContact extends AppCompatTextView {
    public TextViewContact(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean setPhone(String phone, int labelRes) {
        return setContact(phone, labelRes, "tel:", Intent.ACTION_DIAL);
    }

    public boolean setEmail(String email, int labelRes) {
        return setContact(email, labelRes, "mailto:", Intent.ACTION_SENDTO);
    }

    private boolean setContact(final String value, int labelRes, final String scheme, final String action) {
        setContentDescription(getContext().getString(labelRes));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(action, Uri.parse(scheme + Uri.encode(value))));
            }
        });
        return AppUtils.setTextOrHide(this, value);
    }
}
