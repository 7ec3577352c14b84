/*
 * Runs a fingerprint authentication session, mirrors its progress in an icon and a status text
 * view, and reports the outcome to a listener. startAuthentication begins a session only when
 * hardware and enrolled fingerprints exist. The framework callbacks below then either show errors,
 * hints and failures in the error colour for 1600 ms until resetHintRunnable restores the hint, or
 * show success. cancelAuthentication sets authCancelled so a later error callback stays silent.
 */
package com.service.common.security;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.common.Drawables;
import com.service.common.ResColors;
import com.service.common.ResourceIds;
import util.ErrorReporter;

public class FingerprintAuthHelper extends FingerprintManager.AuthenticationCallback  {
    private final FingerprintManager fingerprintManager;
    private final ImageView iconView;
    private final TextView statusView;
    private final FingerprintResultListener listener;

    private CancellationSignal cancellationSignal;
    private boolean authCancelled;

    /**
     * Kept as one shared instance so showMessage and onAuthenticationSucceeded can remove a
     * pending reset before it fires.
     */
    private Runnable resetHintRunnable = new Runnable() {
        @Override
        public void run() {
            statusView.setTextColor(statusView.getResources().getColor(ResColors.resourceColorFgDefault1, null));
            statusView.setText(ResourceIds.fingerprintHint);
            iconView.setImageResource(Drawables.fingerprintIcon);
        }
    };
    public interface FingerprintResultListener {
        void onErrorDismissed();
        void onSuccessDismissed();
    }

    public FingerprintAuthHelper(FingerprintManager fingerprintManager, ImageView iconView, TextView errMsgView, FingerprintResultListener listener) {
        this.fingerprintManager = fingerprintManager;
        this.iconView = iconView;
        this.statusView = errMsgView;
        this.listener = listener;
    }
    private void showMessage(CharSequence errMsg){
        iconView.setImageResource(Drawables.fingerprintErrorIcon);
        statusView.setText(errMsg);
        statusView.setTextColor(statusView.getResources().getColor(ResColors.resourceColorPromptBad2, null));
        // Removing the pending reset first restarts the 1600 ms timer, so an earlier message's
        // reset cannot wipe a newer message early.
        statusView.removeCallbacks(resetHintRunnable);
        statusView.postDelayed(resetHintRunnable, 1600);
    }

    public boolean isFingerprintAvailable() {
        boolean result = false;
        // Any exception is reported and counted as unavailable, so callers get false rather than a
        // crash.
        try { result = fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints(); }
        catch (Exception e) { ErrorReporter.report(e);  }
        return  result;
    }

    public void startAuthentication() {
        startAuthenticationWithCrypto(null);
    }

    public void startAuthenticationWithCrypto(final FingerprintManager.CryptoObject cryptoObject) {
        // When unavailable, nothing starts and the listener is never called.
        if (!isFingerprintAvailable())  return;

        // A fresh signal is made for each session; cancelAuthentication cancels and drops it, so a
        // second cancel does nothing.
        cancellationSignal = new CancellationSignal();
        authCancelled = false;
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
        iconView.setImageResource(Drawables.fingerprintIcon);
    }
    public void cancelAuthentication() {
        try {
            if (cancellationSignal != null) {
                authCancelled = true;
                cancellationSignal.cancel();
                cancellationSignal = null;
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        // Errors that follow cancelAuthentication are ignored, so neither the message nor
        // onErrorDismissed appears for a session the caller ended.
        if (!authCancelled) {
            showMessage(errString);
            // The listener fires after the same 1600 ms the error message stays visible.
            iconView.postDelayed(new Runnable() {
                @Override public void run() { listener.onErrorDismissed(); }
            }, 1600);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        String txt=iconView.getResources().getText(ResourceIds.fingerprintNotRecognized)+"\n"+iconView.getResources().getText(ResourceIds.fingerprintTryAgain);

        statusView.setText(txt);
        showMessage(txt);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showMessage(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Drops any pending reset so the hint does not overwrite the success state before the
        // listener is told 600 ms later.
        statusView.removeCallbacks(resetHintRunnable);
        iconView.setImageResource(Drawables.fingerprintSuccessIcon);
        statusView.setTextColor(statusView.getResources().getColor(ResColors.resourceColorSelected, null));
        statusView.setText(ResourceIds.fingerprintSuccess);
        statusView.setText(ResourceIds.fingerprintSuccess);
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onSuccessDismissed();
            }
        }, 600);
    }

}
