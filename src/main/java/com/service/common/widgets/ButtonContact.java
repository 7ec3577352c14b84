/*
 * Keeps a link from a form to a phone contact as two URI strings and renders it as a button. A tap
 * goes through the permission request to the system picker. Its answer, passed in by the host
 * through handleContactResult, becomes a lookup URI and a thumbnail URI. Every change runs
 * setContactUris, which redraws the label through updateText. Names are never stored: readContact
 * queries the contacts provider each time a before or after snapshot is needed, and those
 * snapshots go to the listener. Static helpers copy names into form fields and load a contact's
 * photo into a QuickContactBadge.
 */
package com.service.common.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.QuickContactBadge;

import androidx.appcompat.widget.AppCompatButton;

import com.service.common.AppUtils;
import com.service.reports.R;

import java.io.InputStream;

import util.StringUtils;

/**
 * A button that links a phone contact. A tap asks for READ_CONTACTS (request 78) and picks a
 * contact (request 78 too, answered through handleContactResult); a long tap unlinks it. The link
 * is kept as the contact's lookup URI and its photo thumbnail URI, and the button shows the
 * contact's name.
 */
public class ButtonContact extends AppCompatButton {
    /**
     * A snapshot of the link at one moment: both stored URIs plus the names read from the
     * provider, which stay null when they cannot be read.
     */
    public static class ContactData {
        public final String contactUri;
        public final String thumbnailUri;
        public final String displayName;
        public final String firstName;
        public final String lastName;

        ContactData(String contactUri, String thumbnailUri, String displayName, String firstName, String lastName) {
            this.contactUri = contactUri;
            this.thumbnailUri = thumbnailUri;
            this.displayName = displayName;
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }

    /**
     * Receives the snapshots taken before and after a pick or an unlink, so the listener can tell
     * which names came from the previous contact.
     */
    public interface ContactChangeListener {
        void onContactChanged(ContactData oldContact, ContactData newContact);
    }

    /**
     * Null until setContactChangeListener runs; while it is null a tap does nothing and updateText
     * requests no permission.
     */
    private Activity activity;
    private ContactChangeListener listener;
    /**
     * Holds the lookup URI of the linked contact, or the raw picked URI when no lookup URI
     * resolves. A null or empty value means no contact is linked.
     */
    private String contactUri;
    private String thumbnailUri;

