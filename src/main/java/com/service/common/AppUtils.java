package com.service.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.service.common.preferences.MainPreferencesActivity;
import com.service.common.preferences.LanguagePreferenceFragment;
import com.service.common.preferences.MainPreferencesFragment;
import com.service.common.preferences.OnlineBDPreferenceFragment;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;
import com.service.common.widgets.MyToolbar;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import adapters.DataAdapter;
import autocomplete.EmailAutoComplete;
import autocomplete.PhoneAutoComplete;
import country.CountryCodeProvider;
import app.database.DbAdapter;
import app.files.FileUtils;
import notifications.NotificationBuilder;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Only static members and nested types, and no static fields, so every helper works from its
 * arguments, the device state and SharedPreferences; being abstract, the class cannot be
 * instantiated.
 */
public abstract class AppUtils {
    /**
     * Null stays null instead of becoming the text "null"; for example 42L gives "42".
     */
    public static String toStringOrNull(Long value) {
        return value == null ? null : value.toString();
    }

    /**
     * True from API 33 on; isAndroid13OrLaterNow makes the same test and is the one the
     * notification-permission helpers call.
     */
    public static boolean isAndroid13OrLater() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Creates a new manager on each call; startInAppUpdate, checkInAppUpdate and checkForUpdate
     * each call it separately instead of sharing one instance.
     */
    private static AppUpdateManager getUpdateManager(Context context) {
        return AppUpdateManagerFactory.create(context);
    }

    /**
     * Check if current SDK version is within a specific range.
     * @param minInclusive Minimum SDK version (inclusive)
     * @param maxInclusive Maximum SDK version (inclusive)
     * @return true if current SDK is between minInclusive and maxInclusive, false otherwise
     */
    public static boolean isSdkInRange(int minInclusive, int maxInclusive) {
        return Build.VERSION.SDK_INT >= minInclusive && Build.VERSION.SDK_INT <= maxInclusive;
    }

    /**
     * Reads an int flag as written by booleanToInt: 1 is true, and every other value, including a
     * missing-key default of 0, is false.
     */
    public static boolean isOne(int value) {
        return value == 1;
    }

    /**
     * Decides which package showWaterPrompt promotes. The configuration's mobile country code is
     * used when it is set; 0 means the configuration carries none, and then the country value from
     * CountryCodeProvider is compared against the two accepted forms instead.
     */
    private static boolean isBrazilMcc(Context context) {
        Configuration config = context.getResources().getConfiguration();
        int mcc = config.mcc;
        
        if (mcc == 0) {
            // Fallback usando CountryCodeProvider
            CountryCodeProvider countryProvider = new CountryCodeProvider();
            String country = countryProvider.getCountryIso(context);
            return StringUtils.areEqual(country, "BR") || StringUtils.areEqual(country, "076");
        }
        return mcc == 724; // Brasil MCC
    }

    /**
     * Converts the current Cursor row to a Bundle without closing the cursor.
     *
     * @param cursor Cursor positioned at desired row (not closed)
     * @return Bundle with column data or null if cursor is null/beforeFirst
     */
    public static Bundle cursorRowToBundle(Cursor cursor) {return cursorToBundle(cursor, false);}

    /**
     * A null intent, which getLaunchIntentForPackage can return, counts as not resolvable;
     * otherwise the package manager must list at least one matching activity.
     */
    private static boolean isIntentResolvable(Context context, Intent intent) {
        if(intent == null) {return false;}
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Chooses the helper by API level: ListViewHelper from API 8 on, the legacy helper below it.
     */
    public static String getCheckedItemsText(ListView list) {
        if (getSdkInt() >= 8) {
            return ListViewHelper.getCheckedItemsText(list);
        }
        return CursorColumnUtilsLegacy.getCheckedItemsText(list);
    }

    /**
     * Needs both a launchable store package and API 21 or later; showRatingPrompt and
     * showInAppReview use it to choose the in-app review over the custom rating dialog.
     */
    public static boolean isPlayStoreRatingAvailable(Activity context) {
        return isPlayStoreInstalled(context) && getSdkInt() >= 21;
    }

    /**
     * Converts the current Cursor row to a Bundle, closing the cursor when asked.
     *
     * @param cursor Cursor positioned at desired row
     * @return Bundle with column data or null if cursor is null/beforeFirst
     */
    public static Bundle cursorToBundle(Cursor cursor, boolean closeCursor)
    {
        // On a null or before-first cursor this returns null before the try block, so the cursor
        // is not closed even when closeCursor is true, and a non-null cursor stays with the
        // caller.
        if (cursor == null || cursor.isBeforeFirst()) {
            return null;
        }

        Bundle bundle = new Bundle();
        // Types are read once and indexed by column position, so the loop looks each one up by the
        // index it finds for the column name.
        int[] columnTypes = getCursorColumnTypes(cursor);

        try {
            for (String columnName : cursor.getColumnNames()) {
                int columnIndex = cursor.getColumnIndex(columnName);
                int columnType = columnTypes[columnIndex];

                // Only the listed type codes are copied; a null, blob or any other code leaves
                // that column out of the bundle, so readers should use defaults for missing keys.
                switch (columnType) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        bundle.putInt(columnName, cursor.getInt(columnIndex));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        bundle.putFloat(columnName, cursor.getFloat(columnIndex));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        bundle.putString(columnName, cursor.getString(columnIndex));
                        break;
                    case 8: // long column
                        bundle.putLong(columnName, cursor.getLong(columnIndex));
                        break;
                    case 9: // double column
                        bundle.putDouble(columnName, cursor.getDouble(columnIndex));
                        break;
                }
            }
        } finally {
            // Closing in finally releases the cursor even when a read throws, whenever the caller
            // asked for it.
            if(closeCursor) {cursor.close();}
        }

        return bundle;
    }

    /**
     * A package counts as installed only if it has a launch intent that also resolves to an
     * activity, so a package without a launcher entry reports false. Any Throwable from the lookup
     * also gives false.
     */
    public static boolean isPackageInstalled(Context context, String appPackage) {
        try {
            PackageManager pm = context.getPackageManager();

            Intent launchIntent = pm.getLaunchIntentForPackage(appPackage);
            if (launchIntent != null) {
                // Asegura que el Intent pueda resolver una Activity
                return !pm.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
            }
        } catch (Throwable e) {
            // Ignora y asume que NO está instalada
        }
        return false;
    }

    /**
     * The text goes through parseDoubleSafe, so blank or unparsable input gives 0 rather than an
     * exception.
     */
    public static double parseDoubleFromEditText(EditText editText) {
        return parseDoubleSafe(editText.getText().toString());
    }

