package com.service.reports;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import app.database.PublisherEntries;

import com.service.common.DateTimeHelper;
import com.service.common.DateTimeHelper.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs J1 to J5, each as a person does it from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void dismissDialogs() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        while (dialog != null && dialog.isShowing()) {
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE)
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            else
                dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private static String joined(View view) {
        return String.join("|", texts(view));
    }

    private static String rowText(ReportFragment list, int position) {
        return joined(list.getListAdapter().getView(position, null, list.getListView()));
    }

    private long addPublisher(String firstName) {
        ReportDatabase db = new ReportDatabase(context, false);
        try {
            db.prepare();
            ContentValues values = new ContentValues();
            values.put("FirstName", firstName);
            values.put("LastName", "");
            return db.insertPublisher(values);
        } finally {
            db.closeHelper();
        }
    }

    private void addDay(long publisherId, String name, CalendarDate date, int hours, int placements) {
        ReportDatabase db = new ReportDatabase(context, false, new ReportArgs.Publisher(publisherId, name, true));
        try {
            db.prepare();
            db.insertReportRow(date, hours, 0, 0, 0, placements, 0, 0, 0, "");
        } finally {
            db.closeHelper();
        }
    }

    private MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dismissDialogs();
        ListView drawer = drawerList(activity);
        waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 3);
        return activity;
    }

    private static ListView drawerList(MainActivity activity) {
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigationDrawer).getView();
    }

    private static ReportFragment reportList(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        return (ReportFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ReportFragment).findFirst().get();
    }

    private static int rows(ReportFragment list) {
        return list.getListAdapter() == null ? -1 : list.getListAdapter().getCount();
    }

    /** J1: the app opens on the main screen; the what's-new dialog of an update, once closed, stays away. */
    @Test
    public void startOpensTheMainScreen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("FirstInstall", DateTimeHelper.getCurrentEpochSeconds()).apply();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        dismissDialogs();
        MainActivity activity = first.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        String screen = joined(activity.findViewById(R.id.rootLayout));
        assertTrue(screen, screen.contains(DateTimeHelper.formatSpanMode(activity, DateTimeHelper.getToday(), 2).toString()));
        assertTrue(screen, screen.contains(activity.getString(R.string.return_visits_title)));
        ListView drawer = drawerList(activity);
        waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 3);
        assertEquals(activity.getString(R.string.all_entries_title), ((PublisherEntries.PublisherEntry) drawer.getAdapter().getItem(0)).getName());
        first.pause().stop().destroy();
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog again = ShadowDialog.getLatestDialog();
        assertFalse(again != null && again.isShowing());
    }

    private static Spinner periodSpinner(View view) {
        if (view instanceof Spinner) return (Spinner) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = periodSpinner(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** J2: the month lists its days, previous / next step it, the year view drills into a month and Back returns. */
    @Test
    public void browseTheReportByPeriod() throws Exception {
        CalendarDate today = DateTimeHelper.getToday();
        addDay(0, "Me", new CalendarDate(today.year, today.month, 1), 3, 4);
        MainActivity activity = start();
        ReportFragment list = reportList(activity);
        Spinner period = periodSpinner(activity.findViewById(R.id.toolbar));
        String hours = new DateTimeHelper.TimeDuration(3, 0).formatDisplay(activity).toString();
        String month = DateTimeHelper.formatMonthYear(activity, today.month, today.year).toString();
        waitFor(() -> rows(list) == 1 && rowText(list, 0).contains(hours));
        shadowOf(activity).clickMenuItem(R.id.menu_previous);
        waitFor(() -> rows(list) == 0);
        shadowOf(activity).clickMenuItem(R.id.menu_next);
        waitFor(() -> rows(list) == 1);
        period.setSelection(1);
        waitFor(() -> rows(list) == 1 && rowText(list, 0).contains(month) && rowText(list, 0).contains(hours));
        list.getListView().performItemClick(null, 0, list.getListAdapter().getItemId(0));
        waitFor(() -> period.getSelectedItemPosition() == 0 && rows(list) == 1 && !rowText(list, 0).contains(month));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> period.getSelectedItemPosition() == 1 && rows(list) == 1 && rowText(list, 0).contains(month));
    }
}
