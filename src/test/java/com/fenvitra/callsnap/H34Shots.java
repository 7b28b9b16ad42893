package com.fenvitra.callsnap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import com.fenvitra.callsnap.activity.*;
import com.fenvitra.gallery.activities.ImageGallery;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import java.io.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H34Shots {
    static void shot(Activity act, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = act.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        try (FileOutputStream out = new FileOutputStream("/tmp/h34-" + name + ".png")) { bm.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    @Test public void shots() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "h34pics"); dir.mkdirs();
        for (int i = 0; i < 3; i++) {
            Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888); b.eraseColor(0xff000000 | (0x40 * (i + 1)) << 8 | 0x80);
            try (FileOutputStream o = new FileOutputStream(new File(dir, "p" + i + ".jpeg"))) { b.compress(Bitmap.CompressFormat.JPEG, 80, o); }
        }
        Intent in = new Intent().setData(Uri.fromFile(dir)).putExtra("title", "History").putExtra("instruction_text", "Tap a picture to open it.")
            .putExtra("instruction_count", 3).putExtra("alt_font", "fonts/Springtime.ttf").putExtra("alt_font_size", 30);
        in.setClassName("com.fenvitra.callsnapfree", ImageGallery.class.getName());
        shot(Robolectric.buildActivity(ImageGallery.class, in).setup().get(), "gallery");
        TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ((android.support.v4.view.ViewPager) t.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        shot(t, "tutorial");
        shot(Robolectric.buildActivity(AboutActivity.class).setup().get(), "about");
        shot(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "settings");
    }
}
