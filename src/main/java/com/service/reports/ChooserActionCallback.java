package com.service.reports;

/**
 * Third chooser step: offers to round the month's own minutes under the balance title, then hands
 * on to RefreshCallback.
 */
class ChooserActionCallback implements CardReport.ActionCallback {
    final ShareChooserCallback shareCallback;

    ChooserActionCallback(ShareChooserCallback shareCallback) {
        this.shareCallback = shareCallback;
    }

    @Override
    public void perform() {
        CardReport.invokeChooser(shareCallback.report, shareCallback.report.reportData.total, 0,
                shareCallback.refresh, new RefreshCallback(this));
    }
}
