/*
 * Base activity that wraps its base context through AppUtils.applyAppLocale and offers three
 * variants of edge-to-edge insets handling for API 35 and later. Each variant finds a root view
 * and wraps the bottom bar, content and floating button views in AppUtils padding or margin
 * helpers with chosen sides enabled. It then registers a root insets listener that feeds every
 * helper the combined system-bar and keyboard insets on each pass. Subclasses call one variant
 * after setting their layout.
 */
package com.service.common;

import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import androidx.appcompat.app.AppCompatActivity;

public abstract class EdgeToEdgeActivity extends AppCompatActivity {

    /**
     * Variant for a toolbar layout under Ids.rootView. The main floating button gets left and
     * right margins, and the secondary one gets right and top margins.
     */
    protected void HandleEdgeToEdge35ToolbarFab() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View root = findViewById(Ids.rootView);
            // Without a root view nothing is installed and none of the helpers are created.
            if (root == null) return;

            // Handle bottom inset for status bar / nav bar / IME
            final AppUtils.InsetsPadding bottomPadding = new AppUtils.InsetsPadding(root, Ids.bottomBar);
            bottomPadding.enableBottomPadding();

            // Independent padding for contentView
            final AppUtils.InsetsPadding contentPadding = new AppUtils.InsetsPadding(root, Ids.contentView);
            contentPadding.enableLeftPadding().enableRightPadding();

            // Handle FAB margin for system bars / IME
            final AppUtils.InsetsMargin fabMargin = new AppUtils.InsetsMargin(root, Ids.fabView);
            fabMargin.enableLeftMargin().enableRightMargin();

            final AppUtils.InsetsMargin fabSecondaryMargin = new AppUtils.InsetsMargin(root, Ids.fabSecondaryView);
            fabSecondaryMargin.enableRightMargin().enableTopMargin();

            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Combining both masks gives, on each side, the larger of the system-bar and
                    // keyboard insets. For example, a 48px navigation bar and an 800px keyboard
                    // give a bottom of 800, which drops back to 48 when the keyboard hides.
                    Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());

                    // Apply bottom padding to the bottom bar
                    bottomPadding.apply(bars);
                    contentPadding.apply(bars);

                    // FAB margin to avoid nav bar / bottom bar
                    fabMargin.apply(bars);
                    fabSecondaryMargin.apply(bars);

                    // Passing the insets on lets the root view still run its own default handling.
                    return v.onApplyWindowInsets(insets);
                }
            });

            // Triggers the first pass at once rather than waiting for the next insets change.
            root.requestApplyInsets();
        }
    }

    /**
     * Variant rooted at Ids.viewPagerRoot. The main floating button gets left and right padding
     * instead of margin, and the secondary button gets top and right margins.
     */
    protected void HandleEdgeToEdge35ViewpagerFab() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

          final View root = findViewById(Ids.viewPagerRoot);
          if (root == null) return;

          // Handle bottom inset for status bar / nav bar / IME
          final AppUtils.InsetsPadding bottomPadding = new AppUtils.InsetsPadding(root, Ids.bottomBar);
          bottomPadding.enableBottomPadding(); // Prevents overlap by applying bottom padding only

          // Independent padding for contentView
          final AppUtils.InsetsPadding contentPadding = new AppUtils.InsetsPadding(root, Ids.contentView);
          contentPadding.enableLeftPadding().enableRightPadding();

          // FAB padding for left/right only to avoid overlapping system insets
          final AppUtils.InsetsPadding fabPadding = new AppUtils.InsetsPadding(root, Ids.fabView);
          fabPadding.enableLeftPadding().enableRightPadding();

            final AppUtils.InsetsMargin fabSecondaryMargin = new AppUtils.InsetsMargin(root, Ids.fabSecondaryView);
            fabSecondaryMargin.enableTopMargin().enableRightMargin();

          root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
              Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());

                // Apply bottom padding to the bottom bar
                bottomPadding.apply(bars);
                contentPadding.apply(bars);
                fabPadding.apply(bars);
                fabSecondaryMargin.apply(bars);

              return v.onApplyWindowInsets(insets);
            }
          });
          root.requestApplyInsets();
        }
    }

    /**
     * Variant under Ids.rootView with two extra buttons, Ids.fabSecondaryAltView and
     * Ids.fabTertiaryView, that get the keyboard-aware update while the IME is visible.
     */
    protected void HandleEdgeToEdge35ViewpagerFab2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            View root = findViewById(Ids.rootView);
            if (root == null) return;

            final AppUtils.InsetsPadding bottomPadding = new AppUtils.InsetsPadding(root, Ids.bottomBar);
            bottomPadding.enableBottomPadding();

            // Independent padding for contentView
            final AppUtils.InsetsPadding contentPadding = new AppUtils.InsetsPadding(root, Ids.contentView);
            contentPadding.enableLeftPadding().enableRightPadding();

            // Handle FAB margin for system bars / IME
            final AppUtils.InsetsMargin fabMargin = new AppUtils.InsetsMargin(root, Ids.fabView);
            fabMargin.enableLeftMargin().enableRightMargin();

            final AppUtils.InsetsMargin fabSecondaryMargin = new AppUtils.InsetsMargin(root, Ids.fabSecondaryAltView);
            fabSecondaryMargin.enableRightMargin().enableTopMargin();

            final AppUtils.InsetsMargin fabTertiaryMargin = new AppUtils.InsetsMargin(root, Ids.fabTertiaryView);
            fabTertiaryMargin.enableRightMargin().enableTopMargin();

            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());

                    // Apply bottom padding to the bottom bar
                    bottomPadding.apply(bars);
                    contentPadding.apply(bars);

                    // FAB margin to avoid nav bar / bottom bar
                    fabMargin.apply(bars);

                    // Only these two helpers switch on keyboard visibility; the others always
                    // receive bars, which already include the keyboard.
                    if (insets.isVisible(WindowInsets.Type.ime()))
                    {
                        Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
                        fabSecondaryMargin.applyWithIme(bars, imeInsets);
                        fabTertiaryMargin.applyWithIme(bars, imeInsets);
                    }
                    else {
                        fabSecondaryMargin.apply(bars);
                        fabTertiaryMargin.apply(bars);
                    }

                    return v.onApplyWindowInsets(insets);
                }
            });

            root.requestApplyInsets();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so every resource lookup in the activity goes
        // through the context returned by AppUtils.applyAppLocale.
        super.attachBaseContext(AppUtils.applyAppLocale(newBase));
    }
}