    public ButtonContact(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null && AppUtils.requestPermissions(activity, 78, Manifest.permission.READ_CONTACTS))
                    openContactPicker();
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The old snapshot has to be taken before clearing, because readContact reads the
                // current fields.
                ContactData old = readContact();
                clearContact();
                // The new snapshot has null URIs and null names, so a name sync leaves the fields
                // unchanged.
                if (listener != null)
                    listener.onContactChanged(old, readContact());
                return true;
            }
        });
        // At this point activity is still null, so the label is only set to the placeholder and no
        // permission is requested.
        updateText();
    }

    public void setContactChangeListener(Activity activity, ContactChangeListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void openContactPicker() {
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 78);
    }

    public void handleContactResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        ContactData old = readContact();
        // A lookup URI can still find the contact after its row id changes; when none resolves,
        // the raw picked URI is stored instead.
        Uri lookupUri = ContactsContract.Contacts.getLookupUri(getContext().getContentResolver(), data.getData());
        // The thumbnail is read from the picked URI itself, before any lookup conversion.
        Uri photoUri = getPhotoUri(getContext(), data.getData());
        setContactUris(lookupUri == null ? data.getData().toString() : lookupUri.toString(), photoUri == null ? null : photoUri.toString());
        if (listener != null)
            listener.onContactChanged(old, readContact());
    }

    public void onContactPermissionGranted() {
        updateText();
    }

    public void setContactUris(String contactUri, String thumbnailUri) {
        this.contactUri = contactUri;
        this.thumbnailUri = thumbnailUri;
        updateText();
    }

    public void clearContact() {
        setContactUris(null, null);
    }

    public String getContactUri() {
        return contactUri;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public boolean hasContactChanged(Bundle extras) {
        // Compares against the row key IdContact, not against the prefixed keys that
        // saveContactState writes.
        return !StringUtils.toText(contactUri).equals(StringUtils.toText(extras.getString("IdContact")));
    }

    public void saveContactState(Bundle outState) {
        // The prefixed keys keep the saved link apart from the row's own IdContact and
        // thumbnailUri extras in the same bundle.
        outState.putString("ButtonContact.IdContact", contactUri);
        outState.putString("ButtonContact.thumbnailUri", thumbnailUri);
    }

    public void restoreContactState(Bundle savedInstanceState) {
        // Restoring goes through setContactUris, so the label is redrawn from the restored link.
        setContactUris(savedInstanceState.getString("ButtonContact.IdContact"), savedInstanceState.getString("ButtonContact.thumbnailUri"));
    }

    /** Shows the linked contact's name; reading it needs READ_CONTACTS, asked for with request 780. */
    private void updateText() {
        ContactData contact = readContact();
        // There are three cases. With no URI, the label is the placeholder. With a readable name,
        // the label is that name. With a URI but no readable name, the label is the placeholder
        // and READ_CONTACTS is requested with code 780 if it is missing.
        if (StringUtils.isEmpty(contactUri))
            setText(R.string.contact);
        else if (!StringUtils.isEmpty(contact.displayName))
            setText(contact.displayName);
        else {
            setText(R.string.contact);
            if (activity != null && !AppUtils.hasPermission(activity, Manifest.permission.READ_CONTACTS))
                AppUtils.requestPermissions(activity, 780, Manifest.permission.READ_CONTACTS);
        }
    }

    /** The linked contact's names, empty when there is none or READ_CONTACTS is missing. */
    private ContactData readContact() {
        String displayName = null, firstName = null, lastName = null;
        // Without READ_CONTACTS neither query runs, so the snapshot carries the URIs and null
        // names.
        if (!StringUtils.isEmpty(contactUri) && AppUtils.hasPermission(getContext(), Manifest.permission.READ_CONTACTS)) {
            ContentResolver resolver = getContext().getContentResolver();
            // Column 0 is the contact's _ID and column 1 its display name, in projection order.
            try (Cursor contact = resolver.query(Uri.parse(contactUri),
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
                if (contact != null && contact.moveToFirst()) {
                    displayName = contact.getString(1);
                    // Looks up the structured-name row among the contact's data rows by contact
                    // _ID and MIME type. The first match supplies the given name (column 0) and
                    // the family name (column 1).
                    try (Cursor name = resolver.query(ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME},
                            ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{contact.getString(0), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
                        if (name != null && name.moveToFirst()) {
                            firstName = name.getString(0);
                            lastName = name.getString(1);
                        }
                    }
                }
            } catch (Exception e) {
                // a contact deleted since it was linked reads as no contact
            }
        }
        // The URIs are always returned, even when no name could be read.
        return new ContactData(contactUri, thumbnailUri, displayName, firstName, lastName);
    }

    /**
     * Puts the new contact's first and last name into the fields that are empty or still hold the
     * old contact's names.
     */
    public static void syncNameFields(ContactData oldContact, ContactData newContact, EditText firstName, EditText lastName) {
        syncField(firstName, oldContact.firstName, newContact.firstName);
        syncField(lastName, oldContact.lastName, newContact.lastName);
    }

    private static void syncField(EditText field, String oldValue, String newValue) {
        String text = field.getText().toString();
        // Suppose the old first name is Ann and the new one is Bea. A field holding "Ann" or only
        // blanks becomes "Bea", while "Anna" stays as it is. A null new name never changes the
        // field.
        if (newValue != null && (text.trim().isEmpty() || text.equals(StringUtils.toText(oldValue))))
            field.setText(newValue);
    }

    /** The photo thumbnail URI of a contact, or null. */
    public static Uri getPhotoUri(Context context, Uri contactUri) {
        if (contactUri == null)
            return null;
        try (Cursor cursor = context.getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts.PHOTO_THUMBNAIL_URI}, null, null, null)) {
            // A contact without a thumbnail has a null column, so null is returned rather than a
            // parsed empty URI.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                return Uri.parse(cursor.getString(0));
        } catch (Exception e) {
            // no such contact, or no permission
        }
        return null;
    }

    /** The image behind a photo URI, or null. */
    public static Bitmap getPhoto(Context context, String photoUri) {
        if (StringUtils.isEmpty(photoUri))
            return null;
        try (InputStream stream = context.getContentResolver().openInputStream(Uri.parse(photoUri))) {
            // The try block closes the stream. If decodeStream cannot read an image it returns
            // null, and the badge then falls back to its default.
            return BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            return null;
        }
    }

    public static void loadContactBadge(Context context, QuickContactBadge badge, String contactUri, String thumbnailUri) {
        // An empty link gives the badge a null contact URI; the photo is chosen separately from
        // the thumbnail URI.
        badge.assignContactUri(StringUtils.isEmpty(contactUri) ? null : Uri.parse(contactUri));
        Bitmap photo = getPhoto(context, thumbnailUri);
        if (photo != null)
            badge.setImageBitmap(photo);
        else
            badge.setImageToDefault();
    }
}
