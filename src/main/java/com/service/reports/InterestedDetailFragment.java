package com.service.reports;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.service.common.AppUtils;
import com.service.common.ItemFragment;
import com.service.common.ResourceIds;
import com.service.common.widgets.ButtonContact;
import com.service.placepicker.EditTextPlace;

import util.ErrorReporter;

/**
 * The person form of InterestedDetailSave: names, linked contact, group, phones, e-mail, address,
 * student flag and notes. Its arguments are the launch extras, which hold the person's row when an
 * existing person is edited.
 */
public class InterestedDetailFragment extends ItemFragment {
	/**
	 * -1 until a new person is saved.
	 */
	public long interestedId;

	private EditText firstNameField;
	private EditText lastNameField;
	private ButtonContact contactButton;
	private Spinner groupSpinner;
	private EditText mobileField;
	private EditText homeField;
	private EditText workField;
	private EditText emailField;
	private EditTextPlace addressField;
	private CheckBox studentCheck;
	private EditText notesField;

	private ReportDatabase database;

	private ReportDatabase getDatabase() {
		if (database == null) {
			database = new ReportDatabase(context, false, new ReportArgs.Publisher(getArguments()));
			database.prepare();
		}
		return database;
	}

	/**
	 * The groups of the table with a first "none" row of id 0, which the database stores as no
	 * group. The spinner is set to groupId when it is in the list.
	 */
	private void loadGroups(long groupId) {
		MatrixCursor none = new MatrixCursor(new String[] {"_id", "Name"});
		none.addRow(new Object[] {0L, getString(ResourceIds.label_item_none)});
		Cursor groups = new MergeCursor(new Cursor[] {none, getDatabase().getInterestedGroups()});
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) groupSpinner.getAdapter();
		if (adapter != null) {
			adapter.changeCursor(groups);
		} else {
			adapter = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item,
					groups, new String[] {"Name"}, new int[] {android.R.id.text1}, 0);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			groupSpinner.setAdapter(adapter);
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemId(i) == groupId)
				groupSpinner.setSelection(i);
		}
	}

	private long getGroupId() {
		long id = groupSpinner.getSelectedItemId();
		return id < 0 ? 0 : id;
	}

	private String getText(EditText field) {
		return field.getText().toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		interestedId = itemId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.interested_edit, container, false);

		firstNameField = view.findViewById(R.id.firstnameEdit);
		lastNameField = view.findViewById(R.id.lastnameEdit);
		contactButton = view.findViewById(R.id.contactLinkButton);
		groupSpinner = view.findViewById(R.id.groupSpinner);
		mobileField = view.findViewById(R.id.phoneMobileEdit);
		homeField = view.findViewById(R.id.phoneHomeEdit);
		workField = view.findViewById(R.id.phoneWorkEdit);
		emailField = view.findViewById(R.id.emailEdit);
		addressField = view.findViewById(R.id.addressEdit);
		studentCheck = view.findViewById(R.id.checkStudent);
		notesField = view.findViewById(R.id.notesEdit);

		contactButton.setContactChangeListener(getActivity(), new ButtonContact.ContactChangeListener() {
			@Override
			public void onContactChanged(ButtonContact.ContactData oldContact, ButtonContact.ContactData newContact) {
				ButtonContact.syncNameFields(oldContact, newContact, firstNameField, lastNameField);
			}
		});
		// The new group comes back through the activity's onNewGroup, which calls createGroup.
		view.findViewById(R.id.newGroupButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.showDefaultGroupNewDialog(getActivity());
			}
		});

		Bundle extras = getArguments();
		if (savedInstanceState == null) {
			refreshData();
		} else {
			contactButton.restoreContactState(savedInstanceState);
		}
		loadGroups(savedInstanceState != null ? savedInstanceState.getLong("idGroup") : extras.getLong("idGroup"));
		return view;
	}

	/**
	 * Fills the fields from the launch extras: the row of the person being edited, or for a new
	 * person the name typed elsewhere and the student flag and group of the person it was created
	 * from.
	 */
	@Override
	protected void refreshData() {
		Bundle extras = getArguments();
		firstNameField.setText(extras.getString("FirstName"));
		lastNameField.setText(extras.getString("LastName"));
		contactButton.setContactUris(extras.getString("IdContact"), extras.getString("thumbnailUri"));
		mobileField.setText(extras.getString("PhoneMobile"));
		homeField.setText(extras.getString("PhoneHome"));
		workField.setText(extras.getString("PhoneWork"));
		emailField.setText(extras.getString("Email"));
		addressField.setText(extras);
		studentCheck.setChecked(AppUtils.isOne(extras.getInt("Student")));
		notesField.setText(extras.getString("Notes"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("idGroup", getGroupId());
		contactButton.saveContactState(outState);
	}

	@Override
	public void onDestroyView() {
		((SimpleCursorAdapter) groupSpinner.getAdapter()).changeCursor(null);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (database != null) {
			database.closeHelper();
			database = null;
		}
		super.onDestroy();
	}

	public long createGroup(String name) {
		long id = getDatabase().insertInterestedGroup(name);
		loadGroups(id);
		return id;
	}

	/**
	 * Request 780: reading the contacts was allowed, so the contact photo can be shown.
	 */
	public void refreshContact() {
		contactButton.onContactPermissionGranted();
	}

	/**
	 * Request 78: the contact permission was granted after the link button asked for it.
	 */
	public void resetContact() {
		contactButton.openContactPicker();
	}

	public void onContactResult(int resultCode, Intent data) {
		contactButton.handleContactResult(resultCode, data);
	}

	/**
	 * Request 627: the place picker that the address field started answers with the place.
	 */
	public void onPlaceResult(int resultCode, Intent data) {
		addressField.onPlaceResult(resultCode, data);
	}

	public boolean hasUnsavedChanges() {
		Bundle extras = getArguments();
		return AppUtils.isTextChanged(firstNameField, "FirstName", extras)
				|| AppUtils.isTextChanged(lastNameField, "LastName", extras)
				|| contactButton.hasContactChanged(extras)
				|| getGroupId() != extras.getLong("idGroup")
				|| AppUtils.isTextChanged(mobileField, "PhoneMobile", extras)
				|| AppUtils.isTextChanged(homeField, "PhoneHome", extras)
				|| AppUtils.isTextChanged(workField, "PhoneWork", extras)
				|| AppUtils.isTextChanged(emailField, "Email", extras)
				|| addressField.hasChanged(extras)
				|| AppUtils.isCheckBoxChanged(studentCheck, "Student", extras)
				|| AppUtils.isTextChanged(notesField, "Notes", extras);
	}

	public boolean validate() {
		// The first name is the only required field.
		return AppUtils.validateNotEmptyWithFocus(firstNameField, context, true);
	}

	/**
	 * Inserts a new person, keeping its id in interestedId, or updates the one being edited. The
	 * favorite flag is the one the activity's menu holds. Failures are logged and give false.
	 */
	public boolean saveInterested() {
		try {
			boolean favorite = ((InterestedDetailSave) getActivity()).favorite;
			if (interestedId == -1) {
				interestedId = getDatabase().insertInterested(getText(firstNameField), getText(lastNameField),
						contactButton.getContactUri(), contactButton.getThumbnailUri(), getGroupId(),
						AppUtils.getCheckBoxValue(studentCheck), AppUtils.booleanToInt(favorite), 0,
						getText(mobileField), getText(homeField), getText(workField), getText(emailField),
						addressField, getText(notesField));
				return interestedId != -1;
			}
			return getDatabase().updateInterested(interestedId, getText(firstNameField), getText(lastNameField),
					contactButton.getContactUri(), contactButton.getThumbnailUri(), getGroupId(),
					AppUtils.getCheckBoxValue(studentCheck), AppUtils.booleanToInt(favorite),
					getArguments().getInt("Disabled"), getText(mobileField), getText(homeField), getText(workField),
					getText(emailField), addressField, getText(notesField));
		} catch (Exception ex) {
			ErrorReporter.logException(ex, context);
			return false;
		}
	}

	/**
	 * RESULT_OK with the saved person's id, name and favorite flag, then the screen closes.
	 */
	public void returnResult() {
		InterestedDetailSave activity = (InterestedDetailSave) getActivity();
		Intent intent = activity.buildResultIntent();
		intent.putExtra("_id", interestedId);
		intent.putExtra("FullName", AppUtils.joinTwoFields(activity, firstNameField, lastNameField));
		intent.putExtra("Favorite", AppUtils.booleanToInt(activity.favorite));
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
