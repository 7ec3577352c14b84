/*
 * Activity base that applies the app locale to its base context before attaching it.
 */
package com.service.common;

import android.app.Activity;
import android.content.Context;

public abstract class LocaleActivity
extends Activity
{
	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(AppUtils.applyAppLocale(base));
		
	}
	
}
