package autocomplete;

import android.content.Context;
import android.provider.ContactsContract;
import android.util.AttributeSet;

/**
 * A phone recipient field: its search button picks a contact's phone number, answered to the
 * activity under request code 30005 + propertyId.
 */
public class PhoneAutoComplete extends EmailAutoComplete {
    public PhoneAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 30005);
    }
}
