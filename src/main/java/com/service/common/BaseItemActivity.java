/*
 * Base screen for viewing or editing one item. onCreate reads the item id from the launching
 * intent's extras and sets isNewItem, and subclasses supply hasUnsavedChanges and
 * finishAfterConfirm. Back presses go to confirmExit, which asks before leaving only when changes
 * are unsaved. Where AppUtils.isAndroid13OrLater() holds they arrive through a back callback
 * registered between onStart and onStop, and otherwise through onKeyDown. applyActionBarTitle
 * picks the toolbar subtitle from isNewItem, and HandleEdgeToEdge35 pads the bars, content and
 * scroll view for system bars and the keyboard.
 */
package com.service.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ScrollView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class BaseItemActivity extends EdgeToEdgeActivity {

  /**
   * Set once in onCreate from itemId and read by applyActionBarTitle, so subclasses should set the
   * title only after super.onCreate.
   */
  protected boolean isNewItem = false;
  protected long itemId = -1;
  /**
   * Never null after onCreate, because a launch without extras gets an empty Bundle, so subclasses
   * can read it without null checks.
   */
  protected Bundle extras;

  private OnBackInvokedCallback backCallback;
  /**
   * Stops the same callback from being registered twice, or unregistered without having been
   * registered, since onStart and onStop can repeat.
   */
  private boolean backCallbackRegistered = false;

  static void invokeCustomBack(BaseItemActivity activity) {
    activity.CustomOnBackPressed();
  }

  /**
   * Decides whether a back key is intercepted; with no unsaved changes the key falls through to
   * the default handling.
   */
  private boolean CaptureOnBackPressed() {
    return hasUnsavedChanges();
  }

  private void CustomOnBackPressed() {
    confirmExit();
  }

  private void PrepareBackInvokedCallback() {
    if (AppUtils.isAndroid13OrLater()) {
      backCallback = new OnBackInvokedCallback() {
        @Override
        public void onBackInvoked() {
          // Once registered, the callback receives every back gesture, so confirmExit alone
          // chooses between the dialog and finishing directly.
          BaseItemActivity.invokeCustomBack(BaseItemActivity.this);
        }
      };
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    setCustomBackHandlingEnabled();
  }

  private void setCustomBackHandlingEnabled() {
    setCustomBackHandlingEnabled(true);
  }

  @Override
  protected void onStop() {
    super.onStop();
    setCustomBackHandlingEnabled(false);
  }

  /**
   * Acts only when a callback was built. The flag makes each direction take effect once per
   * start/stop cycle.
   */
  private void setCustomBackHandlingEnabled(boolean enable) {
    if (AppUtils.isAndroid13OrLater() && this.backCallback != null) {

      if (enable && !backCallbackRegistered) {
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this.backCallback);
        backCallbackRegistered = true;
      } else if (!enable && backCallbackRegistered) {
        getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(this.backCallback);
        backCallbackRegistered = false;
      }
    }
  }

  /**
   * Returning true consumes the key event, so the default back handling does not also run after
   * CustomOnBackPressed.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (AppUtils.isBackKey(keyCode) && CaptureOnBackPressed()) {
      CustomOnBackPressed();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Called when leaving is confirmed or nothing is unsaved; confirmExit itself never finishes the
   * activity, so the subclass must do it here.
   */
  protected abstract void finishAfterConfirm();

  /**
   * @return true if there are unsaved changes from user and onBack would trigger exit confirmation
   */
  public abstract boolean hasUnsavedChanges();

  public void showTitle(int layoutId, int titleResId) {
    applyActionBarTitle(layoutId, titleResId, false);
  }

  /**
   * The action bar text follows the isNewItem field. The noElevation parameter goes only to
   * setupToolbarWithResTitle.
   */
  public void applyActionBarTitle(int layoutId, int titleResId, boolean noElevation) {
    AppUtils.setupToolbarWithResTitle(this, layoutId, titleResId, noElevation);
    // Null when no support action bar was installed; in that case only the toolbar setup runs and
    // no subtitle is set.
    androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      if (this.isNewItem) {
        actionBar.setSubtitle(ResourceIds.newItemTitle);
      } else {
        actionBar.setSubtitle(getResources().getString(ResourceIds.editItemTitle, ""));
      }
    }
  }

  /**
   * In the dialog, the positive button finishes through finishAfterConfirm; the negative button
   * has no listener, so it only dismisses the dialog and keeps the user on the screen.
   */
  protected void confirmExit() {
    if (hasUnsavedChanges()) {
      new AlertDialog.Builder(this)
          .setTitle(getTitle())
          .setIcon(AppUtils.getInfoIcon(this))
          .setMessage(ResourceIds.unsavedChangesMessage)
          .setPositiveButton(ResourceIds.exitConfirmPositive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              finishAfterConfirm();
            }
          })
          .setNegativeButton(ResourceIds.exitConfirmNegative, null)
          .show();
    } else
      finishAfterConfirm();
  }


  /**
   * Looks views up by id, so it must run after setContentView. It returns early when there is no
   * root view, and it does nothing below API 35.
   */
  protected void HandleEdgeToEdge35() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

      View root = findViewById(Ids.rootView);
      if (root == null) return;

      final AppUtils.InsetsPadding bottomPadding = new AppUtils.InsetsPadding(findViewById(Ids.bottomBar));
      bottomPadding.enableBottomPadding();

      final AppUtils.InsetsPadding contentPadding = new AppUtils.InsetsPadding(findViewById(Ids.contentView));
      contentPadding.enableLeftPadding().enableRightPadding();

      // The view with Ids.scrollView must be a ScrollView or this cast throws; it is also the view
      // scrolled to keep focus visible above the keyboard.
      final ScrollView sv = (ScrollView) findViewById(Ids.scrollView);
      final AppUtils.InsetsPadding scrollPadding = new AppUtils.InsetsPadding(sv);
      scrollPadding.enableLeftPadding().enableRightPadding();

      final AppUtils.InsetsPadding bottomPanelPadding = new AppUtils.InsetsPadding(findViewById(Ids.bottomPanel));
      bottomPanelPadding.enableTopPadding();


      // Each insets pass re-applies all four paddings, using the keyboard-aware variant only while
      // the IME is shown, so the padding shrinks back when the keyboard hides.
      root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
          // Get bar insets (status bar + nav bar, but NOT IME)
          Insets systemBarsInsets = insets.getInsets(WindowInsets.Type.systemBars());

          // Handle IME if visible
          if (insets.isVisible(WindowInsets.Type.ime())) {
              Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());

            // Apply padding with IME for elements that need to account for keyboard
            bottomPadding.applyWithIme(systemBarsInsets, imeInsets);
            contentPadding.applyWithIme(systemBarsInsets, imeInsets);
            scrollPadding.applyWithIme(systemBarsInsets, imeInsets);
            bottomPanelPadding.applyWithIme(systemBarsInsets, imeInsets);

            // Scroll focused input into view
            AppUtils.scrollFocusedIntoView(sv, imeInsets);

          } else {
              // Apply padding without IME (keyboard hidden)
            bottomPadding.apply(systemBarsInsets);
            contentPadding.apply(systemBarsInsets);
            scrollPadding.apply(systemBarsInsets);
            bottomPanelPadding.apply(systemBarsInsets);
          }
          return v.onApplyWindowInsets(insets);
        }
      });

      // Forces a first insets pass so the padding is applied now instead of on the next insets
      // change.
      root.requestApplyInsets();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Read what information we were passed, or use defaults
    extras = getIntent().getExtras();
    // Example: extras {"_id": 42} give itemId 42 and isNewItem false; no extras give an empty
    // Bundle, itemId -1 and isNewItem true. An "_id" of -1 also counts as new.
    if (extras == null) {
      extras = new Bundle();
    } else if (extras.containsKey("_id")) {
      itemId = extras.getLong("_id");
    }

    // If we have no valid itemId, we must be creating a new item
    isNewItem = (itemId == -1);

    // The callback must exist before onStart tries to register it.
    PrepareBackInvokedCallback();

  }
}
