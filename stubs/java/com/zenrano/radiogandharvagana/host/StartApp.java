package com.zenrano.radiogandharvagana.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: launches the app under Robolectric as a device's launcher would, with the host
 * stand-ins, prints what the player screen shows and writes target/player.png.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.install();
        Activity screen = Host.launch();
        System.out.println("== " + screen.getClass().getSimpleName() + " shows:");
        View decor = screen.getWindow().getDecorView();
        print(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/player.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/player.png");
    }

    // Each shown view that has an id of the app, with its text if it has one.
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0) {
            return;
        }
        if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
            String name = view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + name + (view instanceof TextView ? ": " + ((TextView) view).getText()
                    : view instanceof ImageButton ? " (button)" : view instanceof ImageView ? " (image)" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
