/*
 * Second step of the share chooser chain: when run, it shows the balance dialog for the card's
 * first-type total with flow 1, passing refresh as allowCustom and wrapping itself in a
 * ChooserActionCallback.
 */
package com.service.reports;

import com.service.common.DateTimeHelper.TimeDuration;

class ShareChooserCallback implements CardReport.ActionCallback {
    final CardReport report;
    final boolean refresh;

    ShareChooserCallback(CardReport report, boolean refresh) {
        this.report = report;
        this.refresh = refresh;
    }

    @Override
    public void perform() {
        TimeDuration time = new TimeDuration(0, this.report.reportData.getFirstTypeTotal());
        CardReport.invokeChooser(report, time, 1, refresh, new ChooserActionCallback(this));
    }
}
