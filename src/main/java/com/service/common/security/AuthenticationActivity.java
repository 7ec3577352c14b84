/*
 * Shows a four-digit PIN keypad that verifies the user, defines, confirms or removes the app PIN,
 * and sets a separate reset PIN that wipes app data when typed at the login prompt. The launching
 * intent's "operation" extra picks the starting AuthState. clickPin collects digits, and on the
 * fourth checkPin acts on the current state: a match finishes with RESULT_OK, a define step moves
 * to its confirm step, and a mismatch runs a DelayTask that blocks the screen and then calls
 * onPinFailed. PINs are encrypted with a fresh random salt and written both to private
 * SharedPreferences and to the database. The static validateSecurity decides from the last
 * validation time and the chosen timeout whether callers must show this screen.
 */
package com.service.common.security;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.Nullable;

import com.service.common.AppApplication;
import com.service.common.AppUtils;
import com.service.common.ArrayResIds;
import com.service.common.DateTimeHelper;
import com.service.common.Drawables;
import com.service.common.Ids;
import com.service.common.Layouts;
import com.service.common.LocaleActivity;
import com.service.common.ResColors;
import com.service.common.ResourceIds;
import com.service.common.preferences.LanguagePreferenceFragment;
import com.service.common.preferences.SecurityPreferenceFragment;

import app.database.DbAdapter;

import util.ErrorReporter;
import util.StringUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

@SuppressWarnings("SameParameterValue")
public class AuthenticationActivity extends LocaleActivity implements FingerprintAuthHelper.FingerprintResultListener
{
	private View pinDot1;
	private View pinDot2;
	private View pinDot3;
	private View pinDot4;
	private View confirmButton;
	private TextView titleView;
	/**
	 * Current step of the flow; checkPin moves define states to confirm states, and onPinFailed
	 * moves a failed confirm back to its define state.
	 */
	private AuthState authState;
	/**
	 * Digits typed so far; clickPin keeps it between zero and four characters, which is the only
	 * range updatePinDots handles.
	 */
	private String enteredPin = "";
	/**
	 * First entry made in a define step, compared with the second entry in the matching confirm
	 * step; cleared when the two differ.
	 */
	private String pinToConfirm = "";
	/**
	 * Wait after a wrong PIN. It grows by 1500 on each failure outside the confirm steps, for
	 * example 2000, then 3500, then 5000, and is kept across recreation under "milliseconds".
	 */
	private int delayMillis = 2000;
	/**
	 * Created only in the Authenticate state on Android 13 or later; onStart registers it and
	 * onStop unregisters it, so it is active only while the screen is visible.
	 */
	private OnBackInvokedCallback backCallback;

	/**
	 * Stays null unless fingerprint login was set up in onCreate; the lifecycle methods check for
	 * null before using it.
	 */
	private FingerprintAuthHelper fingerprintAuth = null;

	/**
	 * Callers pass the ordinal of a constant in the "operation" extra, so reordering these
	 * constants changes what existing callers ask for.
	 */
	public enum AuthState
	{
		Authenticate,
		DefinePin,
		ConfirmPin,
		RemovePin,
		ConfirmOperation,
		DefineResetPin,
		ConfirmResetPin
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle data = getIntent().getExtras();

		if (data == null)
			data = new Bundle();

		this.setTitle(this.getApplicationInfo().labelRes);

		this.setContentView(Layouts.activityAuthentication);

		// The int extra is used directly as an index into values(); when it is missing the screen
		// verifies the PIN.
		this.authState = AuthState.values()[data.getInt("operation", AuthState.Authenticate.ordinal())];

		this.pinDot1 = this.findViewById(Ids.pinDot1);
		this.pinDot2 = this.findViewById(Ids.pinDot2);
		this.pinDot3 = this.findViewById(Ids.pinDot3);
		this.pinDot4 = this.findViewById(Ids.pinDot4);

		TextView appText = this.findViewById(Ids.appNameText);
		appText.setText(this.getApplicationInfo().labelRes);

		this.confirmButton = this.findViewById(Ids.confirmButton);

