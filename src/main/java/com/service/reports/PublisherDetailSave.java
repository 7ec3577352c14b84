/*
 * Edits one publisher. onCreate fills five fields from the launching extras, and Save validates
 * the first name, then inserts or updates through a lazily opened ReportDatabase. The result
 * intent carries the id and a ReportArgs.Publisher built from the joined name. The Delete item
 * asks for confirmation, then deletes the row through a separate short-lived database. Contact
 * picking goes through ButtonContact, and the name fields are synced when the contact changes; the
 * cached database is closed in onDestroy.
 */
package com.service.reports;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;

import util.ErrorReporter;
import util.StringUtils;

import com.service.common.AppUtils;
import com.service.common.BaseItemActivity;
import com.service.common.widgets.ButtonContact;

public class PublisherDetailSave extends BaseItemActivity {
	private EditText firstNameField;
	private EditText lastNameField;
	private ButtonContact contactButton;
	private EditText notesField;
	private CheckBox disabledCheckBox;
	
	private ReportDatabase publisherDatabase;
		
	/**
	 * Deletes the publisher row for itemId using its own database, opened and closed here; any
	 * exception is logged and returned as false.
	 */
	private boolean saveRecord() {
		ReportDatabase db = new ReportDatabase(this, false);
		try {
			db.prepare();
			return db.deletePublisher(itemId);
		}
		catch(Exception ex) {
			ErrorReporter.logException(ex, this);
			return false;
		}
		finally {
			db.closeHelper();
		}
	}
	
