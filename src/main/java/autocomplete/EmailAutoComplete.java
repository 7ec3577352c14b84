/*
 * Turns the autocomplete field's search button into a contact picker: a click starts an
 * ACTION_PICK activity on the given content URI, and the hosting activity gets the result under
 * the base request code plus propertyId.
 */
package autocomplete;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.View;

import com.service.common.widgets.EditTextAutoComplete;

/**
 * An e-mail recipient field: its search button picks a contact's e-mail address, answered to the
 * activity under request code 30003 + propertyId.
 */
public class EmailAutoComplete extends EditTextAutoComplete {
    /**
     * Added to the base code when the picker starts, so fields on one screen can get distinct
     * codes. For example, propertyId 2 gives 30005 for e-mail. It is read on each click, so it may
     * be set after construction.
     */
    public int propertyId;

    public EmailAutoComplete(Context context, AttributeSet attrs) {
        this(context, attrs, ContactsContract.CommonDataKinds.Email.CONTENT_URI, 30003);
    }

    /**
     * The click handler casts the view's context to Activity, so this view must live in an
     * activity context.
     */
    protected EmailAutoComplete(Context context, AttributeSet attrs, final Uri pickUri, final int requestCode) {
        super(context, attrs);
        setOnClickSearchListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).startActivityForResult(new Intent(Intent.ACTION_PICK, pickUri), requestCode + propertyId);
            }
        });
    }
}
