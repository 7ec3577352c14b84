/*
 * Starts MainActivity on a 360 by 640 dp screen, lets it settle for a fixed time, then prints the
 * visible texts of the drawer, the main screen and any showing dialog as indented trees. Last it
 * draws the window's decor view into a PNG file. NATIVE graphics mode gives the drawing real
 * pixels.
 */
package com.service.reports;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test: `mvn -B test -Dtest=MainScreenStart` starts the app in
 * Robolectric (MyApplication, then the launcher MainActivity), prints the texts of the drawer, the
 * main screen and any start-up dialog, and saves a picture of the screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fifty rounds of idling and 20 ms sleeps, about one second, with no condition to wait
        // for; content that loads later than that is missing from the output.
        for (int i = 0; i < 50; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        System.out.println("== drawer");
        // The drawer is printed while open, then closed without animation so the main screen
        // underneath is printed next.
        printTexts(activity.getSupportFragmentManager().findFragmentById(R.id.navigationDrawer).getView(), "");
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("== main screen");
        printTexts(activity.findViewById(R.id.rootLayout), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView(), "");
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; createBitmap throws when the width or
        // height is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist; PNG is
        // lossless, so the quality 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: target/main-screen.png");
    }

    /**
     * Prints each non-empty TextView text with one more space of indent per tree level; a view
     * that is not visible skips its whole subtree.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent + " ");
    }
}