		ImageButton backSpaceButton = this.findViewById(Ids.backspaceButton);
		backSpaceButton.setImageDrawable(AppUtils.getTintedDrawable(this, Drawables.backspaceIcon, ResColors.iconTint));
		backSpaceButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A backspace on an empty entry does nothing.
				if (AuthenticationActivity.this.enteredPin.length() > 0)
				{
					AuthenticationActivity.this.enteredPin = AuthenticationActivity.this.enteredPin.substring(0,
						AuthenticationActivity.this.enteredPin.length() - 1);
					AuthenticationActivity.this.updatePinDots();
				}
			}
		});

		backSpaceButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				// Returning false leaves the long press unconsumed; the entry is already empty by
				// then, so a following click changes nothing.
				AuthenticationActivity.this.resetEntry();

				return false;
			}
		});

		ImageButton imageCancel = this.findViewById(Ids.cancelButton);
		imageCancel.setImageDrawable(AppUtils.getTintedDrawable(this, Drawables.cancelIcon, ResColors.iconTint));
		imageCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// In the Authenticate state cancel sends the user to the launcher and this screen
				// stays open; in other states the caller gets RESULT_CANCELED.
				if (!AuthenticationActivity.this.onBackKey())
				{
					Intent returnIntent = new Intent();
					AuthenticationActivity.this.setResult(RESULT_CANCELED, returnIntent);
					AuthenticationActivity.this.finish();
				}
			}
		});

		ImageView fingerprintIcon = this.findViewById(Ids.fingerprintIcon);
		TextView fingerprintStatus = this.findViewById(Ids.fingerprintStatus);

		// Fingerprint login is offered only when checking an existing PIN, only on Android 6 or
		// later, only when enabled in settings, only while no first PIN is pending, and is shown
		// only if the helper reports it available.
		if (this.authState == AuthState.Authenticate || this.authState == AuthState.ConfirmOperation)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if (SecurityPreferenceFragment.GetFingerprintEnabled(this))
				{
					if (!needsFirstPin())
					{
						FingerprintManager fingerprintManager = this.getSystemService(FingerprintManager.class);

						this.fingerprintAuth = new FingerprintAuthHelper(fingerprintManager, fingerprintIcon, fingerprintStatus, this);

						if (this.fingerprintAuth.isFingerprintAvailable())
						{
							fingerprintIcon.setVisibility(View.VISIBLE);
							fingerprintStatus.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
		else if (this.authState == AuthState.DefinePin || this.authState == AuthState.DefineResetPin)
		{
			// The title view is looked up only here, in the define states; the code that later
			// sets its text runs only in define or confirm states that start from these.
			this.titleView = this.findViewById(Ids.titleText);
			this.titleView.setText(ResourceIds.enterNewPinPrompt);
		}

		if (savedInstanceState != null)
			this.delayMillis = savedInstanceState.getInt("milliseconds", this.delayMillis);

		applyEdgeToEdge();
		registerBackCallback();
	}

	/**
	 * Reads the "needFirstPin" flag from the security preferences, false when absent; while it is
	 * true fingerprint login is not offered, and a correct PIN clears it.
	 */
	public boolean needsFirstPin()
	{
		return AuthenticationActivity.getSecurityPrefs(this).getBoolean("needFirstPin", false);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (fingerprintAuth != null)
		{
			// Pairs with startAuthentication in onResume so the fingerprint sensor is listened to
			// only while the screen is in front.
			fingerprintAuth.cancelAuthentication();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (fingerprintAuth != null)
		{
			fingerprintAuth.startAuthentication();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("milliseconds", this.delayMillis);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (AppUtils.isAndroid13OrLater() && backCallback != null)
		{
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (AppUtils.isAndroid13OrLater() && backCallback != null)
		{
			getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
		}
	}

	/**
	 * Encrypts the PIN with a newly generated salt, commits both to the security preferences and
	 * then writes the same pair to the database. A failure is only logged, so the preferences can
	 * already hold the new PIN when the database write fails.
	 */
	private void storePin(String PIN)
	{
		SharedPreferences prefs = AuthenticationActivity.getSecurityPrefs(this);
		DbAdapter db = null;

		try
		{
			String salt = AesCryptoUtil.generateRandomToken();
			String encryptedPin = AesCryptoUtil.encrypt(salt, PIN);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("password", encryptedPin);
			editor.putString("salt", salt);
			editor.commit();

			db = ((AppApplication) getApplicationContext()).createDatabase(this, false);
			db.setSecurityPassword(encryptedPin, salt);
		}
		catch (Exception ex)
		{
			ErrorReporter.logException(ex, this);
		}
		finally
		{
			if (db != null)
				db.close();
		}
	}

	/**
	 * Same steps as storePin, but for the reset PIN, which goes to the reset preferences and the
	 * database's data-reset fields.
	 */
	private void storeResetPin(String PIN)
	{
		SharedPreferences prefs = AuthenticationActivity.getResetPrefs(this);
		DbAdapter db = null;

		try
		{
			String salt = AesCryptoUtil.generateRandomToken();
			String encryptedPin = AesCryptoUtil.encrypt(salt, PIN);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("password", encryptedPin);
			editor.putString("salt", salt);
			editor.commit();

			db = ((AppApplication) getApplicationContext()).createDatabase(this, false);
			db.setDataResetPassword(encryptedPin, salt);
		}
		catch (Exception ex)
		{
			ErrorReporter.logException(ex, this);
		}
		finally
		{
			if (db != null)
				db.close();
		}
	}

	/**
	 * True when no "password" is stored in the security preferences; if reading fails, the error
	 * is reported and the PIN counts as present.
	 */
	public static boolean isPinMissing(Context context)
	{
		try
		{
			SharedPreferences securityPreferences = AuthenticationActivity.getSecurityPrefs(context);
			String storedPin = securityPreferences.getString("password", null);

			return StringUtils.isEmpty(storedPin);
		}
		catch (Exception ex)
		{
			ErrorReporter.report(ex, context);

			return false;
		}
	}

	public static boolean isResetPinMissing(Context context)
	{
		try
		{
			SharedPreferences resetPrefs = AuthenticationActivity.getResetPrefs(context);
			String resetPin = resetPrefs.getString("password", null);

			return StringUtils.isEmpty(resetPin);
		}
		catch (Exception ex)
		{
			ErrorReporter.report(ex, context);

			return false;
		}
	}

	/**
	 * Fills the first n dots for an entry of length n; other lengths leave the dots unchanged.
	 */
	private void updatePinDots()
	{
		switch (this.enteredPin.length())
		{
			case 0:
				this.pinDot1.setBackgroundResource(Drawables.pinDotEmpty);
				this.pinDot2.setBackgroundResource(Drawables.pinDotEmpty);
				this.pinDot3.setBackgroundResource(Drawables.pinDotEmpty);
				this.pinDot4.setBackgroundResource(Drawables.pinDotEmpty);
				break;

			case 1:
				this.pinDot1.setBackgroundResource(Drawables.pinDotFilled);
				this.pinDot2.setBackgroundResource(Drawables.pinDotEmpty);
				this.pinDot3.setBackgroundResource(Drawables.pinDotEmpty);
				this.pinDot4.setBackgroundResource(Drawables.pinDotEmpty);
				break;

			case 2:
				this.pinDot1.setBackgroundResource(Drawables.pinDotFilled);
				this.pinDot2.setBackgroundResource(Drawables.pinDotFilled);
				this.pinDot3.setBackgroundResource(Drawables.pinDotEmpty);
				this.pinDot4.setBackgroundResource(Drawables.pinDotEmpty);
				break;

			case 3:
				this.pinDot1.setBackgroundResource(Drawables.pinDotFilled);
				this.pinDot2.setBackgroundResource(Drawables.pinDotFilled);
				this.pinDot3.setBackgroundResource(Drawables.pinDotFilled);
				this.pinDot4.setBackgroundResource(Drawables.pinDotEmpty);
				break;

			case 4:
				this.pinDot1.setBackgroundResource(Drawables.pinDotFilled);
				this.pinDot2.setBackgroundResource(Drawables.pinDotFilled);
				this.pinDot3.setBackgroundResource(Drawables.pinDotFilled);
				this.pinDot4.setBackgroundResource(Drawables.pinDotFilled);
				break;
		}
	}

	/**
	 * Returns true when back or cancel was handled by going to the launcher, which happens only
	 * while verifying the PIN, so the app cannot be reached without it.
	 */
	private boolean onBackKey()
	{
		if (this.authState == AuthState.Authenticate)
		{
			this.launchHome();

			return true;
		}
		else
			return false;
	}

	@Override
	public void onBackPressed()
	{
		if (!this.onBackKey())
			super.onBackPressed();
	}

	private void resetEntry()
	{
		this.enteredPin = "";
		this.updatePinDots();
	}

	/**
	 * Opens the home screen in a new task; this activity stays where it is, so returning to the
	 * app shows the keypad again.
	 */
	private void launchHome()
	{
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}

	/**
	 * Clears the reset data and security preferences first, so afterwards neither a PIN nor a
	 * reset PIN remains, then closes, deletes and reopens the database file.
	 */
	private void resetAppData()
	{
		AuthenticationActivity.clearResetData(this);

		this.clearSecurityPrefs();

		DbAdapter db = null;

		try
		{
			AppApplication appl = (AppApplication) getApplicationContext();
			// a new file: opening it creates the tables and default rows of a fresh install
			appl.closeDatabase();
			deleteDatabase(DbAdapter.getDatabaseFile(this).getName());
			db = appl.createDatabase(this, false);
		}
		catch (Exception ex)
		{
			ErrorReporter.logException(ex, this);
		}
		finally
		{
			if (db != null)
				db.close();
		}
	}

	/**
	 * On Android 15 or later draws behind the system bars. Light status bar icons are asked for
	 * outside dark mode. The root gets bottom padding and the confirm button gets top and right
	 * padding; the left inset goes to the root when a side panel exists, otherwise to the button.
	 */
	private void applyEdgeToEdge()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
		{
			if (!LanguagePreferenceFragment.isDarkModeActive(this))
			{
				Window window = this.getWindow();

				WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());

				if (windowInsetsController != null)
				{
					windowInsetsController.setAppearanceLightStatusBars(true);
				}
			}

			final View rootView = this.findViewById(Ids.rootLayout);

			if (rootView == null)
				return;

			final AppUtils.InsetsPadding defaultPadding = new AppUtils.InsetsPadding(rootView);
			defaultPadding.enableBottomPadding();

			final AppUtils.InsetsPadding buttonPadding = new AppUtils.InsetsPadding(rootView, Ids.confirmButton);
			buttonPadding.enableRightPadding().enableTopPadding();

			if (this.findViewById(Ids.sidePanel) != null)
				defaultPadding.enableLeftPadding();
			else
				buttonPadding.enableLeftPadding();

			rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
			{
				@Override
				public WindowInsets onApplyWindowInsets(View sourceView, WindowInsets windowInsets)
				{
					Insets systemBarInsets = windowInsets.getInsets(WindowInsets.Type.systemBars());

					defaultPadding.apply(systemBarInsets);
					buttonPadding.apply(systemBarInsets);

					return sourceView.onApplyWindowInsets(windowInsets);
				}
			});

			// Asks for an insets pass so the listener also runs for the insets already in place.
			rootView.requestApplyInsets();
		}
	}

	@Override
	public void onErrorDismissed()
	{
	}

	/**
	 * A fingerprint success is handled like a correct PIN: it records the validation time and
	 * returns RESULT_OK.
	 */
	@Override
	public void onSuccessDismissed()
	{
		AuthenticationActivity.this.saveValidateTime();

		AuthenticationActivity.this.setResult(RESULT_OK);
		AuthenticationActivity.this.finish();
	}

	/**
	 * Called by DelayTask once the wait is over. A mismatch in a confirm step restarts the
	 * matching define step without growing the delay; any other failure adds 1500 ms to the next
	 * wait. The entry is cleared and the confirm button, disabled by checkPin, is enabled again.
	 */
	private void onPinFailed()
	{
		if (this.authState == AuthState.ConfirmPin)
		{
			this.titleView.setText(ResourceIds.enterNewPinPrompt);
			this.pinToConfirm = "";
			this.authState = AuthState.DefinePin;
		}
		else if (this.authState == AuthState.ConfirmResetPin)
		{
			this.titleView.setText(ResourceIds.enterNewPinPrompt);
			this.pinToConfirm = "";
			this.authState = AuthState.DefineResetPin;
		}
		else
			this.delayMillis += 1500;

		this.resetEntry();
		this.confirmButton.setEnabled(true);
	}

	/**
	 * Click handler for the digit buttons; the view must be a Button whose text is the digit.
	 * Input past four digits is ignored, and the fourth digit triggers checkPin at once.
	 */
	public void clickPin(View view)
	{
		if (this.enteredPin.length() < 4)
		{
			Button digit = (Button) view;
			this.enteredPin += digit.getText().toString();
			this.updatePinDots();

			if (this.enteredPin.length() == 4)
				this.checkPin();
		}
	}

	/**
	 * Only the verify state needs its own back handling on Android 13 or later; elsewhere back
	 * uses the default behaviour and closes the screen.
	 */
	private void registerBackCallback()
	{
		if (this.authState == AuthState.Authenticate && AppUtils.isAndroid13OrLater())
		{
			backCallback = new OnBackInvokedCallback()
			{
				@Override
				public void onBackInvoked()
				{
					launchHome();
				}
			};
		}
	}

	/**
	 * Removes the reset PIN from both its preferences and the database; a failure is reported and
	 * the database is still closed.
	 */
	public static void clearResetData(Context context)
	{
		SharedPreferences prefs = AuthenticationActivity.getResetPrefs(context);
		DbAdapter db = null;

		try
		{
			prefs.edit().clear().commit();

			AppApplication appl = (AppApplication) context.getApplicationContext();
			db = appl.createDatabase(context, false);

			db.clearDataReset();
		}
		catch (Exception ex)
		{
			ErrorReporter.report(ex, context);
		}
		finally
		{
			if (db != null)
				db.close();
		}
	}

	public void clearNeedFirstPin()
	{
		// Written with apply, so the flag is saved in the background rather than before this
		// returns.
		AuthenticationActivity.getSecurityPrefs(this).edit().putBoolean("needFirstPin", false).apply();
	}

	public void clearSecurityPrefs()
	{
		SharedPreferences prefs = AuthenticationActivity.getSecurityPrefs(this);
		DbAdapter db = null;

		try
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.commit();

			AppApplication appl = (AppApplication) getApplicationContext();
			db = appl.createDatabase(this, false);

			db.clearSecurity();
		}
		catch (Exception ex)
		{
			ErrorReporter.logException(ex, this);
		}
		finally
		{
			if (db != null)
				db.close();
		}
	}

	/**
	 * Stores the current time in epoch seconds under "validateLastTime" in the default
	 * preferences, the value validateSecurity measures the timeout from.
	 */
	private void saveValidateTime()
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		long validateNow = DateTimeHelper.getCurrentEpochSeconds();

		editor.putLong("validateLastTime", validateNow).commit();
	}

	/**
	 * Acts on the four-digit entry according to authState. The confirm button stays disabled until
	 * onPinFailed runs or the screen finishes.
	 */
	private void checkPin()
	{
		try
		{
			this.confirmButton.setEnabled(false);

			if (this.authState == AuthState.Authenticate || this.authState == AuthState.ConfirmOperation)
			{
				String storedPin = AuthenticationActivity.getStoredPin(this);

				if (this.enteredPin.equals(storedPin))
				{
					this.saveValidateTime();
					this.clearNeedFirstPin();

					this.setResult(RESULT_OK);
					this.finish();
				}
				else if (this.enteredPin.equals(AuthenticationActivity.getResetPin(this)))
				{
					this.resetAppData();

					Intent resultInt = new Intent();
					resultInt.putExtra("DataReset", true);
					this.setResult(RESULT_OK, resultInt);
					this.finish();
				}
				else
					new DelayTask(this, this.delayMillis).execute((Void) null);
			}
			else if (this.authState == AuthState.RemovePin)
			{
				String storedPin = AuthenticationActivity.getStoredPin(this);

				if (this.enteredPin.equals(storedPin))
				{
					this.clearSecurityPrefs();

					this.setResult(RESULT_OK);
					this.finish();
				}
				else
					new DelayTask(this, this.delayMillis).execute((Void) null);
			}
			else if (this.authState == AuthState.DefinePin)
			{
				// First entry of a new PIN: keep it and ask for the same digits again.
				this.titleView.setText(ResourceIds.confirmPinPrompt);
				this.pinToConfirm = this.enteredPin;
				this.authState = AuthState.ConfirmPin;
				this.resetEntry();
			}
			else if (this.authState == AuthState.DefineResetPin)
			{
				this.titleView.setText(ResourceIds.confirmPinPrompt);
				this.pinToConfirm = this.enteredPin;
				this.authState = AuthState.ConfirmResetPin;
				this.resetEntry();
			}
			else if (this.authState == AuthState.ConfirmPin)
			{
				// Only two equal entries are stored; the PIN is saved encrypted before the screen
				// closes.
				if (this.enteredPin.equals(this.pinToConfirm))
				{
					this.storePin(this.pinToConfirm);

					this.setResult(RESULT_OK);
					this.finish();
				}
				else
					new DelayTask(this, this.delayMillis).execute((Void) null);
			}
			else if (this.authState == AuthState.ConfirmResetPin)
			{
				if (this.enteredPin.equals(this.pinToConfirm))
				{
					this.storeResetPin(this.pinToConfirm);

					this.setResult(RESULT_OK);
					this.finish();
				}
				else
					new DelayTask(this, this.delayMillis).execute((Void) null);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true when the caller may go on. With no PIN set it always passes. The timeout comes
	 * from a string array at the index saved in settings, index 2 when unset. Example: timeout 60,
	 * last validation at 1000, now 1061: since 1061 > 1060 this screen is launched.
	 */
	public static boolean validateSecurity(Activity activity)
	{
		try
		{
			if (AuthenticationActivity.isPinMissing(activity))
				return true;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

			int timeoutPrefsIndex = prefs.getInt(SecurityPreferenceFragment.Key_prefSecurityTimeoutIndex, -1);

			if (timeoutPrefsIndex == -1)
				timeoutPrefsIndex = 2;

			String timeoutStr = activity.getResources().getStringArray(ArrayResIds.securityTimeoutValues)[timeoutPrefsIndex];
			int timeoutSeconds = AppUtils.parseIntSafe(timeoutStr);

			long validateLastTime = prefs.getLong("validateLastTime", 0L);

			long validateNow = DateTimeHelper.getCurrentEpochSeconds();

			if (validateNow > validateLastTime + timeoutSeconds)
			{
				Intent authIntent = new Intent(activity, AuthenticationActivity.class);
				authIntent.putExtra("operation", AuthState.Authenticate.ordinal());
				authIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				// Request code 7667 is the one BaseSecurityActivity.onActivityResultSecurity looks
				// for when handling the result.
				activity.startActivityForResult(authIntent, 7667);

				// With a timeout under ten seconds the caller is told to go on even though this
				// screen was launched.
				if (timeoutSeconds >= 10)
					return false;
				else
					return true;
			}

			SharedPreferences.Editor editor = prefs.edit();

			// Each passing check moves the last validation time to now, so the timeout counts from
			// the last use rather than the last login.
			editor.putLong("validateLastTime", validateNow).commit();
		}
		catch (Exception ex)
		{
			ErrorReporter.logException(ex, activity);
		}

		return true;
	}

	/**
	 * Holds the encrypted app PIN, its salt and the needFirstPin flag.
	 */
	public static SharedPreferences getSecurityPrefs(Context context)
	{
		return context.getSharedPreferences("PREF_SECURITY", MODE_PRIVATE);
	}

	/**
	 * Holds the encrypted reset PIN and its salt, kept apart from the security preferences so each
	 * can be cleared on its own.
	 */
	public static SharedPreferences getResetPrefs(Context context)
	{
		return context.getSharedPreferences("PREF_DATARESET", MODE_PRIVATE);
	}

	/**
	 * Decrypts the stored app PIN with its stored salt; checkPin compares the result with the
	 * typed digits.
	 */
	private static String getStoredPin(Context context) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		SharedPreferences prefs = AuthenticationActivity.getSecurityPrefs(context);

		String salt = prefs.getString("salt", null);
		String encrypted = prefs.getString("password", null);

		return AesCryptoUtil.decrypt(salt, encrypted);
	}

	private static String getResetPin(Context context) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		SharedPreferences prefs = AuthenticationActivity.getResetPrefs(context);

		String salt = prefs.getString("salt", null);
		String encrypted = prefs.getString("password", null);

		return AesCryptoUtil.decrypt(salt, encrypted);
	}

	/**
	 * Makes the user wait after a wrong PIN. The constructor shows an indeterminate,
	 * non-cancelable progress dialog on the UI thread, the background thread sleeps, and the post
	 * step dismisses the dialog and calls onPinFailed. The activity is held weakly so a pending
	 * delay does not keep a closed screen alive.
	 */
	private static class DelayTask extends AsyncTask<Void, Void, Boolean>
	{
		private final ProgressDialog progressDialog;
		private final int delayMillis;
		private final WeakReference<AuthenticationActivity> activityRef;

		DelayTask(AuthenticationActivity activity, int millis)
		{
			this.activityRef = new WeakReference<>(activity);
			this.delayMillis = millis;

			this.progressDialog = ProgressDialog.show(activity, activity.getString(ResourceIds.delayDialogTitle),
				activity.getString(ResourceIds.delayDialogMessage), true, false);
		}

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			return this.sleep(voids);
		}

		protected Boolean sleep(Void... voids)
		{
			try
			{
				Thread.sleep(delayMillis);
			}
			catch (InterruptedException ex)
			{
				// The result reaches onPostExecute, but finishDelay acts the same whether or not
				// the sleep was interrupted.
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			this.finishDelay(success);
		}

		protected void finishDelay(Boolean success)
		{
			if (this.activityRef != null)
			{
				AuthenticationActivity activity = this.activityRef.get();

				// Skips the dialog and state changes when the activity has been collected or is
				// gone.
				if (!AppUtils.isActivityGone(activity))
				{
					this.progressDialog.dismiss();
					activity.onPinFailed();
				}
			}
		}
	}
}
