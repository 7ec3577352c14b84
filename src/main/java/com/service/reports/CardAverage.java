/*
 * Card showing the averages record of a report model. The constructor inflates the layout, caches
 * its child views and reads the legacy-fields preference once. bindReport then uses shouldShow to
 * decide whether the card appears and fills each line from the averages. shouldShow leaves the
 * hours-only flag in valueVisible for setLabel, so within a bind it must run before the labels are
 * set. Formatted lines that come back empty are hidden.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.reports.preferences.GeneralPreferenceFragment;

import java.util.Locale;

import util.StringUtils;

public class CardAverage extends LinearLayout {
    private Context context;
    protected TextView primaryView;
    protected TextView secondaryView;
    protected TextView tertiaryView;
    private TextView labelView;

    private TextView titleView;
    private TextView videosView;
    private TextView returnVisitsView;
    private TextView bibleStudiesView;

    private TextView placementsView;
    private TextView distanceView;
    /**
     * Read once from preferences in the constructor, so later preference changes take effect only
     * if this public field is reassigned before the next bind.
     */
    public boolean legacyFieldsEnabled;
    /**
     * Written by shouldShow and read by setLabel, so it holds the hours-only flag of the report
     * bound most recently.
     */
    private boolean valueVisible;

    /**
     * Supplies the distance unit and its label resource; the card never assigns it itself.
     */
    public CardReport.ReportOptions reportConfig;

    public CardAverage(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.card_average, this, true);
        this.context = context;
        titleView = findViewById(R.id.txtTitle);

        primaryView = findViewById(2131296630);
        secondaryView = findViewById(2131296628);
        tertiaryView = findViewById(2131296629);
        distanceView = findViewById(R.id.tv_ServiceHours);

        placementsView = findViewById(R.id.tv_Minute);
        videosView = findViewById(R.id.tv_AvgPerformance);
        returnVisitsView = findViewById(R.id.tv_Month);

        bibleStudiesView = findViewById(2131296602);
        labelView = findViewById(R.id.tv_ServiceHours4);

        legacyFieldsEnabled = GeneralPreferenceFragment.IsLegacyFieldsEnabled(context);
    }

    /**
     * Returns false when the model has no averages record, which hides the card. As a side effect
     * it records the hours-only flag in valueVisible before deciding, and the later setLabel calls
     * depend on that.
     */
    private boolean shouldShow(ReportDatabase.ReportModel group) {
        ReportDatabase.PublisherReport report = group.averages;

        if (report == null) return false;

        // Without legacy fields, such reports are only shown for the first position
        valueVisible = ReportArgs.isHoursOnly(report.lastMonth);
        return !valueVisible ||
                legacyFieldsEnabled ||
                group.position == 0;
    }

    /**
     * Always one decimal place in the default locale, so 12.34 becomes "12.3", and some locales
     * use a comma in place of the point.
     */
    public static String formatFloat(float value) {
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    /**
     * Builds the caption string, then the R.string.h text, a space and the one-decimal number.
     */
    private String formatLabel(int resId, float value) {
        return context.getString(resId) + context.getString(R.string.h) + " " + formatFloat(value);
    }

    /**
     * Hidden when the report is hours-only and legacy fields are off; because shouldShow already
     * passed, that case only reaches here on the position 0 card.
     */
    private void setLabel(TextView view, int res, float value) {
        if (valueVisible && !legacyFieldsEnabled) {
            view.setText(null);
            view.setVisibility(GONE);
        } else {
            view.setText(formatLabel(res, value));
            view.setVisibility(VISIBLE);
        }
    }

    /**
     * reportConfig must be assigned before binding because its distanceUnit is read without a null
     * check. A hidden card returns before any child view is updated.
     */
    public void bindReport(ReportDatabase.ReportModel group) {
        if (!shouldShow(group)) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        // Only the first card carries the total as a heading, and a card rebound from position 0
        // to another position clears and hides it so no old title remains.
        if (group.position == 0) {
            titleView.setText(group.averages.total.formatDisplay(context));
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        }

        // Each of the three formatted lines is hidden when it comes back empty, which keeps its
        // previous text but does not show it.
        String busyText = group.averages.formatZeroType(context);

        if (!StringUtils.isEmpty(busyText)) {
            primaryView.setText(busyText);
            primaryView.setVisibility(VISIBLE);
        } else {
            primaryView.setVisibility(GONE);
        }

        String idle = group.averages.formatFirstAndSecondFiltered(context, false);

        if (!StringUtils.isEmpty(idle)) {
            secondaryView.setText(idle);
            secondaryView.setVisibility(VISIBLE);
        } else {
            secondaryView.setVisibility(GONE);
        }

        String percent = group.averages.formatThirdTypeFiltered(context, false);

        if (!StringUtils.isEmpty(percent)) {
            tertiaryView.setText(percent);
            tertiaryView.setVisibility(VISIBLE);
        } else {
            tertiaryView.setVisibility(GONE);
        }

        // distanceUnit 0 hides the distance view. Any other value shows it, using the label
        // resource from getDistanceLabelRes and the report's miles.
        if (reportConfig.distanceUnit == 0) {
            distanceView.setVisibility(GONE);
        } else {
            distanceView.setVisibility(VISIBLE);
            distanceView.setText(formatLabel(
                    reportConfig.getDistanceLabelRes(),
                    group.averages.miles));
        }

        // These three follow the hours-only rule in setLabel, unlike the Bible studies line below.
        setLabel(placementsView, R.string.rl_Pioneer, group.averages.placements);
        setLabel(videosView, R.string.rl_PoneerPeformance, group.averages.videos);
        setLabel(returnVisitsView, R.string.rl_PerformancePrevious6Month, group.averages.returnVisits);

        // The Bible studies and label views ignore valueVisible, so they are filled whenever the
        // card is shown.
        bibleStudiesView.setText(formatLabel(2131820966, group.averages.bibleStudies));
        labelView.setText(group.averages.title);
    }
}
