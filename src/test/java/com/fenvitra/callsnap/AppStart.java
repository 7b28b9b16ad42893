/*
 * Boots the launcher activity under Robolectric with native graphics, so the laid-out decor view
 * can be drawn into a real bitmap. The test creates, starts and resumes MainActivity, prints its
 * title and each visible non-empty text found by a depth-first walk of the view tree, then renders
 * the decor view into an ARGB bitmap saved as a PNG.
 */
package com.fenvitra.callsnap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvitra.callsnap.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone does (the manifest's application, then the launcher activity, resumed),
 * prints the home screen's title and texts and writes a screenshot to target/home.png.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // setup() runs the activity up to resumed and visible, so the decor view has a measured
        // size; a zero width or height would make Bitmap.createBitmap throw.
        Activity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = act.getWindow().getDecorView();
        System.out.println("Title: " + act.getTitle());
        printTexts(root);
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        new java.io.File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }

    /**
     * Visits children in child-index order; isShown skips texts hidden by the view itself or by
     * any ancestor.
     */
    static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("Text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
