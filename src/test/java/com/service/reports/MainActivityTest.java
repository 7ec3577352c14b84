/*
 * Drives MainActivity under Robolectric through the main screen's jobs, after seeding the report
 * database directly with addPublisher and addDay. Each test starts the activity, through start()
 * or Robolectric's setup(), then acts on real views and menu items. It then polls with waitFor
 * until the screen shows the change, because lists and cards fill in only after the main looper
 * and other work have run. The view helpers texts, joined and find walk view trees, so checks can
 * match visible text instead of depending on layout positions.
 */
package com.service.reports;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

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
 * The main screen's jobs, each as a person does it from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Application context used to open ReportDatabase when seeding rows, before any activity
     * exists.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 500 times, each round running the main looper's queued tasks and sleeping 20 ms,
     * so a condition gets roughly ten seconds plus idle time to become true. A final idle and
     * check follow the loop, so a condition first met on the last round still passes; otherwise
     * the test fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Closes dialogs newest first until ShadowDialog reports no showing latest dialog; idling
     * after each dismiss lets a dialog queued behind the closed one appear and be caught by the
     * next round.
     */
    private static void dismissDialogs() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        while (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
    }

    /**
     * Collects the text of every visible TextView, Buttons and EditTexts included, in depth-first
     * order; a view that is INVISIBLE or GONE hides its whole subtree, so text on hidden cards
     * never matches.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /**
     * The "|" separator lets a check expect neighbouring views together, in the order texts walks
     * them.
     */
    private static String joined(View view) {
        return String.join("|", texts(view));
    }

    /**
     * Depth-first search that returns the first view of the given type, the root itself included,
     * or null when the tree has none; unlike texts it does not check visibility.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Inflates a fresh row from the adapter with no view to reuse, so the text does not depend on
     * which rows the ListView has laid out.
     */
    private static String rowText(ReportFragment list, int position) {
        return joined(list.getListAdapter().getView(position, null, list.getListView()));
    }

    /**
     * Inserts a publisher with a fixed last name and returns the new row id, which later serves as
     * the publisher id for addDay and the drawer; the helper is closed even when the insert
     * throws.
     */
    private long addPublisher(String firstName) {
        ReportDatabase db = new ReportDatabase(context, false);
        try {
            db.prepare();
            return db.insertPublisher(db.publisherValues(firstName, "Lee", null, null, 0, null));
        } finally {
            db.closeHelper();
        }
    }

    /**
     * Writes one report row dated date for the given publisher, with only hours and placements
     * set, the other counts zero and the note empty.
     */
    private void addDay(long publisherId, String name, CalendarDate date, int hours, int placements) {
        ReportDatabase db = new ReportDatabase(context, false, new ReportArgs.Publisher(publisherId, name, true));
        try {
            db.prepare();
            db.insertReportRow(date, hours, 0, 0, 0, placements, 0, 0, 0, "");
        } finally {
            db.closeHelper();
        }
    }

    /**
     * setup() runs the create, start and resume callbacks; start-up dialogs are closed, then the
     * drawer is awaited until it lists more than three entries, which the tests treat as loaded.
     */
    private MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dismissDialogs();
        ListView drawer = drawerList(activity);
        waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 3);
        return activity;
    }

    /**
     * The navigation drawer fragment's root view is itself the ListView of publisher entries.
     */
    private static ListView drawerList(MainActivity activity) {
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigationDrawer).getView();
    }

    /**
     * Selects the pager's first page and idles so its fragment is attached before the search;
     * get() throws if no ReportFragment is among the fragments.
     */
    private static ReportFragment reportList(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        return (ReportFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ReportFragment).findFirst().get();
    }

    /**
     * Returns -1 while the adapter is unset, so a wait for 0 rows only succeeds once a list has
     * actually loaded empty.
     */
    private static int rows(ReportFragment list) {
        return list.getListAdapter() == null ? -1 : list.getListAdapter().getCount();
    }

    /** The app opens on the main screen; the what's-new dialog of an update, once closed, stays away. */
    @Test
    public void startOpensTheMainScreen() throws Exception {
        // Records a first install at the current time before the first start; the test then
        // expects a dialog to be showing right after setup.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("FirstInstall", DateTimeHelper.getCurrentEpochSeconds()).apply();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        dismissDialogs();
        MainActivity activity = first.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Two pages, and the start page is the second (index 1), not the report list at 0.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        String screen = joined(activity.findViewById(R.id.rootLayout));
        assertTrue(screen, screen.contains(DateTimeHelper.formatSpanMode(activity, DateTimeHelper.getToday(), 2).toString()));
        assertTrue(screen, screen.contains(activity.getString(R.string.return_visits_title)));
        Spinner period = find(activity.findViewById(R.id.toolbar), Spinner.class);
        // The toolbar spinner's selected view holds two texts, the app name then the period, so
        // joined reads "name|period".
        assertEquals(activity.getString(R.string.app_name) + "|" + DateTimeHelper.formatSpanMode(activity, DateTimeHelper.getToday(), 2), joined(period.getSelectedView()));
        ListView drawer = drawerList(activity);
        waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 3);
        assertEquals(activity.getString(R.string.all_entries_title), ((PublisherEntries.PublisherEntry) drawer.getAdapter().getItem(0)).getName());
        // Tearing down the first activity and resetting ShadowDialog's record means a non-null
        // latest dialog after the second setup could only come from that second start.
        first.pause().stop().destroy();
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog again = ShadowDialog.getLatestDialog();
        assertFalse(again != null && again.isShowing());
    }

    /** The month lists its days, previous / next step it, the year view drills into a month and Back returns. */
    @Test
    public void browseTheReportByPeriod() throws Exception {
        CalendarDate today = DateTimeHelper.getToday();
        // Seeds one day of 3 hours on the first of the current month for publisher id 0.
        addDay(0, "Me", new CalendarDate(today.year, today.month, 1), 3, 4);
        MainActivity activity = start();
        ReportFragment list = reportList(activity);
        Spinner period = find(activity.findViewById(R.id.toolbar), Spinner.class);
        String hours = new DateTimeHelper.TimeDuration(3, 0).formatDisplay(activity).toString();
        String month = DateTimeHelper.formatMonthYear(activity, today.month, today.year).toString();
        waitFor(() -> rows(list) == 1 && rowText(list, 0).contains(hours));
        shadowOf(activity).clickMenuItem(R.id.menu_previous);
        // Previous steps to the month before, which has no rows; Next then returns to the seeded
        // month and its single row.
        waitFor(() -> rows(list) == 0);
        shadowOf(activity).clickMenuItem(R.id.menu_next);
        waitFor(() -> rows(list) == 1);
        // Position 1 switches to the year view, where the month appears as one row carrying its
        // name and its 3 hours.
        period.setSelection(1);
        waitFor(() -> rows(list) == 1 && rowText(list, 0).contains(month) && rowText(list, 0).contains(hours));
        // Clicking the month row drills into it: the spinner goes back to position 0 and the row
        // is a day again, without the month name.
        list.getListView().performItemClick(null, 0, list.getListAdapter().getItemId(0));
        waitFor(() -> period.getSelectedItemPosition() == 0 && rows(list) == 1 && !rowText(list, 0).contains(month));
        // Back undoes the drill-down and restores the year view with its month row.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> period.getSelectedItemPosition() == 1 && rows(list) == 1 && rowText(list, 0).contains(month));
    }

    /** The detail tab's cards show the month's totals, a tapped bar of the chart opens its month, and the bottom bar deletes its latest day. */
    @Test
    public void detailTabShowsTheCards() throws Exception {
        CalendarDate today = DateTimeHelper.getToday();
        // earlier ends on the first of the month two before today's, because addMonths changes the
        // date in place.
        CalendarDate earlier = new CalendarDate(today.year, today.month, 1);
        earlier.addMonths(-2);
        addDay(0, "Me", earlier, 2, 0);
        // Seeds two months back with 2 + 4 = 6 hours, last month with 1 hour and the current month
        // with 3 hours, so each month's total is different.
        addDay(0, "Me", new CalendarDate(earlier.year, earlier.month, 10), 4, 0);
        CalendarDate last = new CalendarDate(today.year, today.month, 1);
        last.addMonths(-1);
        addDay(0, "Me", last, 1, 0);
        addDay(0, "Me", new CalendarDate(today.year, today.month, 1), 3, 4);
        MainActivity activity = start();
        View card = activity.findViewById(R.id.cardReport);
        CardReportGraph graph = activity.findViewById(R.id.cardGraph);
        String hours = new DateTimeHelper.TimeDuration(3, 0).formatDisplay(activity).toString();
        // The card starts on the current month, 3 hours, and the chart becomes visible once its
        // data has loaded.
        waitFor(() -> joined(card).contains(hours) && graph.getVisibility() == View.VISIBLE);
        com.github.mikephil.charting.charts.BarChart chart = (com.github.mikephil.charting.charts.BarChart) graph.getChildAt(0);
        // An ACTION_UP at x = 1, half the chart's height, is expected to hit the leftmost bar, the
        // month two back, whose card then totals 6 hours.
        chart.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, chart.getHeight() / 2f, 0));
        String before = DateTimeHelper.formatSpanMode(activity, earlier, 2).toString();
        String twoHours = new DateTimeHelper.TimeDuration(2, 0).formatDisplay(activity).toString();
        String sixHours = new DateTimeHelper.TimeDuration(6, 0).formatDisplay(activity).toString();
        waitFor(() -> joined(activity.findViewById(R.id.toolbar)).contains(before) && joined(card).contains(sixHours));
        // After the deletion is confirmed only the 2-hour day on the first of that month remains,
        // so the card's total drops from 6 to 2 hours.
        activity.findViewById(104).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> joined(card).contains(twoHours));
    }

    /** The saved default publisher comes back as itself; choosing a publisher in the drawer shows their figures, and the choice is kept for the next start. */
    @Test
    public void choosePublisherInTheDrawer() throws Exception {
        CalendarDate today = DateTimeHelper.getToday();
        // The new publisher gets 5 hours on the second of the current month; publisher id 0 has
        // none, so 5 hours can only show once this publisher is chosen.
        long ann = addPublisher("Ann");
        addDay(ann, "Ann Lee", new CalendarDate(today.year, today.month, 2), 5, 0);
        MainActivity activity = start();
        View card = activity.findViewById(R.id.cardReport);
        String hours = new DateTimeHelper.TimeDuration(5, 0).formatDisplay(activity).toString();
        ListView drawer = drawerList(activity);
        // Finds the drawer position whose entry id is the new publisher's; start() has already
        // waited for the drawer to load.
        int position = -1;
        for (int i = 0; i < drawer.getCount(); i++)
            if (((PublisherEntries.PublisherEntry) drawer.getItemAtPosition(i)).getId() == ann) position = i;
        // Before any choice the card shows the default publisher's label and not the 5 hours.
        waitFor(() -> card.getVisibility() == View.VISIBLE && !joined(card).contains(hours));
        assertTrue(joined(card), texts(card).contains(activity.getString(R.string.defaultPublisher)));
        drawer.performItemClick(null, position, ann);
        waitFor(() -> joined(card).contains(hours));
        assertEquals("only Ann stays marked, not Me", 1, drawer.getCheckedItemCount());
        activity.finish();
        // A fresh start after finish() brings back the chosen publisher, so the card shows the 5
        // hours again without another click.
        MainActivity again = start();
        View cardAgain = again.findViewById(R.id.cardReport);
        waitFor(() -> joined(cardAgain).contains(hours));
    }

    /** The report card's menu opens the month notes, and OK saves them. */
    @Test
    public void monthNotesAreSaved() throws Exception {
        MainActivity activity = start();
        View card = activity.findViewById(R.id.cardReport);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        // The card's menu button opens a popup window; item 0 of the first ListView in its content
        // is the notes entry.
        card.findViewById(R.id.button_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The notes dialog is the latest dialog; its first EditText takes the text and its
        // positive button saves it.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Met Ann at the market");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Beyond the card's text, the database itself is read for publisher id 0 and the current
        // month and must return exactly the typed note.
        waitFor(() -> joined(card).contains("Met Ann at the market"));
        CalendarDate today = DateTimeHelper.getToday();
        ReportDatabase db = new ReportDatabase(context, true, new ReportArgs.Publisher(0, "Me", true));
        try {
            db.prepare();
            assertEquals("Met Ann at the market", db.buildNotesText(new ReportArgs.DateSpan(today.year, today.month)));
        } finally {
            db.closeHelper();
        }
    }
}