	/**
	 * Shows a confirmation titled with the "FullName" extra. The positive button runs the delete
	 * and, only if it succeeds, finishes with RESULT_OK and an empty intent; a failed delete
	 * leaves the activity open with no message.
	 */
	private void confirmSaveAndClose() {
		AppUtils.showMessageDialog(this, 
				extras.getString("FullName"), 
				StringUtils.joinResources(this, R.string.suggest_finishMeeting, R.string.question_deletePublisher, 2131820742), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(validateSave(PublisherDetailSave.this)) {
							Intent intent = getResultIntent(PublisherDetailSave.this);
				        	PublisherDetailSave.this.setResult(Activity.RESULT_OK, intent);
				        	finish();
						}
					}
		});
	}
	
	/**
	 * Returns false without touching the database when the first name is empty. For a new item,
	 * itemId is replaced by the inserted row id, and -1 from insertPublisher counts as failure;
	 * otherwise the existing row is updated. Exceptions are logged and treated as failure.
	 */
	private boolean saveToDatabase() {
		try {
			if(validateFields()) {
				ContentValues values = getDatabase().publisherValues(
						firstNameField.getText().toString(), 
						lastNameField.getText().toString(), 
						contactButton.getContactUri(), 
						contactButton.getThumbnailUri(), 
						AppUtils.getCheckBoxValue(disabledCheckBox), 
						notesField.getText().toString());
				
				if(isNewItem) {
					itemId = getDatabase().insertPublisher(values);
					return itemId != -1;			
				}
				return getDatabase().updatePublisher(itemId, values);				
			}
		}
		catch(Exception ex) {
			ErrorReporter.logException(ex, this);
		}
		return false;
	}
	
	/**
	 * Uses the same keys that hasUnsavedChanges compares against, so fields loaded from the extras
	 * count as unchanged.
	 */
	private void restoreFields(Bundle data) {
		contactButton.setContactUris(data.getString("IdContact"), data.getString("thumbnailUri"));
		firstNameField.setText(data.getString("FirstName"));
		lastNameField.setText(data.getString("LastName"));
		disabledCheckBox.setChecked(AppUtils.isOne(data.getInt("Disabled")));
		notesField.setText(data.getString("Notes"));	        
	}
    
    private boolean validateFields() {
    	return AppUtils.validateNotEmptyWithFocus(firstNameField, this, true);
    }
    
    private Intent createResultIntent() {
    	return new Intent();
    }
    
    /**
     * These static accessors give the anonymous contact listener in onCreate access to the private
     * fields.
     */
    private static EditText getFirstNameField(PublisherDetailSave pub) {
    	return pub.firstNameField;
    }
    
    private static EditText getLastNameField(PublisherDetailSave pub) {
    	return pub.lastNameField;
    }
    
    private static boolean validateSave(PublisherDetailSave pub) {
    	return pub.saveRecord();
    }
    
    private static Intent getResultIntent(PublisherDetailSave pub) {
    	return pub.createResultIntent();
    }
    
    /**
     * Opened and prepared on first use, then reused until onDestroy closes it.
     */
    private ReportDatabase getDatabase() {
		if(publisherDatabase == null) {
			publisherDatabase = new ReportDatabase(this, false);
			publisherDatabase.prepare();
		}
		return publisherDatabase;
	}
		
	
	@Override
	protected void finishAfterConfirm() {
		this.setResult(Activity.RESULT_CANCELED, createResultIntent());
		this.finish();
	}
	
	@Override
	public boolean hasUnsavedChanges() {
		// Compares each field with its value in the launching extras; the first difference
		// short-circuits to true.
		return AppUtils.isTextChanged(firstNameField, "FirstName", extras)
				|| AppUtils.isTextChanged(lastNameField, "LastName", extras)
				|| contactButton.hasContactChanged(extras) 
				|| AppUtils.isCheckBoxChanged(disabledCheckBox, "Disabled", extras)
				|| AppUtils.isTextChanged(notesField, "Notes", extras);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
        case 78:
        	contactButton.handleContactResult(resultCode, data);        	
        	break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        showTitle(2131492892, R.string.editPublisherTitleText);
        
        firstNameField = (EditText)findViewById(R.id.firstnameEdit);
        lastNameField = (EditText)findViewById(R.id.lastnameEdit);        
        contactButton = (ButtonContact)findViewById(R.id.contactLinkButton);
        disabledCheckBox = (CheckBox)findViewById(R.id.checkDisable);        
        notesField = (EditText)findViewById(R.id.notesEdit);
        
        contactButton.setContactChangeListener(this, new ButtonContact.ContactChangeListener() {
        	@Override
			public void onContactChanged(ButtonContact.ContactData oldContact, ButtonContact.ContactData newContact) {
        		// syncNameFields gets the old and new contact together with both name fields.
        		ButtonContact.syncNameFields(oldContact, newContact, getFirstNameField(PublisherDetailSave.this), getLastNameField(PublisherDetailSave.this));
        	}
        });
        
        // Fields are filled from the extras only on first creation; after recreation
        // onRestoreInstanceState restores the contact state.
        if(savedInstanceState == null) {
        	if(isNewItem) {
        		// A new item starts with the contact cleared before the extras are applied.
        		contactButton.clearContact();
        		restoreFields(extras);
        	}
        	else {
	        	restoreFields(extras);
	        	AppUtils.setKeyboardAdjustPan(this);
        	}
        }
        
        // A new publisher cannot be marked disabled.
        if(isNewItem)
        	disabledCheckBox.setEnabled(false);
        HandleEdgeToEdge35();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_publisher_detail_save, menu);
		
        MenuItem deleteButton = menu.findItem(R.id.buttonDelete);
        // There is nothing to delete for a new item, so the item is hidden.
        if(isNewItem)
        	deleteButton.setVisible(false);
        else
        	deleteButton.setTitle(getString(R.string.menuDelete, getString(R.string.menu_publisher)));
        
      	return true;
	}
	
	@Override
	public void onDestroy() {
		// Set to null after closing so a later getDatabase would open a fresh one.
		if(publisherDatabase != null) {
			publisherDatabase.closeHelper();
			publisherDatabase = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(super.onOptionsItemSelected(item))
			return true;
	    switch (item.getItemId()) {
	    case R.id.buttonSave:
	    	// On success the result carries "_id" and a ReportArgs.Publisher with the joined first
	    	// and last name; on failure the error is shown and the activity stays open.
	    	if(saveToDatabase()) {
        		Intent intent = createResultIntent();
        		intent.putExtra("_id", itemId);
        		ReportArgs.Publisher dataEditor = new ReportArgs.Publisher(itemId, AppUtils.joinTwoFields(this, firstNameField, lastNameField), true);
        		dataEditor.putInto(intent);
		        this.setResult(Activity.RESULT_OK, intent);
				this.finish();
			}
			else
        		ErrorReporter.showError(this);
	        return true;
	    case R.id.buttonDelete:
	    	confirmSaveAndClose();
	        return true;
	    case R.id.buttonCancel:
	    	confirmExit();
	        return true;        
	    }
		return false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Only granted permissions go on: 78 opens the contact picker and 780 tells the button
		// that permission arrived.
		if(AppUtils.handlePermissionResult(this, requestCode, grantResults)) {
			switch(requestCode) {
			case 78:
				contactButton.openContactPicker();
				break;
			case 780:
				contactButton.onContactPermissionGranted();
				break;
			}
		}		
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null) {
        	contactButton.restoreContactState(savedInstanceState);
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the contact state is saved here, through ButtonContact.
		contactButton.saveContactState(outState);
	}
}
