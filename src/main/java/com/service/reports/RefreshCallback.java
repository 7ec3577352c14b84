/*
 * Continues the chooser chain: when the owner's share callback has refresh set, it reloads the
 * card's report and reopens its send options without the chooser.
 */
package com.service.reports;

class RefreshCallback implements CardReport.ActionCallback {
    final ChooserActionCallback owner;

    RefreshCallback(ChooserActionCallback owner) {
        this.owner = owner;
    }

    @Override
    public void perform() {
        if (this.owner.shareCallback.refresh) {
            CardReport.invokeRefresh(this.owner.shareCallback.report);
            CardReport.invokeShareChooser(this.owner.shareCallback.report, false);
        }
    }
}
