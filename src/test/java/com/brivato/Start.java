/*
 * Boots the app's launcher activity under Robolectric, prints the backend URL, the activity's
 * class and every visible text in its window, then lays the window out at 480x800 and saves a
 * drawing of it as a PNG.
 */
package com.brivato;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivato.screens.BrivatoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app (BrivatoApplication and the launcher activity) in its host,
 * Robolectric, against the stub backend; prints the texts the screen shows and writes a PNG
 * of the window to target/start.png (Robolectric's native graphics, which android-all ships for
 * x86-64 and Arm). Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // and the next line would then throw; the activity class comes from the intent, so the
        // manifest decides which screen starts.
        Intent launcher = BrivatoApplication.getInstance().getPackageManager().getLaunchIntentForPackage("com.brivato");
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        System.out.println("Backend: " + Backend.url());
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View window = screen.getWindow().getDecorView();
        print(window);
        // Exact specs force the decor view to the bitmap's 480x800, whatever Robolectric's display
        // size is, so the drawing fills the picture edge to edge.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException
        // after the texts are printed.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text prints its hint in brackets instead; with no hint set this prints
            // "[null]".
            System.out.println("  " + text.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
