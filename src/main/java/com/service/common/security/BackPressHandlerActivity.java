/*
 * Routes back navigation to a subclass handler when the subclass asks to capture it. On older
 * Android versions this goes through onKeyDown, and on Android 13 and later through an
 * OnBackInvokedCallback registered in onStart and unregistered in onStop. CaptureOnBackPressed
 * decides whether back is captured, and CustomOnBackPressed handles it.
 */
package com.service.common.security;

import android.os.Bundle;
import android.view.KeyEvent;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.service.common.AppUtils;

public abstract class BackPressHandlerActivity extends BaseSecurityActivity {

    private OnBackInvokedCallback backCallback;
    /**
     * Tracks registration so the dispatcher is never asked to register the callback twice or
     * unregister one it does not hold.
     */
    private boolean callbackRegistered=false;

    private void PrepareBackInvokedCallback() {
        if(AppUtils.isAndroid13OrLater()) {
            backCallback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    CustomOnBackPressed();
                }
            };
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrepareBackInvokedCallback();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(AppUtils.isBackKey(keyCode)) {
            if (CaptureOnBackPressed()) {
                CustomOnBackPressed();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        setCustomBackHandlingEnabled();
    }

    @Override
    protected void onStop() {
        super.onStop();
        setCustomBackHandlingEnabled(false);
    }

    /**
     * Subclasses call this after CaptureOnBackPressed changes its answer, so registration follows
     * it while the activity is started.
     */
    protected void setCustomBackHandlingEnabled() {
        setCustomBackHandlingEnabled(CaptureOnBackPressed());
    }

    private void setCustomBackHandlingEnabled(boolean enabled) {
        // backCallback is only built on Android 13 and later, so older devices exit here.
        if(!AppUtils.isAndroid13OrLater() || backCallback == null) return;
        if (enabled && !callbackRegistered) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
            callbackRegistered = true;
        } else if (!enabled && callbackRegistered) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            callbackRegistered = false;
        }
    }

    protected abstract boolean CaptureOnBackPressed();

    protected abstract void CustomOnBackPressed();
}
