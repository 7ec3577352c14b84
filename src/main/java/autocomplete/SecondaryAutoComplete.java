package autocomplete;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.View;

import com.service.common.widgets.EditTextAutoComplete;

/**
 * A phone recipient field: its search button picks a contact's phone number, answered to the
 * activity under request code 30005 + propertyId.
 */
public class SecondaryAutoComplete extends EditTextAutoComplete {
    public int propertyId;

    public SecondaryAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickSearchListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                ((Activity) getContext()).startActivityForResult(pick, 30005 + propertyId);
            }
        });
    }
}
