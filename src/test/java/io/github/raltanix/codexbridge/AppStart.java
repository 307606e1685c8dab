package io.github.raltanix.codexbridge;

import static io.github.raltanix.codexbridge.TestApp.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.AndroidKeyStoreProvider;
import stubs.Gateway;

/**
 * The README's start: MainActivity in Robolectric beside the gateway stand-in. It adds the
 * stand-in's computer, signs in on its page, returns to the list and saves it as target/start.png.
 * Not part of the test run (pom.xml excludes it); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        Gateway gateway = Gateway.start(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        addAndSignIn(gateway, activity);
        activity.onBackPressed();
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Saved computers: " + activity.saved() + "; first screen in target/start.png");
        gateway.stop();
    }
}
