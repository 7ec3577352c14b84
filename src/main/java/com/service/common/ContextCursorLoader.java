/*
 * Runs a database query off the main thread by getting the DbAdapter through the application
 * object and handing it to the subclass's queryCursor. It returns null when the context has been
 * collected or when the query throws.
 */
package com.service.common;

import android.content.Context;
import android.database.Cursor;

import app.database.DbAdapter;
import loader.BaseCursorLoader;
import util.ErrorReporter;

import java.lang.ref.WeakReference;

public abstract class ContextCursorLoader extends BaseCursorLoader {
	/**
	 * A weak reference, so a pending load does not keep the context alive; once it is cleared,
	 * loadInBackground yields null.
	 */
	private final WeakReference<Context> contextRef;
	
	public ContextCursorLoader(Context context) {
		super(context);
		
		contextRef = new WeakReference<>(context);
	}

	@Override
	public Cursor loadInBackground() {
		Context context;
		
		if (contextRef != null) {
			context = contextRef.get();
			
			if (context != null) {
				try {
					// Assumes the application context is an AppApplication; a ClassCastException
					// here is caught below, logged, and the load returns null.
					DbAdapter db = ((AppApplication) context.getApplicationContext()).getDatabase(context);
					return queryCursor(db);
				} catch (Exception e) {
					ErrorReporter.logException(e, context);
				}
			}
		}
		
		return null;
	}
	
	protected abstract Cursor queryCursor(DbAdapter db);
}
