/*
 * Launches the launcher entry activity through Robolectric with the stubs running. It runs the
 * main looper for about five seconds of wall time so the startup work can finish, then lays out
 * the window at 480 by 800 and draws it into a PNG.
 */
package net.lorvito.guide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import net.lorvito.guide.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start, not part of the test suite: with the stub backend and broker running, launches
 * the launcher activity as Android does and leaves a picture of its screen in target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void launch() throws Exception {
        StubServers.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("net.lorvito.guide", WXEntryActivity.class.getName());
        // setup() drives create, start, resume and making visible, so the first screen is in place
        // as on a device.
        Activity activity = Robolectric.buildActivity(WXEntryActivity.class, launch).setup().get();
        // 50 rounds of a 100 ms real sleep and a looper idle, about 5 s: background threads get
        // wall time, and whatever they post to the main looper is run.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        // Measured and laid out by hand at a fixed 480 by 800, so the picture's size does not
        // depend on the emulated display.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Quality 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Logo screen: " + png.getAbsolutePath());
    }
}
