/*
 * Card that shows one goal record of a report model, either the active group or the auxiliary
 * query chosen by bindPrimary or bindSecondary. bind stores the model, record and publisher in
 * fields and hides the card for incomplete records. It then works out each optional line's text
 * and visibility in locals and applies all the visibilities together at the end. A click uses the
 * stored publisher and record to open GoalSaveActivity through startGoalSave, after resolving an
 * Activity from the view's context.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.DateTimeHelper;

import util.ErrorReporter;
import util.StringUtils;

public class CardGoal extends LinearLayout {
    private final TextView titleView;
    private final TextView dateView;
    private final TextView valueView;

    private final TextView targetView;
    private final TextView remainingView;
    private final TextView extraView;

    private final TextView progressView;
    private final TextView leftView;
    private final TextView percentView;
    private final TextView deltaView;

    private final TextView statusView;
    private final TextView leftoverView;

    private final TextView noteView;

    /**
     * Set by bind on every call, including calls that hide the card.
     */
    public ReportDatabase.ReportModel report;
    public ReportDatabase.DayRecord goal;

    public boolean isSelected;
    /**
     * Null until a click needs it; cached after the first successful lookup in ensureActivity.
     */
    private Activity activity;
    private ReportArgs.Publisher publisher;
    private final Context context;

    public CardGoal(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.card_goal, this, true);

        this.context = context;

        titleView = findViewById(R.id.txt_Title);
        dateView = findViewById(R.id.txtTitle);

        valueView = findViewById(R.id.txt_KingdomHall);

        targetView = findViewById(R.id.txt_KingdomHall1);
        remainingView = findViewById(R.id.txtTitleR);
        extraView = findViewById(R.id.txt_KingdomHall2);

        progressView = findViewById(R.id.txt_KingdomHall3);
        deltaView = findViewById(R.id.txt_KingdomHall4);
        percentView = findViewById(R.id.txt_KingdomHall5);

        leftView = findViewById(R.id.txtTitle12);
        leftoverView = findViewById(R.id.txt_LeftNumber1);

        statusView = findViewById(R.id.txt_LeftNumber3);

        noteView = findViewById(R.id.tv_ServiceHours4);

        setOnClickListener(v -> {
            openGoalEditor();
        });
    }

    /**
     * Resolves the Activity lazily and caches it, so repeated clicks look it up once; returns
     * false while none is found.
     */
    private boolean ensureActivity() {
        if (activity == null) {
            activity = ErrorReporter.getActivity(context, true);
        }

        return activity != null;
    }

    /**
     * The fields are assigned before the completeness check, so a hidden card still remembers this
     * record and publisher for a later click.
     */
    private void bind(ReportDatabase.ReportModel report, ReportDatabase.DayRecord item) {
        this.report = report;
        goal = item;
        publisher = report.source;

        if (item.isComplete()) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
            return;
        }

        titleView.setText(item.rank);

        dateView.setText(item.current.formatDisplay(context));

        targetView.setText(formatText(
                R.string.attendance, item.previous.formatDisplay(context)));

        int remainingVisibility = GONE;

        // The count line appears only for positive counts; zero or negative counts leave it
        // hidden.
        if (item.count > 0) {
            remainingView.setText(formatInt(R.string.a_Ministerial, item.count));
            remainingVisibility = VISIBLE;
        }

        int progressVisibility = GONE;

        // fourth takes precedence; first is used only when fourth is missing and count is
        // positive, and otherwise the progress line stays hidden.
        if (item.fourth != null) {
            progressView.setText(formatText(
                    R.string.B_pioneer, item.fourth.formatDisplay(context)));
            progressVisibility = VISIBLE;
        } else if (item.first != null && item.count > 0) {
            progressView.setText(formatText(R.string.b_S_A_1, item.first.formatDisplay(context)));
            progressVisibility = VISIBLE;
        }

        int deltaVisibility = GONE;

        if (item.second != null) {
            deltaView.setText(formatText(R.string.b_l, item.second.formatDisplay(context)));
            deltaVisibility = VISIBLE;
        }

        int leftVisibility = GONE;
        int leftoverVisibility = GONE;
        int statusVisibility = GONE;

        // The last value alone fills the left line. When next is also non-zero, their minutes are
        // summed, so 90 and 30 minutes give a 120-minute combined line.
        if (item.last != null && !item.last.isZero()) {

            leftView.setText(formatText(R.string.attendance_time, item.last.formatDisplay(context)));
            leftVisibility = VISIBLE;

            if (item.next != null && !item.next.isZero()) {
                DateTimeHelper.TimeDuration combined = new DateTimeHelper.TimeDuration(
                        item.next.toTotalMinutes() + item.last.toTotalMinutes());

                leftoverView.setText(
                        formatText(R.string.c_Cong, combined.formatDisplay(context)));
                leftoverVisibility = VISIBLE;
            }
        }

        // Shown only when the combined value is not
        if (item.next != null && !item.next.isZero()
                && leftoverVisibility == GONE) {
            statusView.setText(formatText(R.string._a_Right, item.next.formatDisplay(context)));
            statusVisibility = VISIBLE;
        }

        int percentVisibility = GONE;

        if (item.third != null) {
            int colorId;
            // Zero or negative third values are colored by how far behind they are, and positive
            // ones are green. With current at 600 minutes the limit is 30, so -45 is red and -20
            // takes the other color.
            if (item.third.isNonPositive()) {
                // More than 5% behind the current value
                if (-item.third.toTotalMinutes() > item.current.toTotalMinutes() * 5 / 100) {
                    colorId = R.color.red_light;
                } else {
                    colorId = 2131099757;
                }
            } else {
                colorId = R.color.green_light;
            }

            percentView.setText(
                    formatText(item.getLabelResId(), item.third.formatDisplay(context)));

            percentView.setTextColor(AppUtils.getColorCompat(
                    context, colorId));

            percentVisibility = VISIBLE;
        }

        // Visibilities are applied only here, after every branch has decided them, so each line's
        // state is set on every bind even when its text was left from an earlier bind.
        leftView.setVisibility(leftVisibility);
        leftoverView.setVisibility(leftoverVisibility);
        statusView.setVisibility(statusVisibility);

        remainingView.setVisibility(remainingVisibility);
        // extraView is hidden on every bind and never given text.
        extraView.setVisibility(GONE);

        progressView.setVisibility(progressVisibility);
        deltaView.setVisibility(deltaVisibility);
        percentView.setVisibility(percentVisibility);

        valueView.setText(item.getKindLabel(context));
        noteView.setText(item.label);

        noteView.setVisibility(StringUtils.isEmpty(item.label) ?
                GONE : VISIBLE);
    }

    /**
     * formatInt and formatText build the same layout: the caption, the R.string.h text, a space
     * and the value.
     */
    private String formatInt(int resId, int value) {
        return context.getString(resId) + context.getString(R.string.h) + " " + value;
    }

    private String formatText(int resId, String value) {
        return context.getString(resId) + context.getString(R.string.h) + " " + value;
    }

    /**
     * Uses publisher and goal from the last bind, so a click is expected only after bind has run.
     * It does nothing while no Activity can be found.
     */
    private void openGoalEditor() {
        if (ensureActivity()) {
            startGoalSave(this.publisher, activity,
                    goal.settings, goal.level);
        }
    }

    /**
     * Does nothing when the publisher cannot be shown in this Activity. Otherwise the publisher,
     * date and level go into the intent, and the editor starts with request code 11, which the
     * calling Activity receives in its result callback.
     */
    public static void startGoalSave(ReportArgs.Publisher source, Activity activity,
                                     DateTimeHelper.CalendarDate date, int level) {
        if (!source.canDisplay(activity)) {
            return;
        }

        Intent intent = new Intent(activity, GoalSaveActivity.class);

        source.putInto(intent);

        date.putIntoIntent(intent);

        intent.putExtra(ReportArgs.optionKey, level);

        activity.startActivityForResult(intent, 11);
    }

    /**
     * bindPrimary and bindSecondary differ only in which record of the model they show.
     */
    public void bindPrimary(ReportDatabase.ReportModel group) {
        bind(group, group.activeGroup);
    }

    public void bindSecondary(ReportDatabase.ReportModel group) {
        bind(group, group.auxQuery);
    }
}