    /**
     * The back key. It reaches onKeyDown on every version here: the system hands back to the
     * OnBackInvokedCallback only with enableOnBackInvokedCallback in the manifest, which this
     * build's framework resources cannot name.
     */
    public static boolean isBackKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    /** Creates a Broadcast PendingIntent with the correct mutability flag */
    public static PendingIntent getBroadcastPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        // flags pass through addImmutableFlag, so from API 23 the PendingIntent's intent cannot be
        // altered by its receiver; for example FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT |
        // FLAG_IMMUTABLE.
        return PendingIntent.getBroadcast(context, requestCode, intent, addImmutableFlag(flags));
    }

    /** The task stack's PendingIntent with the correct mutability flag */
    public static PendingIntent getStackPendingIntent(TaskStackBuilder stack, int requestCode, int flags) {
        return stack.getPendingIntent(requestCode, addImmutableFlag(flags));
    }

    /**
     * The store package goes through the same launch-intent test as isPackageInstalled, so an
     * installed store without a launcher activity counts as absent.
     */
    public static boolean isPlayStoreInstalled(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    /**
     * Safely parses a String to a double value.
     * Returns 0 if parsing fails.
     */
    public static double parseDoubleSafe(String str) {
        // Empty input returns 0 before parsing; the text is normalized first, so "1.234,56" and
        // "1,234.56" both parse as 1234.56.
        if (StringUtils.isEmpty(str)) {
            return 0;
        }
        try {
            return Double.parseDouble(normalizeDecimalSeparators(str));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Shows the no-network message when offline; calling checkNetworkConnection with false checks
     * silently.
     */
    public static boolean hasNetworkConnection(Context context) {
        return checkNetworkConnection(context, true);
    }

    /**
     * The helper depends on API level: CursorColumnUtils from 11, ListViewHelper from 8 to 10, and
     * the legacy helper below 8.
     */
    public static int getListCheckedPosition(ListView list) {
        if (getSdkInt() >= 11) {
            return CursorColumnUtils.getCheckedItemPosition(list);
        } else if (getSdkInt() >= 8) {
            return ListViewHelper.getCheckedItemPosition(list);
        }
        return CursorColumnUtilsLegacy.getCheckedItemPosition(list);
    }

    /**
     * Same launch-intent test as isPackageInstalled, using the messaging app's package name.
     */
    public static boolean isWhatsAppInstalled(Context context) {
        return isPackageInstalled(context, "com.whatsapp");
    }

    /**
     * Blank or unparsable text gives 0.0f via parseFloatSafe.
     */
    public static float parseFloatFromEditText(EditText editText) {
        return parseFloatSafe(editText.getText().toString());
    }

    /** Check connection and connection is connected or connecting */
    public static boolean checkNetworkConnection(Context context, boolean showMessage) {
        // Without ACCESS_NETWORK_STATE the state cannot be read, so the method reports connected
        // and shows no message.
        if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {return true;} // Sem permissão são online
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that falls into the
        // offline branch.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A network that is still connecting already counts as online.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            if (showMessage) {
                ErrorReporter.showMessage(context, StringResIds.noNetwork);
            }
            return false;
        }
    }

    /**
     * Context.getColor exists from API 23; earlier releases go through the deprecated
     * Resources.getColor.
     */
    public static int getColorCompat(Context context, int id) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {return context.getColor(id);}
        return context.getResources().getColor(id);
    }

    /**
     * Scrolls only downward, and only far enough to put the focused field 16dp above the keyboard.
     * Example: a 1000px scroll view with a 400px keyboard leaves 600px visible; a field whose
     * bottom is 700px in content coordinates, at density 2, gives 700 - 600 + 32 = 132, so the
     * view scrolls to 132 if it sits above that.
     */
    private static void scrollToFocusedView(View focusedView, ScrollView scrollView, Insets keyboardInsets) {
        Rect rect = new Rect();
        focusedView.getDrawingRect(rect);
        // Converts the field's drawing rect into the scroll view's content coordinates so it can
        // be compared with scroll positions.
        scrollView.offsetDescendantRectToMyCoords(focusedView, rect);
        // The keyboard height is the IME inset's bottom minus its top; subtracting it from the
        // view height gives the lowest y still visible above the keyboard.
        int bottomOfKeyboard = scrollView.getHeight() - (keyboardInsets.bottom - keyboardInsets.top);
        int scrollTargetY = rect.bottom - bottomOfKeyboard + (int) AppUtils.dpToPx(16);
        // A target at or above the current scroll position leaves the view where it is, so this
        // never scrolls up.
        if (scrollTargetY > scrollView.getScrollY()) {
            scrollView.smoothScrollTo(0, scrollTargetY);
        }
    }

    /**
     * Returns 0.0f for empty or unparsable text, via parseFloatOr.
     */
    public static float parseFloatSafe(String str) {
        return parseFloatOr(str, 0.0f);
    }

    /**
     * Same API 33 test as isAndroid13OrLater; the notification-permission helpers call this one.
     */
    public static boolean isAndroid13OrLaterNow() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Column types come from CursorColumnUtils on API 11 and later, where Cursor.getType exists,
     * and from the legacy helper before that.
     */
    public static int[] getCursorColumnTypes(Cursor cursor) {
        if (getSdkInt() >= 11) {
            return CursorColumnUtils.getColumnTypes(cursor);
        }
        return CursorColumnUtilsLegacy.getColumnTypes(cursor);
    }

    /**
     * Calls refresh only when the activity implements Refreshable; any other activity is left
     * alone, so callers can invoke this without checking.
     */
    public static void notifyRefreshable(Activity context) {
        if (context instanceof Refreshable) {
            ((Refreshable)context).refresh();
        }
    }

    /**
     * Safely parses a String to a float value.
     * Returns defaultValue if the string is empty or parsing fails.
     */
    public static float parseFloatOr(String str, float defaultValue)
    {
        // Empty input returns the default; otherwise the text is normalized first, so "1,5" parses
        // as 1.5 and "1.234.567" as 1234567.0.
        if (StringUtils.isEmpty(str)) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(normalizeDecimalSeparators(str));
        } catch (Exception e) {
            // Every exception type falls back to the default, not only NumberFormatException.
            return defaultValue;
        }
    }

    /**
     * True below API 30; the storage helpers ask for WRITE_EXTERNAL_STORAGE only in that range and
     * treat it as granted from 30 on.
     */
    public static boolean isBeforeAndroid11() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.R; }

    /**
     * The context's getDrawable is used from API 23, the deprecated Resources.getDrawable before
     * that.
     */
    public static Drawable getDrawableCompat(Context context, int resId) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {return context.getDrawable(resId);}
        return context.getResources().getDrawable(resId);
    }

    /**
     * Reloads when the result is anything other than RESULT_OK, for example RESULT_CANCELED; an OK
     * result leaves the activity as it is.
     */
    public static void notifyReloadable(Activity context, int resultCode) {
        if (resultCode != Activity.RESULT_OK && context instanceof Reloadable) {
            ((Reloadable)context).reload();
        }
    }

    /** Uses DbAdapter.isLastNameFirst */
    public static String joinTwoFields(Context context, EditText editName1, EditText editName2) {
        // Field text is read as is, without trimming, and joined by joinTwoTexts.
        String name1 = editName1.getText().toString();
        String name2 = editName2.getText().toString();
        return joinTwoTexts(context, name1, name2);
    }

    /**
     * Resolves the title string and hands off to showCursorListDialog, which from then on closes
     * the cursor.
     */
    public static void showCursorChoiceDialog(Cursor cursorToClose, int titleResId, int neutralResId, final Activity context, GroupNameListener onOkClick) {
        showCursorListDialog(cursorToClose, context.getString(titleResId), neutralResId, context, onOkClick);
    }

    public static String showNotification(Context context, String text, int titleId,
            int iconId, int notificationCode)
    {
        // The channel comes from FileUtils.buildNotificationChannel; a null builder means nothing
        // is posted.
        NotificationBuilder.Builder builder = NotificationBuilder.create(context, titleId, iconId, text, FileUtils.buildNotificationChannel(context));
        // hashIdWithCode(0, code) is just code, so the notification id equals notificationCode and
        // a later call with the same code replaces the earlier notification.
        if(builder != null) {builder.show(context, hashIdWithCode(0, notificationCode));}
        // Returns the input text unchanged whether or not a notification was posted.
        return text;
    }

    public static void openPlayStoreForApp(Context context) {
        // Opens this app's own store page through openPlayStoreUrl.
        openPlayStoreUrl(context, context.getPackageName());
    }

    /** Uses DbAdapter.isLastNameFirst */
    public static String joinTwoTexts(Context context, String field1, String field2)
    {
        // Passes null as the middle part, so only two fields are joined, in the order set by
        // DbAdapter.isLastNameFirst.
        return joinNonEmptyText(context, field1, null, field2);
    }

    public static void showCursorListDialog(final Cursor cursorToClose, final CharSequence addLbl, final int removeLblRId,
            final Activity context, final GroupNameListener onOkClick)
    {
        // A null cursor shows nothing; from here on the dialog owns the cursor and closes it on
        // dismiss or on any exception while building it.
        if (cursorToClose == null) {return;}
        try {
            // The adapter shows the cursor's Name column; the click handler reads Name and _id, so
            // the query must return both.
            final DataAdapter adapter = buildCursorAdapter(context, cursorToClose);
            new AlertDialog.Builder(context).setTitle(addLbl)
                    .setIcon(getAlertDialogIcon(context))
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Moving to the clicked position before reading keeps the values in
                            // step with the row that was picked.
                            cursorToClose.moveToPosition(item);
                            String name = cursorToClose.getString(cursorToClose.getColumnIndex("Name"));
                            long id = cursorToClose.getLong(cursorToClose.getColumnIndex("_id"));
                            // An existing group opens the edit form with its id, titled with this
                            // list dialog's title.
                            showGroupDialogWithView(name, id, context, addLbl.toString(), onOkClick);
                        }
                    }).setNegativeButton(StringResIds.close, null)
                    .setNeutralButton(removeLblRId, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // -2 is the id showGroupDialog treats as a new group, so the neutral
                            // button opens an empty create form titled by removeLblRId.
                            showGroupDialogWithView("", -2 , context, context.getString(removeLblRId), onOkClick);
                        }
                    }).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            // The dismiss listener is attached to the dialog returned by show.
                            // Picking an item or a button dismisses the list and closes the
                            // cursor; the follow-up group dialog only receives values already read
                            // from it.
                            cursorToClose.close();
                        }
                    });
        } catch (Exception ex) {cursorToClose.close(); ErrorReporter.logException(ex, context);}
    }

    public static int hashIdWithCode(long id, int code) {
        // Multiplies the id, truncated to int, by 17 and adds code; for example id 3 and code 5
        // give 56. Ids beyond the int range keep only their low 32 bits and the int arithmetic can
        // wrap, so distinct inputs may give the same value.
        return (int)id * 17 + code;
    }

    public static void openPlayStoreUrl(Context context, String packageName)
    {
        try {
            // A failed launch, such as no app able to open the store URL, is logged instead of
            // thrown.
            context.startActivity(buildPlayStoreIntent(packageName));
        } catch (Exception e) {ErrorReporter.logException(e, context);}
    }

    public static String joinNonEmptyText(Context context, String first, String middle, String last)
    {
        // Each part after the first is appended with a leading space and the result is trimmed, so
        // empty parts leave no stray spaces. Example with first "X", no middle and last "Y":
        // last-name-first order gives "Y X", otherwise "X Y"; with only first "X" in
        // last-name-first order the builder holds " X" and trim returns "X".
        StringBuilder name = new StringBuilder();
        if (DbAdapter.isLastNameFirst(context)) {
            if (!StringUtils.isEmpty(last)) {name.append(last);}
            if (!StringUtils.isEmpty(first)) {name.append(" ").append(first);}
            if (!StringUtils.isEmpty(middle)) {name.append(" ").append(middle);}
        } else {
            if (!StringUtils.isEmpty(first)) {name.append(first);}
            if (!StringUtils.isEmpty(middle)) {name.append(" ").append(middle);}
            if (!StringUtils.isEmpty(last)) {name.append(" ").append(last);}
        }
        return name.toString().trim();
    }

    public static EditTextAutoComplete createEmailAutoCompleteForm(String value,
            int titleResId, int labelResId, Activity context, int propertyId,
            OnOkClickedListener onOkClick)
    {
        // propertyId tags the widget, and the dialog's request code is propertyId + 30005, so
        // property 0 reports back with code 30005.
        EmailAutoComplete num = new EmailAutoComplete(context, null);
        num.propertyId = propertyId;
        EmailAutoComplete result = num;
        // The dialog edits the widget's inner text view, wrapped in the themed dialog container,
        // and reports the typed text through onOkClick.
        showEditTextDialogWithView(wrapInLinearLayout(result, context), result.getTextView(), value, context.getString(titleResId),
        		context.getString(labelResId), context, propertyId + 30005, onOkClick);
        return result;
    }

    public static int computeDateHash(long customOrder, int resourceId, DateTimeHelper.CalendarDate calendarDate, int dayIndex) {
        // Packs a date into the code as |year - 2000| * 100000 + month * 1000 + day * 10 +
        // dayIndex, plus resourceId, then mixes in customOrder through hashIdWithCode. With
        // dayIndex below 10 and day up to 31 the fields do not overlap; for example year offset 1,
        // month 2, day 3, dayIndex 4 and resourceId 0 give 100000 + 2000 + 30 + 4 = 102034.
        return hashIdWithCode(customOrder, resourceId + Math.abs(calendarDate.year - 2000) * 100000 + calendarDate.month * 1000 + calendarDate.day * 10 + dayIndex);
    }

    public static void startReviewActivityForResult(Activity activity, int requestCode) {
        try {
            Intent googlePlayIntent = buildPlayStoreIntentForApp(activity);
            // The store page for this app opens with the given request code, so onActivityResult
            // sees the return; any failure is logged.
            activity.startActivityForResult(googlePlayIntent, requestCode);
        }
        catch (Exception e) {
            ErrorReporter.logException(e, activity);
        }
    }

    public static Drawable getTintedDrawable(Context context, int iconId, int colorId) {
        // Looks the color up with the deprecated Resources.getColor and tints through
        // tintDrawable.
        return tintDrawable(context, iconId, context.getResources().getColor(colorId));
    }

    public static EditTextAutoComplete createEmailAutoComplete(String value, int titleResId,
            int labelResId, Activity context, OnOkClickedListener onOkClick)
    {
        return createEmailAutoCompleteForm(value, titleResId, labelResId, context, 0, onOkClick);
    }

    /**
     * The child fills the container's width and wraps its height inside the container inflated
     * from the dialog-container layout.
     */
    public static View wrapInLinearLayout(View child, Context context) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout result = (LinearLayout) inflateLayout(context, LayoutResIds.dialogContainer);
        result.addView(child, layoutParams);
        return result;
    }

    public static void openSettings(Activity context) {
        // A null screen opens the main settings without an action.
        openSettingsScreen(context, null);
    }

    public static Drawable tintDrawable(Context context, int drawableId, int color) {
        // mutate gives this drawable its own state, so the color filter does not tint other
        // drawables loaded from the same resource; SRC_ATOP recolors the visible pixels and keeps
        // their transparency.
        Drawable mDrawable = getDrawableCompat(context, drawableId);
        mDrawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return mDrawable;
    }

    public static EditTextAutoComplete createPhoneAutoCompleteForm(String value,
            int titleResId, int labelResId, Activity context, int propertyId, OnOkClickedListener onOkClick)
    {
        // Same layout and request-code rule as createEmailAutoCompleteForm, with a phone widget,
        // so property 0 reports back with code 30005.
        PhoneAutoComplete view = new PhoneAutoComplete(context, null);
        view.propertyId = propertyId;
        PhoneAutoComplete result = view;
        showEditTextDialogWithView(wrapInLinearLayout(result, context), result.getTextView(), value,
            context.getString(titleResId), context.getString(labelResId), context, propertyId + 30005, onOkClick);
        return result;
    }

    /** Input type for multi-line text */
    public static int getMultiLineInputType() {
        // A fixed input-type bit set, applied by showMultiLineEditTextDialog to its EditText.
        return 131153;
    }

    public static void startActivityForResult(Activity context, Intent intent) {
        // Every launch here uses request code 0, so onActivityResult cannot tell these launches
        // apart by code.
        context.startActivityForResult(intent, 0);
    }

    public static Drawable getIconTinted(Context context, int drawableId) {
        // The drawable is tinted with the primary color, resolved from the context's theme on
        // every call.
        int color = getPrimaryThemeColor(context);
        return tintDrawable(context, drawableId, color);
    }

    public static EditTextAutoComplete createPhoneAutoComplete(String value, int titleResId,
            int labelResId, Activity context, OnOkClickedListener onOkClick)
    {
        return createPhoneAutoCompleteForm(value, titleResId, labelResId, context, 0, onOkClick);
    }

    private static Intent buildPlayStoreIntentForApp(Activity activity) {
        return buildPlayStoreIntent(activity.getPackageName());
    }

    /**
     * Goes through startActivityForResult, so the settings screen's result returns with request
     * code 0.
     */
    public static void openSettingsScreen(Activity context, String screen) {
        startActivityForResult(context, buildSettingsIntent(context, screen));
    }

    public static Drawable getHelpIcon(Context context) {
        return getIconTinted(context, DrawableRes.icHelp);
    }

    /**
     * Scales by 10^digits, rounds half up with Math.round and scales back; for example 3.14159
     * with 2 digits gives 314.159, then 314, then 3.14. Negative digits round to tens and above:
     * 1234 with -1 gives 1230. Since values pass through binary doubles, an input ending in 5 may
     * land on either side of the rounding point.
     */
    public static double roundToDecimals(double value, int digits) {
        double scale = Math.pow(10.0, digits);
        return Math.round(value * scale) / scale;
    }

    public static Intent buildPlayStoreIntent(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
    }

    public static float dpToPx(float dp) {
        // Uses the system resources' display metrics, not a context's, so the density is the
        // device's default display density. Example: density 2.75 turns 16dp into 44.0px.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return dp * displayMetrics.density;
    }

    private static Drawable getDrawableAlpha(Context context, int drawableId, boolean white) {
        // Loads through the deprecated Resources.getDrawable and then applies applyAlpha.
        Drawable icon = context.getResources().getDrawable(drawableId);
        return applyAlpha(icon, white);
    }

    public static void scrollFocusedIntoView(ScrollView scrollView, Insets keyboardInsets) {
        // Only a focused EditText inside the scroll view triggers scrolling; another focused view,
        // or no focus at all, does nothing.
        final View focused = scrollView.findFocus();
        if (focused instanceof EditText) {
            // Posting runs the scroll on a later turn of the UI thread's queue instead of inside
            // the insets callback.
            scrollView.post(
                () -> scrollToFocusedView(focused, scrollView, keyboardInsets)
            );
        }
    }

    /**
     * Tries three activity classes of a vendor startup-manager package in order, then that
     * package's launch intent, and returns the first that resolves, or null when none do;
     * showPowerManagementDialog uses null to remember there is no such screen.
     */
    private static Intent buildStartupIntent(Context context, boolean background) {
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        if (isIntentResolvable(context, intent)) {return intent;}
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
        if (isIntentResolvable(context, intent)) {return intent;}
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        if (isIntentResolvable(context, intent)) {return intent;}
        // getLaunchIntentForPackage may return null, which isIntentResolvable treats as not
        // resolvable.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
        if (isIntentResolvable(context, launchIntent)) {return launchIntent;}
        return null;
    }

    /**
     * Converts with the system display density, giving the same result as dpToPx.
     */
    public static float dpToPxWithContext(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return dp * displayMetrics.density;
    }

    /**
     * A non-white icon gets alpha 30 of 255 on a mutated copy, so it looks faded without changing
     * other users of the same resource.
     */
    private static Drawable applyAlpha(Drawable icon, boolean white) {
        if (white) {
            int i = 255;
            Log.w("GetIcon", "Icon.mutate().setAlpha(" + i + ")");
        } else {
            int i = 30;
            icon.mutate().setAlpha(i);
        }
        return icon;
    }

    public static void sendWhatsAppMessage(Context context, String selectedPhone, String copyAllAppText) {
        String whatsappPackage = "com.whatsapp"; // WhatsApp
        // Passes the messaging app's package; sendWhatsAppInternal then chooses between a direct
        // chat link and a share intent.
        sendWhatsAppInternal(whatsappPackage, context, selectedPhone, copyAllAppText);
    }

    /**
     * Explicit intent to MainPreferencesActivity; a non-null screen is set as the intent's action
     * so the activity receives it.
     */
    public static Intent buildSettingsIntent(Context context, String screen) {
        Intent intent = new Intent(context, MainPreferencesActivity.class);
        if (screen != null) {intent.setAction(screen);}
        return intent;
    }

    /**
     * initLoader always forces a load by passing restart true to restartOrInitLoader.
     */
    public static void initLoader(AppCompatActivity context, int loaderId, Bundle args, LoaderManager.LoaderCallbacks callback) {
        restartOrInitLoader(context, loaderId, args, callback, true);
    }

    /**
     * Dialog icon tinted with the theme's primary color; most prompt dialogs here use it, the
     * others getInfoIcon.
     */
    public static Drawable getAlertDialogIcon(Context context) {
        return getIconTinted(context, DrawableRes.icDialog);
    }

    private static void sendWhatsAppInternal(String whatsappPackage, Context context, String selectedPhone, String copyAllAppText) {
        try {
            // Without a phone number the text goes out as ACTION_SEND limited to that package.
            if (StringUtils.isEmpty(selectedPhone)) {
                sendShareIntent(whatsappPackage, context, copyAllAppText, null);
            } else {
                // The number loses its separators and gains the country prefix when it lacks one;
                // the text is URL-encoded for the query string.
                String phoneNumber = getWhatsAppNumber(context, selectedPhone);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=" + AppUtils.urlEncodeUtf8(copyAllAppText)));
                // Pinning the package makes the link open in that app rather than in a browser;
                // when the app is missing startActivity throws and the exception is logged.
                intent.setPackage(whatsappPackage);
                context.startActivity(intent);
            }
        } catch (Exception e) {ErrorReporter.logException(e, context);}
    }

    private static LayoutInflater createThemedInflater(Context context) {
        // Wraps the context in the dialog theme, so inflated layouts take the dialog styling
        // whatever the caller's own theme is.
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, StyleResIds.dialogTheme);
        return LayoutInflater.from(ctw);
    }

    public static void restartOrInitLoader(AppCompatActivity context, int loaderId, Bundle args, LoaderManager.LoaderCallbacks callback, boolean restart) {
        // A null callback does nothing. If the manager has any running loader, the loader with
        // loaderId is destroyed first, and the loader is then restarted with the new args; restart
        // true also calls forceLoad on the returned loader so loading begins at once.
        if (callback != null) {
            LoaderManager supportLoaderManager = context.getSupportLoaderManager();
            if (supportLoaderManager.hasRunningLoaders()) {
                supportLoaderManager.destroyLoader(loaderId);
            }
            if (restart) {
                supportLoaderManager.restartLoader(loaderId, args, callback).forceLoad();
            } else {
                supportLoaderManager.restartLoader(loaderId, args, callback);
            }
        }
    }

    public static Drawable getInfoIcon(Context context) {
        return getIconTinted(context, DrawableRes.icInfo);
    }

    /**
     * imagePath holds content Uris as Parcelables: one Uri goes in EXTRA_STREAM, several go in as
     * a list with ACTION_SEND_MULTIPLE, and the type stays text/plain in every case.
     */
    private static void sendShareIntent(String appName, Context context, String text, ArrayList imagePath) {
        try {
            Intent intent = new Intent();
            // More than one attachment needs ACTION_SEND_MULTIPLE; none or one uses ACTION_SEND.
            if (imagePath != null && imagePath.size() > 1) {intent.setAction(Intent.ACTION_SEND_MULTIPLE);} else {intent.setAction(Intent.ACTION_SEND);}
            intent.setPackage(appName);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");

            if (imagePath != null) {
                if (imagePath.size() == 1) {
                    intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) imagePath.get(0));
                    // The read grant lets the target app open the shared content Uris; setFlags
                    // replaces any flags set earlier on this intent.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else if (imagePath.size() > 1) {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imagePath);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            context.startActivity(intent);
        } catch (Exception e) {ErrorReporter.logException(e, context);}
    }

    /**
     * Every element of items must be a ChoiceItem, since getView casts it. The adapter uses the
     * two-line layout and binds both lines itself rather than relying on the item's toString.
     */
    public static ArrayAdapter createChoiceAdapter(final Context context, final List items) {
        return new ArrayAdapter(context, LayoutResIds.listItemTwoLines, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = super.getView(position, convertView, parent);
                TextView tv1 = (TextView)itemView.findViewById(android.R.id.text1);
                TextView tv2 = (TextView)itemView.findViewById(android.R.id.text2);

                // An item without a title shows the string resource whose id is idValue.
                String title = ((ChoiceItem) items.get(position)).title;
                if (title == null) {
                    tv1.setText(context.getString(((ChoiceItem) items.get(position)).idValue));
                } else {
                    tv1.setText(title);
                }

                String text2 = ((ChoiceItem) items.get(position)).description;
                // An empty description hides the second line; rows are recycled, so visibility is
                // set in both branches to undo a previous row's state.
                if (StringUtils.isEmpty(text2)) {
                    tv2.setVisibility(View.GONE);
                } else {
                    tv2.setVisibility(View.VISIBLE);
                    tv2.setText(text2);
                }
                return itemView;
            }
        };
    }

    public static void initFragmentLoader(Fragment fragment, int loaderId, Bundle args, LoaderManager.LoaderCallbacks callback) {
        // Same as initLoader, but through the fragment's LoaderManager; the load is always forced.
        restartOrInitFragmentLoader(fragment, loaderId, args, callback, true);
    }

    public static int getCheckBoxValue(CheckBox checkBox) {
        // Checked becomes 1 and unchecked 0, the encoding isCheckBoxChanged reads back through
        // isOne.
        return booleanToInt(checkBox.isChecked());
    }

    public static boolean showStartupDialogs(Activity context, Bundle savedInstanceState, boolean showNeverAskButton, ReportType... typeList) {
        // A saved state means the activity is being recreated, so no startup prompt runs again.
        if (savedInstanceState != null) {
            return false;
        }
        // All startup prompts read and write the default SharedPreferences handed down from here.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Runs on every fresh start: records first install, version and SDK changes, and returns
        // true only if it showed the what's-new dialog, which ends the chain.
        if (runFirstLaunchChecks(context, prefs)) {
            return true;
        }
        // From here on prompts are tried at most once per calendar week: the first call in a new
        // week records that week and continues, later calls in the same week stop here.
        if (!isWeeklyNewsDue(prefs)) {
            return false;
        }
        // Each prompt returns true only when it shows a dialog, and the first one shown ends the
        // method, so at most one prompt appears per call.
        if (showAskToShowPrompt(context, prefs)) {
            return true;
        }
        if (showOnlineBackupPrompt(context, prefs)) {
            return true;
        }
        // Promotion prompts run in the order the caller lists the types; Relatorios has no case
        // here and is skipped.
        for (ReportType type : typeList) {
            switch (type) {
                case Territory:
                    if (showTerritoriesPrompt(context, prefs, type)) {
                        return true;
                    }
                    break;
                case WaterMeter:
                    if (showWaterPrompt(context, prefs, type)) {
                        return true;
                    }
                    break;
                case MeetingSchedule:
                    if (showMeetingSchedulePrompt(context, prefs, type)) {
                        return true;
                    }
                    break;
                case ServiceReports:
                    if (showServiceReportPrompt(context, prefs, type)) {
                        return true;
                    }
                    break;
                case Toolmaps:
                    if (showToolmapsPrompt(context, prefs, type)) {
                        return true;
                    }
                    break;
                case Secretary:
                    if (showSecretaryPrompt(context, prefs, type)) {
                        return true;
                    }
            }
        }
        // When nothing else was shown, the rating prompt gets its turn, with a 30-day or 22-day
        // delay depending on showNeverAskButton.
        return showDefaultPrompt(context, prefs, showNeverAskButton);
    }

    public static Locale getAppLocale(Context context) {
        // An empty preference, the default, maps to the system locale in localeFromTag.
        String languageTag = getLanguagePref(context);
        return localeFromTag(languageTag);
    }

    public static void restartOrInitFragmentLoader(Fragment fragment, int loaderId, Bundle args, LoaderManager.LoaderCallbacks callback, boolean restart) {
        if (callback != null) {
            // Same destroy-then-restart sequence as restartOrInitLoader, using
            // LoaderManager.getInstance for the fragment.
            LoaderManager supportLoaderManager = LoaderManager.getInstance(fragment);
            if (supportLoaderManager.hasRunningLoaders()) {
                supportLoaderManager.destroyLoader(loaderId);
            }
            if (restart) {
                supportLoaderManager.restartLoader(loaderId, args, callback).forceLoad();
            } else {
                supportLoaderManager.restartLoader(loaderId, args, callback);
            }
        }
    }

    public static int parseIntFromEditText(EditText editText) {
        // Text goes through parseIntSafe, so "12,7" gives 12 and blank text gives 0.
        return parseIntSafe(editText.getText().toString());
    }

    /**
     * Shared body of the app promotion prompts. Once dismissedKey is set, by a positive answer,
     * "don't ask again", or finding packageId already installed, the prompt never shows again.
     * lastTimeKey holds the next due time: before any answer it defaults to FirstInstall plus
     * firstDelayDays, and "no" moves it to now plus retryDays. Returns true only when the dialog
     * was shown.
     */
    private static boolean showAppPromotionPrompt(final Activity context, final SharedPreferences prefs, final ReportType type, final String lastTimeKey, final String dismissedKey, int messageResId, int firstDelayDays, final int retryDays, final String packageId) {
        try {
            if (!prefs.getBoolean(dismissedKey, false)) {
                // An already installed target sets the dismissed flag silently and shows nothing,
                // so later calls skip even the package check.
                if (isPackageInstalled(context, packageId)) {
                    setPromptDismissedFlag(context, dismissedKey);
                } else if (isPeriodDue(prefs, lastTimeKey, firstDelayDays)) {
                    // The body view combines the type's icon and color with the app's message and
                    // the common promotion text, and the dialog cannot be cancelled by tapping
                    // outside.
                    new AlertDialog.Builder(context).setTitle(StringResIds.otherAppTitle)
                            .setIcon(getAlertDialogIcon(context))
                            .setView(buildReportTypeView(context, type, context.getString(messageResId), context.getString(StringResIds.otherAppMessage)))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // The dismissed flag is stored before the launch, so even
                                        // a failed store launch keeps the prompt from coming back.
                                        setPromptDismissed(context, dismissedKey);
                                        context.startActivity(buildPlayStoreIntent(packageId));
                                    } catch (Exception ex) {
                                        ErrorReporter.logException(ex, context);
                                    }
                                }
                            }).setNeutralButton(StringResIds.dontAskAgain, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    setPromptDismissed(context, dismissedKey);
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                //User cancelled the dialog
                                public void onClick(DialogInterface dialog, int id) {
                                    // Declining reschedules the prompt retryDays from now.
                                    setLastPromptTime(context, lastTimeKey, retryDays);
                                }
                            }).show();
                    return true;
                }
            }
        } catch (Exception e) {
            ErrorReporter.logException(e, context);
        }
        return false;
    }

    public static Locale localeFromTag(String languageTag) {
        Locale locale;
        // An empty tag means follow the system locale. Otherwise the tag is split on underscores:
        // "pt_BR" gives language pt with country BR, "fr" gives language fr alone, and anything
        // after a second underscore is ignored. A null tag is not empty and fails at split with a
        // NullPointerException.
        if ("".equals(languageTag)) {
            locale = Resources.getSystem().getConfiguration().locale;
        } else {
            String[] tokens = languageTag.split("_");
            if (tokens.length > 1) {
                locale = new Locale(tokens[0], tokens[1]);
            } else {
                locale = new Locale(languageTag);
            }
        }
        return locale;
    }

    private static void setLastPromptTimeStamp(final Activity context, String prefKey, int days) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Stores a due time, now plus days in epoch seconds, which isPeriodDue compares
            // against; 7 days adds 604800 seconds.
            long dueTime = DateTimeHelper.getCurrentEpochSeconds() + daysToSeconds(days);
            prefs.edit().putLong(prefKey, dueTime).apply();
        } catch (Exception e) {ErrorReporter.logException(e, context);}
    }

    public static int parseIntSafe(final String str) {
        // Returns 0 for empty or unparsable text, via parseIntOr.
        return parseIntOr(str, 0);
    }

    /**
     * Meeting schedule promotion: first due 125 days after install, then 7 days after each "no".
     */
    private static boolean showMeetingSchedulePrompt(final Activity context, final SharedPreferences prefs, final ReportType type) {
        return showAppPromotionPrompt(context, prefs, type, "MeetingScheduleLastTime", "MeetingSchedule", StringResIds.meetingScheduleDescription, 125, 7, "com.service.meetingschedule");
    }

    public static int scaleDpToPx(float density, int dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating; for example density 1.5 and
        // 3dp give 4.5 + 0.5 = 5px. A negative product truncates toward zero, so it is not rounded
        // the same way.
        return (int) (density * dp + 0.5f);
    }

    /**
     * Sets the flag to true with apply, so the write happens asynchronously and the method returns
     * at once; a failure is logged.
     */
    private static void setPromptDismissedFlag(final Activity context, String prefId) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putBoolean(prefId, true).apply();
        } catch (Exception e) {ErrorReporter.logException(e, context);}
    }

    /**
     * Safely parses a String to an int value.
     * Returns defaultValue if the string is empty or parsing fails.
     */
    public static int parseIntOr(final String str, final int defaultValue)
    {
        // Empty input returns the default; otherwise the normalized text is parsed as an int
        // first.
        if (StringUtils.isEmpty(str)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(normalizeDecimalSeparators(str));
        } catch (NumberFormatException e) {
            try {
                // A decimal string falls back to a double parse truncated toward zero: "12,7"
                // normalizes to "12.7", parses to 12.7 and gives 12, and "-3.9" gives -3. Values
                // beyond the int range clamp to Integer.MIN_VALUE or MAX_VALUE through the cast.
                return (int)Double.parseDouble(normalizeDecimalSeparators(str));
            } catch (Exception e2) {
                return defaultValue;
            }
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static boolean showSecretaryPrompt(final Activity context, final SharedPreferences prefs, final ReportType type) {
        // Secretary promotion: first due 155 days after install, then 7 days after each "no".
        return showAppPromotionPrompt(context, prefs, type, "SecretaryLastTime", "Secretary", StringResIds.secretaryDescription, 155, 7, "com.service.secretary");
    }

    public static int dpToPixelsInt(Context context, int dp) {
        // Uses the context's own display density, unlike dpToPx, which uses the system resources.
        return scaleDpToPx(getDisplayDensity(context), dp);
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    private static boolean showServiceReportPrompt(final Activity context, final SharedPreferences prefs, final ReportType type) {
        // Service report promotion: first due 35 days after install, then 7 days after each "no".
        return showAppPromotionPrompt(context, prefs, type, "ServiceReportLastTime", "ServiceReport", StringResIds.serviceReportDescription, 35, 7, "com.service.reports");
    }

    public static PendingIntent getActivityPendingIntent(androidx.core.app.TaskStackBuilder builder, int requestCode, int flags) {
        // Same mutability handling as the other PendingIntent helpers, for an androidx
        // TaskStackBuilder.
        return builder.getPendingIntent(requestCode, addImmutableFlag(flags));
    }

    public static boolean setEditTextIfShown(EditText editText, String text) {
        // Only a non-null field that is currently shown is written; a hidden or detached field is
        // left alone and false tells the caller nothing was set.
        if (editText != null && editText.isShown()) {
            editText.setText(text);
            // Setting text on an AutoCompleteTextView can open its suggestion drop-down, so it is
            // dismissed straight away.
            if(editText instanceof AutoCompleteTextView) {((AutoCompleteTextView)editText).dismissDropDown();}
            return true;
        }
        return false;
    }

    public static String getLanguagePref(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference returns an empty string, which localeFromTag reads as the system
        // locale.
        return prefs.getString(LanguagePreferenceFragment.KeyPrefConflanguage, "");
    }

    private static boolean showTerritoriesPrompt(final Activity context, final SharedPreferences prefs, final ReportType type) {
        // Territories promotion: first due 65 days after install, then 7 days after each "no".
        return showAppPromotionPrompt(context, prefs, type, "TerritoriesLastTime", "Territories", StringResIds.territoriesDescription, 65, 7, "com.servico.territorios");
    }

    private static int addImmutableFlag(int flags) {
        // FLAG_IMMUTABLE exists from API 23, so it is only added there; earlier releases keep
        // flags as given. The bit is OR-ed in, so the caller's own flags are kept.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    public static boolean setAutoCompleteIfShown(EditTextAutoComplete autoComplete, String text) {
        // Same rule as setEditTextIfShown for the custom autocomplete widget, whose drop-down is
        // always dismissed after the text is set.
        if (autoComplete != null && autoComplete.isShown()) {
            autoComplete.setText(text);
            autoComplete.dismissDropDown();
            return true;
        }
        return false;
    }

    public static Locale getSystemLocale() {
        // Reads the system-wide configuration, so an app-level locale applied by applyAppLocale
        // does not affect the result.
        return Resources.getSystem().getConfiguration().locale;
    }

    private static boolean showToolmapsPrompt(final Activity context, final SharedPreferences prefs, final ReportType type) {
        // Map tool promotion: first due 95 days after install, then 7 days after each "no".
        return showAppPromotionPrompt(context, prefs, type, "ToolmapsLastTime", "Toolmaps", StringResIds.toolmapsDescription, 95, 7, "com.service.fullscreenmaps");
    }

    public static int getDialogCheckedPosition(DialogInterface dialog) {
        // The dialog must be an android.app.AlertDialog with a list; the result is the ListView's
        // checked position, -1 when nothing is checked.
        AlertDialog alert = (AlertDialog) dialog;
        ListView list = alert.getListView();
        return list.getCheckedItemPosition();
    }

    public static void setElevationIfSupported(View view, float elevation) {
        // setElevation exists from API 21; on older devices the call is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setElevation(elevation);
        }
    }

    public static long getSelectedItemIdOrZero(Spinner spinner) {
        // A spinner with no selected item gives 0 instead of the adapter's invalid row id.
        return spinner.getSelectedItem() == null ? 0 : spinner.getSelectedItemId();
    }

    private static boolean showWaterPrompt(final Activity context, final SharedPreferences prefs, final ReportType type) {
        // Both branches share the WaterLastTime and WaterConsumption keys and the 185-day and
        // 7-day schedule; only the promoted package differs, chosen by the country check.
        if (isBrazilMcc(context))  return showAppPromotionPrompt(context, prefs, type, "WaterLastTime", "WaterConsumption", StringResIds.waterDescription, 185, 7, "com.water.consumption.br");
                             else  return showAppPromotionPrompt(context, prefs, type, "WaterLastTime", "WaterConsumption", StringResIds.waterDescription, 185, 7, "com.water.consumption");
    }

    public static int resolveThemeColor(Context context, int colorAttrResId) {
        // Resolves the attribute through the context's theme, following references, and returns
        // the raw data word, which for a color attribute is the ARGB value; an attribute the theme
        // lacks leaves data at 0.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(colorAttrResId, typedValue, true);
        return typedValue.data;
    }

    public static void setEditTextEnabled(EditText editText, boolean editable) {
        // Enabling also restores focus in touch mode; disabling removes focusability, which on the
        // platform also clears focusable-in-touch-mode, so a disabled field cannot be focused by
        // tapping.
        editText.setEnabled(editable);
        if (editable) {editText.setFocusableInTouchMode(editable);}
        else {editText.setFocusable(editable);}
    }

    /**
     * Entry to the translator launch used by the what's-new and changelog dialogs.
     */
    static void openTranslateForText(Context context, String text) {
        openTranslator(context, text);
    }

    private static String getWhatsAppNumber(Context context, String selectedPhone) {
        // Removes separators such as spaces, dashes and brackets, keeping digits and dial
        // characters such as +.
        String number = PhoneNumberUtils.stripSeparators(selectedPhone);
        // Without a leading plus the country prefix is added unless the number already starts with
        // it; for example with prefix "44", "0123" becomes "440123" while "44123" stays as it is.
        if (!number.startsWith("+")) {
            CountryCodeProvider countryCodeProvider = new CountryCodeProvider();
            String phoneCountry = countryCodeProvider.getPhonePrefix(context);
            if (!number.startsWith(phoneCountry)) {
                number = phoneCountry + number;
            }
        }
        return number;
    }

    public static boolean hasOpenGlEs2(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;  // OpenGL ES 2.0
    }

    public static int getPrimaryThemeColor(Context context) {
        return resolveThemeColor(context, AttrIds.primaryColor);
    }

    public static void setImageButtonIcon(Context context, ImageButton imageView, int drawableId, boolean enabled) {
        // Only devices below API 21 get a new image; from 21 on the button is left unchanged. A
        // disabled button gets a faded copy of the drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (enabled) {
                imageView.setImageResource(drawableId);
            } else {
                imageView.setImageDrawable(getDrawableAlpha(context, drawableId, enabled));
            }
        }
    }

    static AppUpdateManager getGoogleUpdateManager(Context context) {
        return getUpdateManager(context);
    }

    public static StateListDrawable getStateColorDrawable(Context context) {
        // Pressed shows the accent color; every other state shows the dark primary color.
        int pressedColor = getAccentThemeColor(context);
        int normalColor = getPrimaryDarkThemeColor(context);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        // The empty state set matches every state and StateListDrawable picks the first match, so
        // it must come after the pressed entry or pressed would never show.
        drawable.addState(new int[]{}, new ColorDrawable(normalColor));
        return drawable;
    }

    public static void requestContactsPermissionAndSync(final Activity activity) {
        // Starts the sync only when READ_CONTACTS is already granted; otherwise a request with
        // code 24219 is made and the sync has to be started again after the grant.
        if (requestPermissions(activity, 24219, Manifest.permission.READ_CONTACTS)) {
            ErrorReporter.showMessage(activity, StringResIds.syncingContacts);
            // The task holds the activity weakly and runs database maintenance off the UI thread.
            new ContactsSyncTask(activity).execute();
        }
    }

    public static int getPrimaryDarkThemeColor(Context context) {
        return resolveThemeColor(context, AttrIds.primaryDarkColor);
    }

    public static boolean setTextOrHide(TextView textView, String text) {
        // Empty text hides the view and also clears it, so a reused view shows nothing stale; the
        // return value tells whether the view is visible.
        if (StringUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
            textView.setText("");
            return false;
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
            return true;
        }
    }

    static int getAppVersionForUpdate(Context context) {
        return getAppVersionCode(context);
    }

    public static void applyInsetsToView(View root, int viewId) {
        View view = root.findViewById(viewId);
        // findViewById may return null, which applyInsetsToViewAndPadding ignores.
        applyInsetsToViewAndPadding(root, view);
    }

    public static boolean handlePermissionResult(Activity context, final int requestCode, int[] grantResults) {
        // An empty result array, as delivered when the request is interrupted, counts as denied
        // without a message.
        if (grantResults.length == 0) {
            return false;
        }
        // Only the first permission's result is checked. Request code 8502 is denied silently;
        // every other code shows the permission-denied message.
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (requestCode != 8502) {
                ErrorReporter.showMessage(context, StringResIds.permissionDenied);
            }
            return false;
        }
        return true;
    }

    public static int getAccentThemeColor(Context context) {
        return resolveThemeColor(context, AttrIds.accentColor);
    }

    public static void showDialogWithFocus(AlertDialog.Builder builder, EditText editTextToFocus) {
        // The dialog is created before it is shown so the soft-input mode can be set on its window
        // while the field takes focus; the keyboard then comes up as the dialog opens.
        AlertDialog dialog = builder.create();
        if (StringUtils.shouldFocus(editTextToFocus)) {
            setSoftInputVisible(dialog);
            editTextToFocus.requestFocus();
        }
        dialog.show();
    }

    static void setLastPromptTime(final Activity context, String prefKey, int days) {
        setLastPromptTimeStamp(context, prefKey, days);
    }

    public static void applyInsetsToViewAndPadding(View root, View target) {
        if (Build.VERSION.SDK_INT >= 35 && target != null) {  // Verifica o SDK
            // Only API 35 and later with a non-null target install the listener; earlier releases
            // and a null target leave the layout unchanged.
            final InsetsPadding padding = new InsetsPadding(target);

            // Only the bottom side is padded: the target's original bottom padding plus the
            // system-bar inset.
            padding.enableBottomPadding();
            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    padding.applySystemBars(insets);
                    // Passing the insets on to the view's default handling keeps its own inset
                    // behavior after the padding is set.
                    return v.onApplyWindowInsets(insets);
                }
            });
            // Requesting insets now triggers one dispatch, so the padding is applied without
            // waiting for the next inset change.
            root.requestApplyInsets();
        }
    }

    public static boolean validateNotEmpty(EditText editText, Context context) {
        // Marks an empty field with the required-field error and moves focus to it.
        return validateNotEmptyWithFocus(editText, context, true);
    }

    public static float getDisplayDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static void setSoftInputAdjustResize(AlertDialog dialog) {
        // Resize mode shrinks the dialog window when the keyboard opens; a dialog without a window
        // is skipped.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Asks for the keyboard when the dialog's window gets focus; showDialogWithFocus and
     * showGroupDialog call it before showing.
     */
    public static void setSoftInputVisible(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    static void setPromptDismissed(final Activity context, String prefKey) {
        setPromptDismissedFlag(context, prefKey);
    }

    public static void applyInsetsWithIme(final View root, final int viewId) {
        if (Build.VERSION.SDK_INT >= 35) {
            if(root != null) {  // Verifica o SDK
                // The padded view is found inside root by viewId and its padding captured now;
                // only the bottom side is adjusted.
                final InsetsPadding padding = new InsetsPadding(root, viewId);

                padding.enableBottomPadding();
                root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        Insets systemBarsInsets = insets.getInsets(WindowInsets.Type.systemBars());

                        // With the keyboard open, the bottom padding uses the larger of the
                        // system-bar and keyboard insets; with it closed only the system bars
                        // count, so the padding shrinks back once the keyboard hides.
                        if (insets.isVisible(WindowInsets.Type.ime())) {
                            Insets imeInset = insets.getInsets(WindowInsets.Type.ime());
                            padding.applyWithIme(systemBarsInsets, imeInset);

                            // A ScrollView root also brings the focused field into view above the
                            // keyboard.
                            if (root instanceof ScrollView) {
                                ScrollView scrollView = (ScrollView) root;
                                scrollFocusedIntoView(scrollView, imeInset);
                            }
                        } else {
                            padding.apply(systemBarsInsets);
                        }
                        return v.onApplyWindowInsets(insets);
                    }
                });
                root.requestApplyInsets();
            }
        }
    }

    public static boolean validateNotEmptyWithFocus(EditText editText, Context context, boolean isFocus) {
        boolean valid = true;
        // Only length 0 fails, so text made of spaces counts as filled in.
        if (editText.getText().length() == 0) {
            editText.setError(context.getString(StringResIds.requiredField));
            if(isFocus) {editText.requestFocus();}
            valid = false;
        } else {
            // Clearing the error on valid input removes the marker left by an earlier failed
            // check.
            editText.setError(null);
        }
        return valid;
    }

    public static int getScreenHeightDp(Context context) {
        // Configuration.screenHeightDp exists from API 13; before that the pixel height is divided
        // by density and truncated.
        if (getSdkInt() >= 13) {return context.getResources().getConfiguration().screenHeightDp;}
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int)(displayMetrics.heightPixels / displayMetrics.density);
    }

    public static void focusAndShowKeyboard(View input, Activity activity) {
        // The keyboard is requested only when the view accepted focus; SHOW_IMPLICIT lets the
        // system decline the request.
        if (input.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    static void startUpdateFlow(Activity context, AppUpdateInfo result, int updateType) {
        startInAppUpdate(context, result, updateType);
    }

    public static boolean isCheckBoxChanged(CheckBox checkBox, String key, Bundle b) {
        // Compares the box with the stored int, where 1 means checked; a missing key reads as 0,
        // so a checked box then counts as changed.
        return checkBox.isChecked() != isOne(b.getInt(key));
    }

    /**
     * Offers to open a vendor startup-manager screen. Its state lives in the separate
     * BackgroundApps preferences, with different keys when forApp is set: ticking "don't show
     * again" sets the skip key, and finding no screen sets the has key to false so the search is
     * not repeated. clearBackgroundAppsPrefs resets both after an SDK change. Returns true only
     * when the dialog was shown.
     */
    private static boolean showPowerManagementDialog(final Context context, int titleResId, int messageResId, boolean forApp, final DialogInterface.OnClickListener closeListener) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("BackgroundApps", 0);
            String skipKey = forApp ? "skipBackgroundAppsMessageApp" : "skipBackgroundAppsMessage";
            String hasKey = forApp ? "hasPowerManagementApp" : "hasPowerManagement";
            final boolean skipMessage = prefs.getBoolean(skipKey, false);
            // Defaults to true, so the screen is searched for until one search has failed.
            boolean hasPowerManagement = prefs.getBoolean(hasKey, true);
            if (!skipMessage && hasPowerManagement) {
                final View checkBoxView;
                final Intent startupIntent = buildStartupIntent(context, forApp);
                if (startupIntent != null) {
                    String message = context.getString(messageResId);
                    // The message gets a second text naming this app, from the label of its
                    // application info.
                    message = StringUtils.combine(message, context.getString(StringResIds.backgroundAppsMessage, context.getString(context.getApplicationInfo().labelRes)));
                    checkBoxView = buildCheckboxView(context, message, prefs, skipKey);
                    // The dialog cannot be cancelled by tapping outside; "later" runs
                    // closeListener directly, which may be null.
                    new AlertDialog.Builder(context)
                    .setTitle(titleResId)
                    .setIcon(AppUtils.getInfoIcon(context))
                    .setView(checkBoxView).setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Launching can fail with a SecurityException, which shows a
                                // specific message; other failures are only logged, and
                                // closeListener runs only after a successful launch.
                                context.startActivity(startupIntent);
                                if (closeListener != null) {
                                    closeListener.onClick(dialog, which);
                                }
                            } catch (SecurityException ex) {
                                ErrorReporter.showMessage(context, StringResIds.startupSettingsDenied);
                            } catch (Exception ex) {
                                ErrorReporter.logException(ex, context);
                            }
                        }
                    }).setNegativeButton(StringResIds.later, closeListener).show();
                    return true;
                } else { // No startup settings screen found: remember it
                    // Storing false makes later calls skip the search.
                    SharedPreferences.Editor spEdit = prefs.edit();
                    spEdit.putBoolean(hasKey, false);
                    spEdit.apply();
                }
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex, context);
        }
        return false;
    }

    public static int getScreenWidthDp(Context context) {
        // Same API 13 split as getScreenHeightDp, for the width.
        if (getSdkInt() >= 13) {
            return context.getResources().getConfiguration().screenWidthDp;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int)(displayMetrics.widthPixels / displayMetrics.density);
    }

    /**
     * Gathers the notes of every version newer than previousversion. versionCodes and versionNotes
     * are parallel resource arrays read by index, so the notes array needs an entry for every
     * code. Example: codes {10, 11, 12} with previousversion 10 join notes 1 and 2, each on its
     * own line. Returns true when the dialog was shown, false when nothing newer has a note.
     */
    private static boolean showWhatsNewDialog(final Context context, int previousversion) {
        try {
            AppApplication app = (AppApplication) context.getApplicationContext();
            app.getVersionCodesArrayRes();
            int[] versionCodes = context.getResources().getIntArray(app.getVersionCodesArrayRes());
            String[] versionNotes = context.getResources().getStringArray(app.getVersionNotesArrayRes());
            StringBuilder whatsNew = new StringBuilder();
            int i = 0;
            for (int version : versionCodes) {
                if (version > previousversion) {
                    String note = versionNotes[i];
                    if (!StringUtils.isEmpty(note)) {
                        whatsNew.append("\n").append(note);
                    }
                }
                // The index advances for every code, matched or not, to stay aligned with the
                // notes array.
                i += 1;
            }
            if (whatsNew.length() > 0) {
                // substring(1) drops the newline placed before the first note.
                new AlertDialog.Builder(context)
                .setIcon(getAlertDialogIcon(context))
                .setTitle(StringUtils.format(context, StringResIds.whatsNewTitle, getAppVersionName(context)))
                .setIcon(getAlertDialogIcon(context))
                .setMessage(whatsNew.substring(1))
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(StringResIds.translate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The translator receives the same plain text the dialog shows.
                        openTranslateForText(context, whatsNew.substring(1));
                    }
                }).setCancelable(false).show();
                return true;
            }
        } catch (Exception e) {ErrorReporter.logException(e, context);}
        return false;
    }

    /**
     * Asks to turn on automatic online backup while it is off and not dismissed. The due key first
     * comes due 14 days after install; "later" moves it 7 days from now, and "don't ask again"
     * sets DontAskToEnabled for good.
     */
    private static boolean showOnlineBackupPrompt(final Activity context, final SharedPreferences prefs) {
        try {
            if (!prefs.getBoolean(OnlineBDPreferenceFragment.KeyPrefDBOnlineBackupAuto, false) && !prefs.getBoolean("DontAskToEnabled", false)
            && isPeriodDue(prefs, "AskToEnabledLastTime3", 14)) {
                new AlertDialog.Builder(context).setTitle(StringResIds.onlineBackupTitle).setIcon(getInfoIcon(context))
                        .setMessage(StringUtils.joinResources(context, StringResIds.onlineBackupMessage, StringResIds.onlineBackupDetails)).setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens settings on the online database page without dismissing
                                // the prompt, so if the option stays off the prompt stays due and
                                // can return in a later week.
                                openSettingsScreen(context, MainPreferencesFragment.ACTION_PREFS_ONLINEBD);
                            }
                        }).setNegativeButton(StringResIds.later, new DialogInterface.OnClickListener() {
                            //User cancelled the dialog
                            public void onClick(DialogInterface dialog, int id) {
                                // "Later" pushes the due time 7 days from now.
                                setLastPromptTime(context, "AskToEnabledLastTime3", 7);
                            }
                        }).setNeutralButton(StringResIds.dontAskAgain, new DialogInterface.OnClickListener() {
                            //User pressed neutral button
                            public void onClick(DialogInterface dialog, int id) {
                                setPromptDismissed(context, "DontAskToEnabled");
                            }
                        }).show();
                return true;
            }
        } catch (Exception e) {ErrorReporter.logException(e, context);}
        return false;
    }

    public static boolean isTextChanged(EditText editText, String key, Bundle b) {
        // Compares the field's current text with the string stored under key.
        return isBundleStringChanged(editText.getText().toString(), key, b);
    }

    public static boolean showBackgroundAppsDialog(Context context, int messageResId, boolean isApp) {
        // Uses the common title and no close listener; isApp selects which preference keys are
        // used.
        return showPowerManagementDialog(context, StringResIds.backgroundAppsTitle, messageResId, isApp, null);
    }

    public static String formatZeroPadded(int value, int numDigits) {
        // Builds a format such as %03d, so 7 with 3 digits gives "007" and -7 gives "-07"; a value
        // wider than numDigits is printed in full. The default locale formats the digits.
        return String.format("%0" + numDigits + "d", value);
    }

    /**
     * Lists every version that has a note, newest first by walking the arrays backwards, as HTML
     * with a bold version label and indented lines. With no notes at all it shows the no-changes
     * message instead of an empty dialog.
     */
    public static void showChangelogDialog(final Context context) {
        try {
            AppApplication app = (AppApplication) context.getApplicationContext();
            app.getVersionCodesArrayRes();
            int[] versionCodes = context.getResources().getIntArray(app.getVersionCodesArrayRes());
            final String[] versionNotes = context.getResources().getStringArray(app.getVersionNotesArrayRes());
            final HtmlReportBuilder whatsNew = new HtmlReportBuilder(context);
            for (int i = versionCodes.length - 1; i >= 0; --i) {
                String note = versionNotes[i];
                if (!StringUtils.isEmpty(note)) {
                    whatsNew.appendLineBreak().appendBold(StringUtils.format(context, StringResIds.versionLabel, String.valueOf(versionCodes[i])));
                    // Non-breaking spaces indent the first line and each line after a newline,
                    // since HTML collapses ordinary spaces.
                    whatsNew.appendText("\u00a0\u00a0\u00a0").appendText(note.replace("\n", "<br></br>\u00a0\u00a0\u00a0")).appendLineBreak();
                }
            }
            if (!whatsNew.isEmpty()) {
                new AlertDialog.Builder(context)
                .setIcon(getAlertDialogIcon(context))
                .setTitle(StringResIds.whatsNewTitle)
                .setIcon(getAlertDialogIcon(context))
                .setMessage(whatsNew.toSpanned())
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(StringResIds.translate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The translator receives the builder's plain-text form rather than the
                        // HTML.
                        openTranslateForText(context, whatsNew.toPlainText());
                    }
                }).setCancelable(false).show();
            } else {ErrorReporter.showMessage(context, StringResIds.noChanges);}
        } catch (Exception e) {ErrorReporter.logException(e, context);}
    }

    private static boolean showDefaultPrompt(final Activity context, final SharedPreferences prefs, boolean showNeverButton) {
        // The delay sets both the rating prompt's first due time and its "later" reschedule: 30
        // days when a "don't ask again" button is offered, 22 when it is not.
        if (showNeverButton) {return showRatingPrompt(context, prefs, showNeverButton, 30);}
        else       {return showRatingPrompt(context, prefs, showNeverButton, 22);}
    }

    public static boolean isSpinnerChanged(Spinner spinner, String key, Bundle b) {
        // No selection together with no stored key means nothing was ever set, so that pair is
        // unchanged; otherwise the selected id is compared with the stored long, which defaults to
        // 0.
        if (spinner.getSelectedItemPosition() == -1 && !b.containsKey(key)) {return false;}
        return spinner.getSelectedItemId() != b.getLong(key, 0L);
    }

    public static void showMessageDialogRes(Context context, String title, int messageResId,
    		DialogInterface.OnClickListener closeListener)
    {
        showMessageDialog(context, title, context.getString(messageResId), closeListener);
    }

    /** Converts days into seconds */
    public static long daysToSeconds(int days) {
        // The cast to long comes before the multiplication so large day counts do not overflow
        // int; 7 days gives 604800 seconds and 35 days 3024000.
        return ((long)days * 24 * 3600);
    }

    private static void startInAppUpdate(final Activity context, AppUpdateInfo result, int updateType) {
        try {
            // Request code 9243 identifies the update flow's result in onActivityResult; a failure
            // to send its intent is logged.
            getUpdateManager(context).startUpdateFlowForResult(result, updateType, context, 9243);
        } catch (IntentSender.SendIntentException e) {
            ErrorReporter.logException(e, context);
        }
    }

    /**
     * When the store's rating is available, an in-app review is requested whenever
     * RatedPrefLastTime is due. Otherwise a custom dialog appears when the app is not yet marked
     * rated, a network is up (checked silently) and the time is due: "yes" stores RatedPrefIntent
     * and opens the store, "later" moves the due time, and the optional "don't ask again" sets
     * RatedPrefOk.
     */
    private static boolean showRatingPrompt(final Activity context, final SharedPreferences prefs, boolean showNeverButton, int days) {
        try {
            if (isPlayStoreRatingAvailable(context)) {
                if (isPeriodDue(prefs, "RatedPrefLastTime", days)) {
                    // showInAppReview only starts an asynchronous request, so true means a review
                    // was requested, not that one appeared.
                    showInAppReview(context);
                    return true;
                }
            } else if (!prefs.getBoolean("RatedPrefOk", false) && checkNetworkConnection(context, false)
            && isPeriodDue(prefs, "RatedPrefLastTime", days)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(StringResIds.rateTitle).setIcon(getAlertDialogIcon(context)).setCancelable(false)
                        .setMessage(StringUtils.joinResources(context, StringResIds.rateMessage, StringResIds.rateDetails))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                    // RatedPrefIntent records when the store was opened;
                                    // markRatedIfOld compares against it later.
                                    prefs.edit().putLong("RatedPrefIntent", DateTimeHelper.getCurrentEpochSeconds()).apply();
                                    // Request code 207 lets the activity notice the return from
                                    // the store page.
                                    startReviewActivityForResult(context, 207);
                                } catch (Exception ex) {
                                    ErrorReporter.logException(ex, context);
                                }
                            }
                        }).setNegativeButton(StringResIds.later, new DialogInterface.OnClickListener() {
                            //User cancelled the dialog
                            public void onClick(DialogInterface dialog, int id) {
                                // "Later" reschedules by the same number of days that gated this
                                // prompt.
                                setLastPromptTime(context, "RatedPrefLastTime", days);
                            }
                        });
                if (showNeverButton) {
                    builder.setNeutralButton(StringResIds.dontAskAgain, new DialogInterface.OnClickListener() {
                        //User pressed neutral button
                        public void onClick(DialogInterface dialog, int id) {
                            setPromptDismissed(context, "RatedPrefOk");
                        }
                    });
                }
                builder.show();
                return true;
            }
        } catch (Exception e) {ErrorReporter.logException(e, context);}
        return false;
    }

    public static boolean isCalendarChanged(DateTimeHelper.CalendarDate calendarDate, String valueToCompare, Bundle b) {
        // Rebuilds the stored date from the bundle under valueToCompare and compares the two
        // through CalendarDate.isSameAs.
        return !calendarDate.isSameAs(new DateTimeHelper.CalendarDate(b, valueToCompare));
    }

    public static void showMessageDialog(Context context, String title,
    		String message, DialogInterface.OnClickListener closeListener)
    {
        // No cancel listener is passed, so the cancel button only dismisses.
        showTwoButtonDialog(context, title, message, closeListener, null);
    }

    public static String urlEncodeUtf8(String input) {
        // Encodes with form rules for a URL query, so a space becomes + and & becomes %26; for
        // example "a b&c" gives "a+b%26c". If the charset is rejected, the input comes back
        // unencoded after logging.
        try {
            input = URLEncoder.encode(input, "utf-8");
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.logException(e);
        }
        return input;
    }

    /**
     * Converts a list of Long values to a long array.
     */
    public static long[] toLongArray(List list) {
        // Every element must be a Long: another type throws ClassCastException and a null element
        // throws NullPointerException when unboxed. An empty list gives an empty array.
        long[] arr = new long[list.size()];
        int k = 0;
        for (Object item : list) {arr[k++] = (Long) item;}
        return arr;
    }

    /**
     * Returns false without doing anything when the store rating is unavailable. Otherwise the
     * review info is requested, and the review flow is launched only if that request succeeds; a
     * failed request is dropped without a message.
     */
    public static boolean showInAppReview(final Activity context) {
        try {
            if (isPlayStoreRatingAvailable(context)) {
                final ReviewManager manager = ReviewManagerFactory.create(context);
                manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
                            manager.launchReviewFlow(context, reviewInfo);
                        }
                    }
                });
                return true;
            }
        } catch (Exception e) {ErrorReporter.logException(e, context);}
        return false;
    }

    public static boolean isDateChanged(EditTextDate dateView, String key, Bundle b) {
        return isCalendarChanged(dateView.getDate(), key, b);
    }

    public static void showTwoButtonDialog(Context context,
    		String title, String message,
    		DialogInterface.OnClickListener ok,
    		DialogInterface.OnClickListener cancel)
    {
        new AlertDialog.Builder(context).setTitle(title)
            .setIcon(getInfoIcon(context))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, ok)
            .setNegativeButton(android.R.string.cancel, cancel)
            .show();
    }

    public static Uri parseUriOrNull(String uriText) {
        // Empty or null text gives null rather than an empty Uri; anything else goes to Uri.parse,
        // which does not validate it.
        if (StringUtils.isEmpty(uriText)) {return null;}
        return Uri.parse(uriText);
    }

    /**
     * Aplica o Locale salvo em SharedPreferences ao Context fornecido.
     *
     * @param context O contexto (Activity ou Application) em que o Locale deve ser aplicado.
     * @return O Context com o Locale salvo.
     */
    public static Context applyAppLocale(Context context) {
        try {
            Locale locale = localeFromTag(getLanguagePref(context));
            Configuration config = context.getResources().getConfiguration();

            // From API 17 a new context carrying the locale is returned, so the caller must use
            // the returned context; earlier releases change the resources' configuration in place
            // and return the same context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(locale);
                return context.createConfigurationContext(config);
            } else {
                Resources resources = context.getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                config.locale = locale;
                resources.updateConfiguration(config, metrics);
                return context;
            }
        } catch (Exception ex) { // No crash locale
            ErrorReporter.logException(ex, context);
        }
        // On failure the unchanged context is returned.
        return context;
    }

    /**
     * Shown only when the application provides a URL and the prompt has not been dismissed. First
     * due 3 days after install; "later" moves it 7 days on; "yes" dismisses it for good and opens
     * the URL.
     */
    private static boolean showAskToShowPrompt(final Activity context, final SharedPreferences prefs) {
        try {
            AppApplication app = (AppApplication) context.getApplicationContext();
            final String showUrl = app.getShowUrl();
            if (!StringUtils.isEmpty(showUrl) && !prefs.getBoolean("DontAskToShow", false)
            && isPeriodDue(prefs, "AskToShowLastTime", 3)) {
                new AlertDialog.Builder(context).setTitle(StringResIds.askToShowTitle).setIcon(getAlertDialogIcon(context))
                    .setMessage(StringUtils.joinResources(context, StringResIds.askToShowMessage, StringResIds.askToShowDetails))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    setPromptDismissed(context, "DontAskToShow");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(showUrl));
                                    // FLAG_ACTIVITY_NO_HISTORY keeps the opened activity out of
                                    // the back stack once it is left.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    context.startActivity(intent);
                                } catch (Exception ex) {
                                    ErrorReporter.logException(ex, context);
                                }
                            }
                        }).setNegativeButton(StringResIds.later, new DialogInterface.OnClickListener() {
                            //User cancelled the dialog
                            public void onClick(DialogInterface dialog, int id) {
                                setLastPromptTime(context, "AskToShowLastTime", 7);
                            }
                        }).setNeutralButton(StringResIds.dontAskAgain, new DialogInterface.OnClickListener() {
                            //User pressed neutral button
                            public void onClick(DialogInterface dialog, int id) {
                                setPromptDismissed(context, "DontAskToShow");
                            }
                        }).show();
                return true;
            }
        } catch (Exception e) {ErrorReporter.logException(e, context);}
        return false;
    }

    public static boolean isHourChanged(EditTextHour hourView, String key, Bundle b) {
        // The hour is turned into text with StringUtils.toText before it is compared with the
        // stored string.
        return isBundleStringChanged(StringUtils.toText(hourView.getHour()), key, b);
    }

    /** Translate with google translator application */
    private static void openTranslator(Context context, String text) {
        try {
            Configuration config = context.getResources().getConfiguration();
            // The source language is the app's current language only for pt, en, fr or es; any
            // other is sent as en. The target is the system language, so an app showing de text
            // sends sl=en.
            String language = config.locale.getLanguage();
            switch (language) {
                case "pt":
                case "en":
                case "fr":
                case "es": break;
                default:
                    language = "en"; // Default language to translate from
            }
            String target = Resources.getSystem().getConfiguration().locale.getLanguage();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The intent is pinned to the translator app's package; when that app is missing
            // startActivity throws and the failure is logged.
            intent.setPackage("com.google.android.apps.translate");
            // The builder encodes the query parameters carrying the text, the target language (tl)
            // and the source language (sl).
            Uri uri = new Uri.Builder()
                .scheme("http")
                .authority("translate.google.com")
                .path("/m/translate")
                .appendQueryParameter("q", text)
                .appendQueryParameter("tl", target)
                .appendQueryParameter("sl", language)
                .build();
            intent.setData(uri);
            context.startActivity(intent);
        } catch (Exception ex) {
            ErrorReporter.logException(ex, context);
        }
    }

    private static int getAppVersionCode(Context context) {
        try {
            android.content.pm.PackageInfo pinfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            // A NameNotFoundException gives 0 after logging, which runFirstLaunchChecks then
            // compares with lastVersion.
            return pinfo.versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            ErrorReporter.logException(e);
        }
        return 0;
    }

    public static boolean requestStoragePermission(Activity context, int requestCode) {
        // Storage permission is requested only below API 30; from 30 on it is reported as granted.
        if (isBeforeAndroid11()) {return requestPermissions(context, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);}
        return true;
    }

    /**
     * Requests the permissions that are not granted yet.
     * Below API 23 permissions are always granted.
     * @return false if 1 or more permissions are not granted
     */
    public static boolean requestPermissions(Activity context, final int requestCode, String... permissions)
    {
        return requestPermissionsInternal(context, null, null, requestCode, permissions);
    }

    /**
     * stored passes through StringUtils.toText before StringUtils.areEqual compares it with value.
     */
    public static boolean isBundleStringChanged(String value, String key, Bundle b) {
        String stored = b.getString(key);
        return !StringUtils.areEqual(value, StringUtils.toText(stored));
    }

    /**
     * For an explicit update check: availability code 2 starts the update flow with type 1; any
     * other availability, or a failed query, opens the store page. Below API 21 nothing happens.
     * Both Error and Exception are caught and logged.
     */
    public static void checkInAppUpdate(final Activity context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppUpdateManager mgr = getUpdateManager(context);
                if(mgr != null) {
                    mgr.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                        @Override
                        public void onSuccess(AppUpdateInfo updateInfo) {
                            if (updateInfo.updateAvailability() == 2) {
                                startUpdateFlow(context, updateInfo, 1);
                            } else {
                                openPlayStoreForApp(context);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override public void onFailure(Exception e) {
                            openPlayStoreForApp(context);
                        }
                    });
                }
            }
        } catch(java.lang.Error er) {
            ErrorReporter.logException(er, context);
        } catch (Exception ex) {
            ErrorReporter.logException(ex, context);
        }
    }

    private static String getAppVersionName(Context context) {
        try {
            android.content.pm.PackageInfo pinfo = context.getPackageManager().
            getPackageInfo(context.getPackageName(), 0);
            // A NameNotFoundException gives null after logging.
            return pinfo.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            ErrorReporter.logException(e);
        }
        return null;
    }

    /**
     * Reads the first projected column, data1, of the first row at uri. Without READ_CONTACTS a
     * request with code 30003 is started and "" is returned, so the caller must read again after
     * the grant. A null cursor or any query failure also gives "".
     */
    public static String readContactEmail(final Activity context, Uri uri) {
        String num = "";
        boolean granted = requestPermissions(context, 30003, Manifest.permission.READ_CONTACTS);
        if (granted) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                    new String[]{ "data1" }, null, null, null);
                if (cursor.moveToFirst()) {
                    num = cursor.getString(0);
                }
            } catch (Exception ex) {
                ErrorReporter.logException(ex, context);
            } finally {
                if (cursor != null) {cursor.close();}
            }
        }
        return num;
    }

    /**
     * Requests the permissions that are not granted yet, through the given fragment when there is one.
     * Below API 23 permissions are always granted.
     * @return false if 1 or more permissions are not granted
     */
    private static boolean requestPermissionsInternal(Activity activity,
            PreferenceFragment prefsFragment, Fragment supportFragment,
            final int requestCode, String... permissions) {
        // Below API 23 permissions are granted at install, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> requestList = new ArrayList<>();
            for (String perm : permissions) {
                // Only permissions not yet granted are collected; when all are granted the method
                // returns true.
                if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    requestList.add(perm);
                }
            }
            if (!requestList.isEmpty()) {
            	if(requestCode != -1) { // -1 only checks, without requesting
                    // The rationale message is shown once if any missing permission is one the
                    // system says needs a rationale.
                    boolean showRationale = false;
                    for (String perm : requestList) {
                        if (activity.shouldShowRequestPermissionRationale(perm)) {
                            showRationale = true;
                        }
                    }
                    if(showRationale) {
                        ErrorReporter.showMessage(activity, StringResIds.permissionRationale);
                    }
                    String[] perms = requestList.toArray(new String[0]);
                    // The request goes through the preference fragment, else the support fragment,
                    // else the activity, so the answer arrives in that component's
                    // onRequestPermissionsResult.
                    if(prefsFragment != null) {
                        prefsFragment.requestPermissions(perms, requestCode);
                    } else if(supportFragment != null) {
                        supportFragment.requestPermissions(perms, requestCode);
                    } else {
                        activity.requestPermissions(perms, requestCode);
                    }
            	}
                // false means a request is now pending, or, with code -1, that permissions are
                // missing; the caller continues from the permission result.
                return false;
            }
        }
        return true;
    }

    public static void showEditTextDialog(Drawable icon, View linearView,
            final EditText editText, String value, String title,
            String label, Context context, final int requestCode, final OnOkClickedListener onOkClick)
    {
        // The label view is optional in the given layout; when present it shows label formatted by
        // StringUtils.formatLabel.
        TextView labelText = (TextView) linearView.findViewById(IdRes.label);
        if (labelText != null) {
            labelText.setText(StringUtils.formatLabel(context, label));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
        	.setView(linearView)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String text = editText.getText().toString();
                    // OK passes requestCode and the current text to the listener; cancel reports
                    // nothing.
                    onOkClick.onOkClicked(requestCode, text);
                }})
            .setNegativeButton(android.R.string.cancel, null);
        if (icon != null) {
            builder.setIcon(icon);
        }
        // The value is filled in only after showDialogWithFocus has shown the dialog, because
        // setEditTextIfShown writes only to a field that is on screen; it also closes any
        // autocomplete drop-down the text opened.
        showDialogWithFocus(builder, editText);
        AppUtils.setEditTextIfShown(editText, value);
    }

    public static boolean isRatingDue(Context context, int days) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Due once now reaches FirstInstall plus days; a missing FirstInstall reads 0, so any
        // positive day count is already past.
        long time = getFirstInstallTime(prefs, days);
        return DateTimeHelper.getCurrentEpochSeconds() >= time;
    }

    public static View buildCheckboxView(final Context context, String message, final SharedPreferences prefs, final String prefKey) {
        View view = inflateLayout(context, LayoutResIds.dialogCheckbox);
        AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(android.R.id.checkbox);
        checkBox.setText(StringResIds.dontShowAgain);
        TextView txt = (TextView) view.findViewById(android.R.id.text1);
        txt.setText(message);
        // Each toggle is saved at once with apply, so the choice holds whichever button then
        // closes the dialog.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(prefKey, isChecked).apply();
            }
        });
        return view;
    }

    /**
     * Same flow as readContactEmail, with permission request code 30005.
     */
    public static String readContactPhone(final Activity context, Uri uri) {
        String number = "";
        boolean granted = requestPermissions(context, 30005, Manifest.permission.READ_CONTACTS);
        if (granted) {
            Cursor cursor = null;
            try {
                String columnName = "data1";
                cursor = context.getContentResolver().query(uri,
                    new String[]{columnName}, null, null, null);
                if (cursor.moveToFirst()) {
                    number = cursor.getString(0);
                }
            } catch (Exception ex) {
                ErrorReporter.logException(ex, context);
            } finally {
                if (cursor != null) {cursor.close();}
            }
        }
        return number;
    }

    /**
     * Routes the permission request through supportFragment so its onRequestPermissionsResult
     * receives the answer; the grant check itself still uses activity.
     */
    public static boolean requestPermissionsFromFragment(Activity activity, Fragment supportFragment, int requestCode, String... permissions)
    {
        return requestPermissionsInternal(activity, null, supportFragment, requestCode, permissions);
    }

    public static void showEditTextDialogWithView(View linearView,
            final EditText editText, String value, String title,
            String label, Context context, final int requestCode, final OnOkClickedListener onOkClick)
    {
        showEditTextDialog(null, linearView, editText, value, title, label, context, requestCode, onOkClick);
    }

    /**
     * A prompt is due once now reaches the stored time. The stored value is a due time, not a
     * last-shown time. With nothing stored, the due time is FirstInstall plus the given days, for
     * example FirstInstall + 35 days = FirstInstall + 3024000 seconds.
     */
    private static boolean isPeriodDue(SharedPreferences prefs, String dateProperty, int days) {
        long time = getLastTimeOrFirstInstall(prefs, dateProperty, days);
        return DateTimeHelper.getCurrentEpochSeconds() >= time;
    }

    /**
     * Fills the title and message lines and, for each known type, sets that type's icon over a
     * rounded colored background. A type without a case returns the view with text only.
     */
    public static View buildReportTypeView(final Context context, ReportType type, String title, String message) {
        int color;
        int radius = 6;
        View view = inflateLayout(context, LayoutResIds.dialogApp);
        TextView txt = (TextView) view.findViewById(android.R.id.text1);
        txt.setText(title);
        txt = (TextView) view.findViewById(android.R.id.text2);
        txt.setText(message);

        int iconResId;
        switch (type) {
            case Territory:
                iconResId = DrawableRes.icTerritory;
                color = 0xffe5b24c;
                break;
            case WaterMeter:
                iconResId = DrawableRes.icWaterMeter;
                color = 0xff7598c1;
                break;
            case MeetingSchedule:
                iconResId = DrawableRes.icMeetingSchedule;
                color = 0xffab47bc;
                break;
            case ServiceReports:
                iconResId = DrawableRes.icServiceReports;
                color = 0xff61a1cd;
                break;
            case Toolmaps:
                iconResId = DrawableRes.icToolmaps;
                color = 0xff7d584b;
                break;
            case Secretary:
                iconResId = DrawableRes.icSecretary;
                color = 0xff4bad4f;
                break;
            case Relatorios:
                iconResId = DrawableRes.icRelatorios;
                color = 0xff02a7f2;
                break;
            default:
                return view;
        }
        // The 6dp radius is converted with the context's density and rounded to whole pixels, then
        // used for all eight radius values, an x and a y for each corner.
        float radMax = dpToPixelsInt(context, radius);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadii(new float[]{ radMax, radMax, radMax, radMax, radMax, radMax, radMax, radMax });
        shape.setColor(color);
        ImageView imageView = (ImageView)view.findViewById(IdRes.icon);
        // setBackgroundDrawable is the older name of setBackground and works on every API level.
        imageView.setBackgroundDrawable(shape);
        imageView.setImageResource(iconResId);
        return view;
    }

    public static void setupToolbarWithResTitle(AppCompatActivity activity, int layoutId, int titleResId, boolean noElevation)
    {
        setupToolbar(layoutId, activity, noElevation);
        // The title is set after setupToolbar so it lands on the support action bar just
        // installed.
        activity.setTitle(activity.getString(titleResId));
    }

    public static boolean requestNotificationPermission(Activity activity) {
        // Uses request code 1928; below API 33 it returns true without asking.
        return requestNotificationPermissionCode(activity, 1928);
    }

    public static void showGroupDialog(String groupName, long groupId, Activity context, String titleLabel, View cloneForm, GroupNameListener listener)
    {
        // groupId -2 means a new group: no delete button, the keyboard shown at once, and OK calls
        // onNewGroup. Any other id edits an existing group, and OK reaches onEditGroup only when
        // the listener implements GroupActionListener.
        boolean newDialog = (groupId == -2); // -2 marks a new group
        TextView editText = (TextView) cloneForm.findViewById(IdRes.editName);
        TextView labelText = (TextView) cloneForm.findViewById(IdRes.label);
        if (labelText != null) {
            labelText.setText(context.getString(StringResIds.groupName) + ":");
        }
        editText.setText(groupName);
        // A one-slot array holding the created dialog, so the search button's listener can cancel
        // it.
        Dialog dialogRef[] = new Dialog[1];
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(titleLabel)
            .setView(cloneForm)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String name = editText.getText().toString();
                if (newDialog) {
                    listener.onNewGroup(name, cloneForm);
                } else if (listener instanceof GroupActionListener) {
                    ((GroupActionListener) listener).onEditGroup(groupId, name, cloneForm);
                }
                // After OK the calling activity refreshes if it implements Refreshable, whatever
                // the listener did.
                notifyRefreshable(context);
            }})
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener instanceof GroupActionListener) {
                        ((GroupActionListener) listener).onCancel();
                    }
                }
            });

        if (!newDialog) { // No delete button for a new group
            // The delete label is formatted with an empty argument.
            String removeLabel = context.getResources().getString(StringResIds.deleteLabel, "");
            builder.setNeutralButton(removeLabel, new DeleteGroupClickListener(context, groupName, listener, groupId));
        }

        AlertDialog dialog = builder.create();
        dialogRef[0] = dialog;
        if (newDialog) {
            setSoftInputVisible(dialog);
            editText.requestFocus();
        }
        dialog.show();
        // The form must contain the search button: it is wired up when the listener implements
        // GroupSearchListener and hidden otherwise.
        ImageButton gotoItems = (ImageButton) cloneForm.findViewById(IdRes.btnSearch);
        if (listener instanceof GroupSearchListener) {
            gotoItems.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((GroupSearchListener) listener).onSearchClick(groupId);
                    // Searching from an existing group closes the edit dialog; for a new group the
                    // dialog stays open.
                    if (!newDialog && dialogRef[0] != null) {
                        dialogRef[0].cancel();
                    }
                }});
        } else {gotoItems.setVisibility(View.GONE);}
    }

    public static boolean requestMediaPermission(Activity activity, int requestCode) {
        // API 33 and later ask for READ_MEDIA_IMAGES, 16 to 32 for READ_EXTERNAL_STORAGE, and
        // older releases need nothing.
        if (Build.VERSION.SDK_INT >= 33) {
            return requestPermissions(activity, requestCode, Manifest.permission.READ_MEDIA_IMAGES);
        } else if (Build.VERSION.SDK_INT >= 16) {
            return requestPermissions(activity, requestCode, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return true;
    }

    /**
     * Stores the year and week number, joined by a dot, under LastWeekNews. The first call in a
     * week writes it and returns true; later calls in the same week return false. Calendar uses
     * the default locale's week rules.
     */
    private static boolean isWeeklyNewsDue(SharedPreferences prefs) {
        Calendar cal = Calendar.getInstance();
        String year = String.valueOf(cal.get(Calendar.YEAR));
        String weekNumber = String.valueOf(cal.get(Calendar.WEEK_OF_YEAR));
        String yearWeek = year + "." + weekNumber;
        String lastWeekNews = prefs.getString("LastWeekNews", "");
        if (lastWeekNews.equals(yearWeek)) {
            return false;
        }
        prefs.edit().putString("LastWeekNews", yearWeek).apply();
        return true;
    }

    /**
     * Marks the app as rated once at least 8 seconds have passed since RatedPrefIntent, which
     * showRatingPrompt stores when it opens the store. With no RatedPrefIntent stored, the default
     * 0 makes the gap the whole epoch time, so the flag is set.
     */
    public static void markRatedIfOld(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastIntentTime = prefs.getLong("RatedPrefIntent", 0);
        if (DateTimeHelper.getCurrentEpochSeconds() - lastIntentTime >= 8) {
            SharedPreferences.Editor spEdit = prefs.edit();
            spEdit.putBoolean("RatedPrefOk", true);
            spEdit.apply();
        }
    }

    public static void setupToolbarWithTitle(AppCompatActivity activity, int layoutId, String title, boolean noElevation)
    {
        setupToolbar(layoutId, activity, noElevation);
        activity.setTitle(title);
    }

    /**
     * Makes sure the notification channel key exists, named by nameRes, and returns the key.
     */
    public static String getNotificationChannel(Context context, String key, int nameRes, int iconRes, int code) {
        // Creation goes to NotificationBuilder.createChannel, and the same key is returned for
        // posting.
        NotificationBuilder.createChannel(context, key, nameRes);
        return key;
    }

    public static boolean requestNotificationPermissionCode(Activity activity, int requestCode) {
        // Below API 33 notifications need no runtime permission, so true is returned.
        if (AppUtils.isAndroid13OrLaterNow()) {
            return requestPermissions(activity, requestCode, Manifest.permission.POST_NOTIFICATIONS);
        }
        return true;
    }

    /**
     * Runs on unchanged startups from runFirstLaunchChecks. With availability code 2 it starts the
     * flow with type 0 if the installed version is at least 7 days stale or 5 version codes behind
     * and that type is allowed; otherwise a Reloadable activity that is not gone reloads. With any
     * other availability and install status 11, completeUpdate is called. Example: installed code
     * 100, available 104 and staleness 3 days meet neither condition, so only the reload happens.
     */
    private static void checkForUpdate(final Activity context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppUpdateManager mgr = getUpdateManager(context);
                if(mgr != null) {
                    mgr.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                        @Override public void onSuccess(AppUpdateInfo updateInfo) {
                            if (updateInfo.updateAvailability() == 2) {
                                // clientVersionStalenessDays can be null, so the null check comes
                                // before the comparison.
                                Integer stalenessDays = updateInfo.clientVersionStalenessDays();
                                if ((stalenessDays != null && stalenessDays >= 7 || updateInfo.availableVersionCode() - getAppVersionForUpdate(context) >= 5)
                                        && updateInfo.isUpdateTypeAllowed(0)) {
                                    startUpdateFlow(context, updateInfo, 0);
                                    return;
                                }
                                // Otherwise a Reloadable activity reloads, but only while it is
                                // not gone.
                                if (context instanceof Reloadable && !isActivityGone(context)) {
                                    ((Reloadable)context).reload();
                                }
                            } else if (updateInfo.installStatus() == 11) {
                                getGoogleUpdateManager(context).completeUpdate();
                            }
                        }
                    });
                }
            }
        } catch(java.lang.Error er) {
            ErrorReporter.logException(er, context);
        } catch(Exception ex) {
            ErrorReporter.logException(ex, context);
        }
    }

    public static boolean isOnlineBackupMenuEnabled(Context context) {
        // Both the default online account preference and the restore-menu preference must be true;
        // a missing one counts as false.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("prefDBOnlineAccountDefault", false) && prefs.getBoolean(OnlineBDPreferenceFragment.KeyPrefDBOnlineRestoreMenu, false);
    }

    public static void setupToolbar(final int layoutId, AppCompatActivity activity, boolean noElevation) {
        // The content view is set first so the toolbar can be found in it. When noElevation is true the
        // toolbar's elevation becomes 0.
        activity.setContentView(layoutId);

        // The layout must contain a MyToolbar with the toolbar id, since the view is cast before
        // it is used.
        MyToolbar toolbar = (MyToolbar) activity.findViewById(IdRes.toolbar);
        activity.setSupportActionBar(toolbar);
        if(noElevation) {
            setElevationIfSupported(toolbar, 0);
        }
    }

    public static void showDefaultGroupNewDialog(Activity activity) {
        showGroupNewDialog(activity, StringResIds.newGroup);
    }

    public static void noOpReviewHook(Activity context) {}

    public static boolean hasPermission(Context context, String permission) {
        // Asks the package manager whether this package holds the permission, without making any
        // request.
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs on every start that is not a restore. Stores FirstInstall once, then compares the
     * version code and SDK level with the stored ones; a change in either calls onVersionChanged,
     * while an unchanged start calls onStartup and checks for an update. Returns true only when
     * the what's-new dialog was shown.
     */
    private static boolean runFirstLaunchChecks(Activity context, SharedPreferences prefs)
    {
        boolean newInstallation = false;
        // FirstInstall anchors every prompt's first due time, so it is written only when absent.
        if (!prefs.contains("FirstInstall")) {
            newInstallation = true;
            prefs.edit().putLong("FirstInstall", DateTimeHelper.getCurrentEpochSeconds()).apply();
        }
        int version = getAppVersionCode(context);
        int lastVersion = prefs.getInt("lastVersion", 0);
        boolean unchanged = true;
        boolean whatsNewShown = false;
        if (lastVersion < version) {
            unchanged = false;
            // lastVersion is stored before the dialog, so the notes show once per upgrade even if
            // the dialog fails.
            prefs.edit().putInt("lastVersion", version).apply();
            // A new installation starts from lastVersion 0, so it also counts as changed, but it
            // gets no what's-new dialog.
            if (!newInstallation) {whatsNewShown = showWhatsNewDialog(context, lastVersion);}
        }
        int sdkInt = getSdkInt();
        int lastSdkInt = prefs.getInt("LastSDK", 0);
        if (sdkInt != lastSdkInt) {
            unchanged = false;
            prefs.edit().putInt("LastSDK", sdkInt).apply();
            // An SDK change resets the BackgroundApps preferences, so the power-management dialog
            // searches for its screen again.
            clearBackgroundAppsPrefs(context);
        }
        AppApplication app = (AppApplication) context.getApplicationContext();
        if (unchanged) {app.onStartup(context);
                        checkForUpdate(context);
                   }
                   else {app.onVersionChanged(context);}
        return whatsNewShown;
    }

    public static void showGroupDialogWithView(String groupName, long groupId, Activity context, String titleLabel, GroupNameListener listener) {
        showGroupDialog(groupName, groupId, context, titleLabel, inflateLayout(context, LayoutResIds.dialogGroup), listener);
    }

    public static void showGroupNewDialog(Activity context, int titleResId) {
        // The activity itself must implement GroupNameListener, since it is cast; -2 opens the
        // new-group form.
        showGroupDialogWithView("", -2, context, context.getString(titleResId), (GroupNameListener) context);
    }

    public static float dpiScale(float originalSize, Context context)
    {
        // densityDpi divided by DENSITY_DEFAULT (160) gives the scale; for example at 480 dpi a
        // size of 10 becomes 30.
        float factor = context.getResources().getDisplayMetrics().densityDpi;
        return originalSize * (factor / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static boolean hasNotificationPermission(Context context) {
        // True below API 33, where notifications need no runtime permission.
        return !AppUtils.isAndroid13OrLaterNow() || hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    private static void clearBackgroundAppsPrefs(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("BackgroundApps", 0);
            // Clears the whole BackgroundApps file, both the skip and the has keys for the app and
            // non-app forms.
            prefs.edit().clear().apply();
        } catch (Exception e) {ErrorReporter.logException(e, context);}
    }

    public static void showEditTextDialogTyped(int inputType, String value, String title, String label,
            Context context, final int requestCode, final OnOkClickedListener onOkClick)
    {
        AppUtils.showEditTextDialogWithType(null, inputType, value, title, label, context, requestCode, onOkClick);
    }

    public static boolean copyToClipboard(Context context, String name, String text) {
        try {
            // Empty text copies nothing and returns false, as does a missing clipboard service.
            if(!StringUtils.isEmpty(text)) {
                // Get the clipboard service.
                ClipboardManager clipboard = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
                if(clipboard != null) {
                    ClipData clipData = ClipData.newPlainText(name, text);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        PersistableBundle extras = new PersistableBundle();
                        // From API 24 the clip description carries the sensitive-content extra,
                        // which newer releases read to hide the copied text in their clipboard
                        // preview.
                        extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                        clipData.getDescription().setExtras(extras);
                    }
                    clipboard.setPrimaryClip(clipData);
                    // The copied message is shown only up to API 32, since later releases show
                    // their own clipboard confirmation.
                    if(Build.VERSION.SDK_INT <= 32) {
                        ErrorReporter.showMessage(context, StringResIds.copiedToClipboard);
                    }
                    return true;
                }
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex, context);
        }
        return false;
    }

    public static boolean hasMediaPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            return hasPermission(context, Manifest.permission.READ_MEDIA_IMAGES);
        } else if (Build.VERSION.SDK_INT >= 16) {
            return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return true;
    }

    public static void showInfoDialog(Context context, String title, DialogInterface.OnClickListener closeListener) {
        AppUtils.showMessageDialogRes(context, title, StringResIds.infoMessage, closeListener);
    }

    public static void showEditTextDialogWithType(Drawable icon, int inputType,
        String value, String title, String label, Context context, final int requestCode,
        final OnOkClickedListener onOkClick)
    {
        // A new plain EditText is made for each dialog and placed in the themed container before
        // the shared dialog code runs.
        EditText editText = new EditText(context);
        editText.setInputType(inputType);
        View linearView = wrapInLinearLayout(editText, context);
        showEditTextDialog(icon, linearView, editText, value, title, label, context, requestCode, onOkClick);
    }

    public static float pxToDp(Context context, float pixels) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Divides by the system display density, the inverse of dpToPx; for example 44px at
        // density 2.75 gives 16dp.
        return pixels / displayMetrics.density;
    }

    public static boolean hasStoragePermission(Context context) {
        if (isBeforeAndroid11()) {return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);}
        return true;
    }

    public static void showWarningDialog(Context context, String title, DialogInterface.OnClickListener closeListener) {
        AppUtils.showMessageDialogRes(context, title, StringResIds.warningMessage, closeListener);
    }

    public static void showEditTextDialogWithDrawable(Drawable icon, String value, String title,
        String label, Context context, final int requestCode, final OnOkClickedListener onOkClick)
    {
        // Single-line text with each word capitalized.
        showEditTextDialogWithType(icon, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                value, title, label, context, requestCode, onOkClick);
    }

    /**
     * Normalizes a number string to use '.' as the decimal separator.
     *
     * A single separator kind is a decimal separator when it appears once and a thousands
     * separator when it repeats. With both kinds, the rarer one is the decimal separator;
     * with equal counts the one that appears last is.
     */
    private static String normalizeDecimalSeparators(String input) {
        int dotCount = 0;
        int commaCount = 0;
        // Count occurrences of '.' and ','
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '.') {
                dotCount++;
            } else if (c == ',') {
                commaCount++;
            }
        }
        // Examples: "1,5" becomes "1.5", "1,234,567" becomes "1234567" and "1.234.567" becomes
        // "1234567", while a single dot as in "1.234" is kept as the decimal point.
        if (dotCount == 0) {
            if (commaCount == 1) {
                input = input.replace(",", ".");
            } else if (commaCount > 1) {
                input = input.replace(",", "");
            }
        } else if (commaCount == 0) {
            if (dotCount > 1) {
                input = input.replace(".", "");
            }
        } else if (dotCount > commaCount) {
            // More dots than commas, as in "1.234.567,8": the dots go and the comma becomes the
            // point, giving "1234567.8".
            input = input.replace(".", "").replace(",", ".");
        } else if (dotCount == commaCount) {
            // If the last comma appears AFTER the last dot, treat comma as the decimal separator
            if (input.lastIndexOf(",") > input.lastIndexOf(".")) {
                // "1.234,56" has its comma last and gives "1234.56"; "1,234.56" takes the else
                // branch and also gives "1234.56".
                input = input.replace(".", "").replace(",", ".");
            } else {
                input = input.replace(",", "");
            }
        } else {
            // More commas than dots, as in "1,234,567.8": the commas go, giving "1234567.8".
            input = input.replace(",", "");
        }
        // Other characters pass through untouched, so parsing may still fail, and the callers then
        // return their defaults.
        return input;
    }

    public static void hideKeyboard(Activity context) {
        // With no focused view nothing happens; otherwise focus is cleared and the keyboard hidden
        // through that view's window token.
        View focused = context.getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    public static DataAdapter buildCursorAdapter(final Context context, Cursor cursorToClose) {
        // Binds the cursor's Name column to text1 of the platform's one-line layout; the cursor
        // goes to the adapter and is not closed here.
        String[] array = new String[]{ "Name" };
        int[] array2 = new int[]{ android.R.id.text1 };
        return new DataAdapter(context, android.R.layout.simple_list_item_1, cursorToClose, array, array2, 0);
    }

    public static void showGroupDialogByText(String value, int titleResId, int labelResId, Context context, int requestCode, OnOkClickedListener onOkClick)
    {
        showEditTextDialogSimple(value, context.getString(titleResId), context.getString(labelResId), context, requestCode, onOkClick);
    }

    public static PendingIntent getActivityPendingIntentFlagged(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, addImmutableFlag(flags));
    }

    public static void setSoftInputHidden(Activity context) {
        context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public static void setKeyboardAdjustPan(Activity context) {
        context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public static DataAdapter buildCursorAdapterWithLayout(final Context context, Cursor cursorToClose) {
        String[] array = new String[]{ "Name" };
        int[] array2 = new int[]{ android.R.id.text1 };
        // The closed spinner uses the app's spinner-item layout, and the open list the platform's
        // one-line layout.
        DataAdapter adapter = new DataAdapter(context, LayoutResIds.spinnerItem, cursorToClose, array, array2, 0);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        return adapter;
    }

    public static void showEditTextDialogSimple(String value, String title, String label,
        Context context, int requestCode, OnOkClickedListener onOkClick)
    {
        AppUtils.showEditTextDialogWithDrawable(null, value, title, label, context, requestCode, onOkClick);
    }

    private static long getFirstInstallTime(SharedPreferences prefs, int days) {
        // A missing FirstInstall reads 0, which puts the due time days seconds after the epoch,
        // already in the past.
        return prefs.getLong("FirstInstall", 0) + daysToSeconds(days);
    }

    public static View inflateLayout(final Context context, int layoutId) {
        LayoutInflater targetInflater = createThemedInflater(context);
        // Inflating with a null root drops the layout's own root layout parameters; callers such
        // as wrapInLinearLayout supply parameters when adding the view.
        return targetInflater.inflate(layoutId, null);
    }

    public static String booleanObjectToString(Boolean value) {
        // Null stays null; true gives "1" and false "0", the strings GroupFilter passes as SQL
        // arguments.
        return value == null ? null : Integer.toString(booleanToInt(value));
    }

    public static void showEditTextDialogByRes(String value, int titleResId, int labelResId, Context context, int requestCode,
        OnOkClickedListener onOkClick)
    {
        // Resolves both string ids and opens the multi-line text dialog with them.
        showMultiLineEditTextDialog(value, context.getString(titleResId), context.getString(labelResId), context, requestCode, onOkClick);
    }

    /** Stored time, or the first install time plus the given days when none is stored. */
    private static long getLastTimeOrFirstInstall(SharedPreferences prefs, String dateProperty, int days) {
        // Once a value is stored, days is ignored and only the stored due time counts.
        return prefs.contains(dateProperty) ? prefs.getLong(dateProperty, 0) :
             getFirstInstallTime(prefs, days);
    }

    public static boolean isActivityGone(Activity context) {
        return ErrorReporter.isActivityGone(context);
    }

    public static String integerToString(Integer value) {
        return value == null ? null : value.toString();
    }

    public static void showMultiLineEditTextDialog(String value, String title, String label, Context context, int requestCode, OnOkClickedListener onOkClick) {
        showEditTextDialogTyped(getMultiLineInputType(), value, title, label, context, requestCode, onOkClick);
    }

    public static String getAppLabel(Context context, String packageName) {
        String appName;
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            // Any Throwable, such as an unknown package name, gives null.
            appName = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0));
        } catch (Throwable e) {
            return null;
        }
        return appName;
    }

    public static boolean isContextActivityGone(Context context) {
        // A context not backed by an activity counts as not gone.
        Activity activity = ErrorReporter.getActivity(context, false);
        return activity != null && isActivityGone(activity);
    }

    /**
     * Receives a new group's name and the dialog's form view; showGroupDialog ignores the returned
     * id.
     */
    public interface GroupNameListener {
        long onNewGroup(String name, View view);
    }

    /**
     * Enables the group dialog's search button; being a GroupActionListener, it also receives edit
     * and cancel calls.
     */
    public interface GroupSearchListener extends GroupActionListener {
        void onSearchClick(long groupId);
    }

    public interface Refreshable {
        void refresh();
    }

    /**
     * actionId is the request code given to the text dialog.
     */
    public interface OnOkClickedListener {
        void onOkClicked(int actionId, String value);
    }

    /**
     * Selects the icon, color and promotion prompt; Relatorios has an icon and color but no
     * promotion prompt in showStartupDialogs.
     */
    public enum ReportType {
        Territory,
        WaterMeter,
        MeetingSchedule,
        ServiceReports,
        Toolmaps,
        Secretary,
        Relatorios
    }

    public interface Reloadable {
        void reload();
    }

    /**
     * Runs DbAdapter maintenance on a background thread. The activity is held weakly so a finished
     * activity can be collected; if it is already gone, nothing runs and false is returned.
     */
    private static class ContactsSyncTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<Activity> activityRef;

        public ContactsSyncTask(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (activityRef != null) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    // A database is opened from the application for this run and closed in
                    // finally, even when maintenance throws.
                    DbAdapter db = ((AppApplication) activity.getApplicationContext()).createDatabase(activity, false);
                    try {
                        return db.runMaintenance();
                    } catch (Exception e) {
                        ErrorReporter.logException(e, activity);
                    } finally {
                        db.close();
                    }
                }
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (activityRef != null) {
                Activity activity = activityRef.get();
                // The message appears when the activity reports itself dismissed through
                // Dismissable, or, on API 17 and later, while it is not yet destroyed.
                if (activity != null && (activity instanceof Dismissable && ((Dismissable) activity).isDismissed()
                        || Build.VERSION.SDK_INT >= 17 && !activity.isDestroyed())) {
                    ErrorReporter.showMessage(activity, StringResIds.contactsSynced);
                }
            }
        }
    }

    /**
     * Adds window insets to a view's padding on chosen sides. The padding at bind time is kept,
     * and every apply recomputes from it, so repeated inset dispatches replace earlier values
     * instead of piling up. Sides stay off until the chainable enable methods turn them on; a null
     * view makes every apply do nothing.
     */
    public static class InsetsPadding {
        
        protected View view;        // Padding original
        /**
         * Padding captured when the view is bound; the base for every apply.
         */
        protected int originalLeft, originalTop, originalRight, originalBottom;
        protected boolean applyLeft = false;
        protected boolean applyTop = false;
        protected boolean applyRight = false;
        protected boolean applyBottom = false;
        
        /**
         * Finds the target by id under root; a null root or an unknown id leaves the instance
         * inert.
         */
        public InsetsPadding(View root, int viewId) {
            if (root == null) {
                bindView(null);
            } else {
                bindView(root.findViewById(viewId));
            }
        }

        private void bindView(View target) {
            view = target;
            if (view != null) { // Armazena os valores originais de padding
                originalLeft = view.getPaddingLeft();
                originalTop = view.getPaddingTop();
                originalRight = view.getPaddingRight();
                originalBottom = view.getPaddingBottom();
            }
        }

        /* Atualiza o padding com base nos insets fornecidos.
         * @param inset Insets aplicados ao padding com base nos lados ativados. */
        public void apply(Insets inset) {
            // Example: original bottom 8 with bottom enabled gives 56 for a bottom inset of 48,
            // and a later inset of 0 gives 8 again.
            if (view != null) {
                // Obtém insets apenas para os lados definidos
                int left = (applyLeft ? originalLeft + inset.left : originalLeft);
                int top = (applyTop ? originalTop + inset.top : originalTop);
                int right = (applyRight ? originalRight + inset.right : originalRight);
                int bottom = (applyBottom ? originalBottom + inset.bottom : originalBottom);
                view.setPadding(left, top, right, bottom);
            }
        }

        /**
         * Each enabled side uses the larger of the system-bar and keyboard insets, so a taller
         * keyboard replaces the navigation-bar inset instead of adding to it. Example: bar bottom
         * 48, keyboard bottom 800 and original 8 give 808.
         */
        public void applyWithIme(Insets systemBarsInsets, Insets imeInsets) {
            if (view != null) {
                // Obtém insets apenas para os lados definidos
                int left = (applyLeft ? originalLeft + Math.max(systemBarsInsets.left, imeInsets.left) : originalLeft);
                int top = (applyTop ? originalTop + Math.max(systemBarsInsets.top, imeInsets.top) : originalTop);
                int right = (applyRight ? originalRight + Math.max(systemBarsInsets.right, imeInsets.right) : originalRight);
                int bottom = (applyBottom ? originalBottom + Math.max(systemBarsInsets.bottom, imeInsets.bottom) : originalBottom);
                view.setPadding(left, top, right, bottom);
            }
        }

        /**
         * Takes the system-bar insets out of the dispatch and applies them as apply does.
         */
        public void applySystemBars(WindowInsets windowInset) {
            int insetType = WindowInsets.Type.systemBars();
            Insets inset = windowInset.getInsets(insetType);
            apply(inset);
        }

        /**
         * Like apply, except the bottom ignores the original padding: the inset alone when
         * enabled, 0 when not.
         */
        public void applyReplacingBottom(Insets inset) {
            if (view != null) {
                // Obtém insets apenas para os lados definidos
                int left = (applyLeft ? originalLeft + inset.left : originalLeft);
                int top = (applyTop ? originalTop + inset.top : originalTop);
                int right = (applyRight ? originalRight + inset.right : originalRight);
                int bottom = (applyBottom ? inset.bottom : 0);
                view.setPadding(left, top, right, bottom);
            }
        }

        /**
         * Keyboard-aware form of applyReplacingBottom, taking the larger of the two insets on each
         * enabled side.
         */
        public void applyWithImeReplacingBottom(Insets systemBarsInsets, Insets imeInsets) {
            if (view != null) {
                // Obtém insets apenas para os lados definidos
                int left = (applyLeft ? originalLeft + Math.max(systemBarsInsets.left, imeInsets.left) : originalLeft);
                int top = (applyTop ? originalTop + Math.max(systemBarsInsets.top, imeInsets.top) : originalTop);
                int right = (applyRight ? originalRight + Math.max(systemBarsInsets.right, imeInsets.right) : originalRight);
                int bottom = (applyBottom ? Math.max(systemBarsInsets.bottom, imeInsets.bottom) : 0);
                view.setPadding(left, top, right, bottom);
            }
        }

        /**
         * The view must be a MyToolbar. On an enabled left or right side, a toolbar without a
         * navigation icon also gets its content inset start or end added. Example: original left
         * 0, inset 48 and content inset start 16 give 64 with no icon and 48 with one.
         */
        public void applyToolbar(Insets inset) {
            if (view != null) {
                boolean isIcon = (((MyToolbar) view).getNavigationIcon() != null);
                // Obtém insets apenas para os lados definidos
                int left = originalLeft;
                int right = originalRight;
                if (applyLeft) {
                    left += inset.left;
                    if (!isIcon) {left += ((MyToolbar) view).getContentInsetStart();}
                }
                if (applyRight) {
                    right += inset.right;
                    if (!isIcon) {right += ((MyToolbar) view).getContentInsetEnd();}
                }
                int top = (applyTop ? originalTop + inset.top : originalTop);
                int bottom = (applyBottom ? originalBottom + inset.bottom : originalBottom);
                view.setPadding(left, top, right, bottom);
            }
        }

        /**
         * Keyboard-aware toolbar form; unlike applyToolbar it adds the content insets on enabled
         * sides whether or not a navigation icon is set.
         */
        public void applyToolbarWithIme(Insets systemBarsInsets, Insets imeInsets) {
            if (view != null) {
                // Obtém insets apenas para os lados definidos
                int left = (applyLeft ? originalLeft + (Math.max(systemBarsInsets.left, imeInsets.left) + ((MyToolbar) view).getContentInsetStart()) : originalLeft);
                int right = (applyRight ? originalRight + (Math.max(systemBarsInsets.right, imeInsets.right) + ((MyToolbar) view).getContentInsetEnd()) : originalRight);
                int top = (applyTop ? originalTop + Math.max(systemBarsInsets.top, imeInsets.top) : originalTop);
                int bottom = (applyBottom ? originalBottom + Math.max(systemBarsInsets.bottom, imeInsets.bottom) : originalBottom);
                // Atualiza o padding da Toolbar
                view.setPadding(left, top, right, bottom);
            }
        }

        /* Ativa a aplicação de padding no lado Bottom (inferior). */
        public InsetsPadding enableBottomPadding() {
            this.applyBottom = true;
            return this;
        }

        /* Ativa a aplicação de padding no lado Start (Esquerda). */
        public InsetsPadding enableLeftPadding() {
            this.applyLeft = true;
            return this;
        }

        /* Ativa a aplicação de padding no lado End (Direita). */
        public InsetsPadding enableRightPadding() {
            this.applyRight = true;
            return this;
        }

        /* Ativa a aplicação de padding no lado Top (superior). */
        public InsetsPadding enableTopPadding() {
            this.applyTop = true;
            return this;
        }

        /**
         * Binds directly to target; null gives an inert instance.
         */
        public InsetsPadding(View target) {
            bindView(target);
        }
    }

    /**
     * Margin counterpart of InsetsPadding. The view's layout params must be
     * RelativeLayout.LayoutParams, since both binding and apply cast them.
     */
    public static class InsetsMargin {
        protected View view;        // Margens originais
        protected int originalLeft, originalTop, originalRight, originalBottom;
        protected boolean applyLeft = false;
        protected boolean applyTop = false;
        protected boolean applyRight = false;
        protected boolean applyBottom = false;

        public InsetsMargin(View root, int viewId) {
            if (root == null) {
                bindView(null);
            } else {
                bindView(root.findViewById(viewId));
            }
        }

        private void bindView(View target) {
            view = target;
            if (view != null) { // Armazena os valores originais das margens
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                originalLeft = params.leftMargin;
                originalTop = params.topMargin;
                originalRight = params.rightMargin;
                originalBottom = params.bottomMargin;
            }
        }

        /*
         * Atualiza as margens com base nos insets fornecidos.
         */
        public void apply(Insets inset) {
            if (view != null) {
                // Obtém insets apenas para os lados definidos
                int left = (applyLeft ? originalLeft + inset.left : originalLeft);
                int top = (applyTop ? originalTop + inset.top : originalTop);
                int right = (applyRight ? originalRight + inset.right : originalRight);
                int bottom = (applyBottom ? originalBottom + inset.bottom : originalBottom);
                // Atualiza as margens
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // Start and end margins are set to match on enabled sides so direction-aware
                // margins do not override the new left or right values.
                params.setMargins(left, top, right, bottom);
                if (applyLeft) {params.setMarginStart(params.leftMargin);}
                if (applyRight) {params.setMarginEnd(params.rightMargin);}
                // setLayoutParams requests a new layout with the changed margins.
                view.setLayoutParams(params);
            }
        }

        /**
         * Keyboard-aware form: each enabled side uses the larger of the system-bar and keyboard
         * insets.
         */
        public void applyWithIme(Insets systemBarsInsets, Insets imeInsets) {
            if (view != null) {
                // Obtém insets apenas para os lados definidos
                int left = (applyLeft ? originalLeft + Math.max(systemBarsInsets.left, imeInsets.left) : originalLeft);
                int top = (applyTop ? originalTop + Math.max(systemBarsInsets.top, imeInsets.top) : originalTop);
                int right = (applyRight ? originalRight + Math.max(systemBarsInsets.right, imeInsets.right) : originalRight);
                int bottom = (applyBottom ? originalBottom + Math.max(systemBarsInsets.bottom, imeInsets.bottom) : originalBottom);
                // Atualiza as margens
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.setMargins(left, top, right, bottom);
                if (applyLeft) {params.setMarginStart(params.leftMargin);}
                if (applyRight) {params.setMarginEnd(params.rightMargin);}
                view.setLayoutParams(params);
            }
        }

        /* Ativa a aplicação de margem no lado Bottom (inferior). */
        public InsetsMargin enableBottomMargin() {
            this.applyBottom = true;
            return this;
        }

        /* Ativa a aplicação de margem no lado Start (Esquerda). */
        public InsetsMargin enableLeftMargin() {
            this.applyLeft = true;
            return this;
        }

        /* Ativa a aplicação de margem no lado End (Direita). */
        public InsetsMargin enableRightMargin() {
            this.applyRight = true;
            return this;
        }

        public InsetsMargin enableTopMargin() {
            this.applyTop = true;
            return this;
        }
    }

    public static interface ViewCallback {
        void onValueChanged(View view);
    }

    /**
     * ContactsSyncTask shows its finished message when this reports true.
     */
    public static interface Dismissable {
        boolean isDismissed();
    }

    /**
     * Row for createChoiceAdapter: idValue is a string resource shown when title is null, and
     * description fills the second line and is what toString returns.
     */
    public static class ChoiceItem {
        int idValue;
        String title;
        String description;

        public ChoiceItem(int idValue, String description) {
            this.idValue = idValue;
            this.title = null;
            this.description = description;
        }

        public int getIdValue() {
            return this.idValue;
        }

        @Override
        public String toString() {
            return this.description;
        }

        public ChoiceItem(int idValue, String title, String description) {
            this.idValue = idValue;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * showGroupDialog calls onEditGroup after OK and onCancel on cancel, and hands the listener to
     * the delete button's handler.
     */
    public interface GroupActionListener extends GroupNameListener {
        void onCancel();

        boolean onDeleteGroup(long groupId);

        boolean onEditGroup(long groupId, String name, View view);
    }

    /**
     * Group selection for SQL queries. Special ids: -2 all groups, -3 disabled items only, 0 items
     * without a group; any other id is a real group id. appendFilterClauseWithColumn and
     * addFilterArgs must be used together, since the clause's ? placeholders follow the argument
     * order.
     */
    public static class GroupFilter {
        private boolean includeDisabled = false;
        public long id;
        private String name;
        private String displayName;

        public GroupFilter(String name) {
            // A filter built from a name alone uses id 1, which counts as a real group id.
            this(1L, name, name);
        }

        /** -2 selects every group */
        public boolean isAll() {
            return this.id == -2;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        /** -3 selects the disabled items */
        public boolean isDisabledOnly() {
            return this.id == -3;
        }

        public boolean isIncludeDisabled() {
            return this.includeDisabled;
        }

        /** 0 selects the items without a group */
        public boolean isNoGroup() {
            return this.id == 0;
        }

        /**
         * Special ids map to 0, so only a real group id is returned.
         */
        public long getGroupId() {
            return (isAll() || isNoGroup() || isDisabledOnly()) ? 0 : this.id;
        }

        public boolean hasGroupId() {
            return (isNoGroup() || isAll() || isDisabledOnly()) ? false : true;
        }

        /**
         * The first argument is the Disabled value, "1" for the disabled-only filter and "0"
         * otherwise; the group id follows only for a real group, matching the second placeholder.
         */
        public void addFilterArgs(List argsList) {
            if (isDisabledOnly()) {
                argsList.add(booleanObjectToString(Boolean.TRUE));
            } else {
                argsList.add(booleanObjectToString(Boolean.FALSE));
            }
            if (hasGroupId()) {
                argsList.add(String.valueOf(this.id));
            }
        }

        public void appendFilterClause(StringBuilder sqlBuilder, String tableAlias) {
            appendFilterClauseWithColumn(sqlBuilder, tableAlias, "idGroup");
        }

        /**
         * Appends to an existing WHERE clause with AND. With alias t: id 5 gives " AND
         * t.Disabled=? AND t.idGroup=?" with arguments "0" and "5"; id 0 gives " AND t.Disabled=?
         * AND t.idGroup Is Null" with "0"; id -3 gives " AND t.Disabled=?" with "1".
         */
        public void appendFilterClauseWithColumn(StringBuilder sqlBuilder, String tableAlias, String groupColumn) {
            sqlBuilder.append(" AND ");
            sqlBuilder.append(tableAlias);
            sqlBuilder.append(".");
            sqlBuilder.append("Disabled");
            sqlBuilder.append("=?");
            if (isNoGroup()) {
                sqlBuilder.append(" AND ");
                sqlBuilder.append(tableAlias);
                sqlBuilder.append(".");
                sqlBuilder.append(groupColumn);
                sqlBuilder.append(" Is Null");
            } else if (!isAll() && !isDisabledOnly()) {
                sqlBuilder.append(" AND ");
                sqlBuilder.append(tableAlias);
                sqlBuilder.append(".");
                sqlBuilder.append(groupColumn);
                sqlBuilder.append("=?");
            }
        }

        @Override
        public String toString() {
            return this.name;
        }

        /**
         * Only the id is set; name and display name stay null, so toString returns null.
         */
        public GroupFilter(long idValue) {
            this.id = idValue;
        }

        public GroupFilter(long idValue, String name) {
            this(idValue, name, name);
        }

        /**
         * isDisabled sets includeDisabled, read back by isIncludeDisabled; the SQL built by this
         * class does not use it.
         */
        public GroupFilter(long idValue, String name, boolean isDisabled) {
            this(idValue, name, name);
            this.includeDisabled = isDisabled;
        }

        public GroupFilter(long idValue, String name, String displayName) {
            this.id = idValue;
            this.name = name;
            this.displayName = displayName;
        }
    }

    /**
     * Clears all of this app's data through ActivityManager; the platform then ends the app's
     * process.
     */
    public static void clearAppData(Context context) {
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
    }

    /**
     * Fills info for this process; any importance above IMPORTANCE_FOREGROUND, meaning lower
     * priority, counts as background.
     */
    public static boolean isInBackground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public interface DatabaseUpgradeCallback {
        boolean onUpgradeAllowed(SQLiteDatabase db, int oldVersion, int newVersion);

        void onUpgradeStep(SQLiteDatabase db, int version);

        void onDatabaseCreate(SQLiteDatabase db);
    }
}
