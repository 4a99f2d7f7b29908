/*
 * Launches ClientTabActivity with credentials from the kit.user and kit.password properties, and
 * drives the main looper so that its delayed login polling and callbacks run. Robolectric only
 * records started activities and does not create them. For that reason, waitForTab picks the
 * recorded tab intent, and the test builds that screen itself. The screen is then given a fixed
 * 480 by 800 size, its visible texts are printed, and it is drawn into a PNG at the path from
 * kit.screenshot.
 */
package com.welbefen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbefen.kit.shadows.ShadowDeviceAssetList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Robolectric stands for the device here: it launches the host's ClientTabActivity, lets the
 * main looper run while the kit signs in, launches each screen the host starts, prints what the
 * main screen shows and writes its screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostApplication.class, shadows = ShadowDeviceAssetList.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostRun {

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), ClientTabActivity.class)
                .putExtra("user", System.getProperty("kit.user", "alice"))
                .putExtra("password", System.getProperty("kit.password", "alice123"));
        // setup() runs the lifecycle through resume, so onCreate has already posted the first
        // login check.
        ClientTabActivity host = Robolectric.buildActivity(ClientTabActivity.class, launch).setup().get();
        Intent tab = waitForTab(host);
        System.out.println("host: " + host.status.getText());
        // The failure message carries the status text, which shows whether sign-in failed, needed
        // SMS, or never finished.
        if (tab == null) {
            throw new AssertionError("the host opened no tab screen: " + host.status.getText());
        }
        // The screen is built from the recorded intent, so it sees the same extras and flags that
        // the host set.
        Activity screen = (Activity) Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName())
                .asSubclass(Activity.class), tab).setup().get();
        // Gives the screen three seconds of main-looper work, such as loading and posted updates,
        // before it is inspected.
        idleFor(3000);
        System.out.println("main screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        // The decor view gets its size only from this explicit measure and layout. The size equals
        // the bitmap's, so the drawing fills the screenshot exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        printTexts(root, "  ");
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String file = System.getProperty("kit.screenshot", "main-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + file);
    }

    /** Runs the main looper until the host starts one of the kit's tab screens (one minute at most). */
    private Intent waitForTab(ClientTabActivity host) throws InterruptedException {
        // Each pass idles the main looper and then takes one recorded start.
        // getNextStartedActivity removes that start from the queue, so starts of non-tab
        // activities are dropped. The 50 ms sleep lets background threads of the kit progress
        // between passes. The deadline is wall-clock time and is independent of looper time.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = app.getNextStartedActivity();
            // classOf gives null for a class that cannot be loaded, and TABS never contains null,
            // so such intents are skipped.
            if (next != null && next.getComponent() != null && Arrays.asList(ClientTabActivity.TABS).contains(
                    classOf(next))) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Walks the view tree depth first and prints a parent's text before its children's. A view
     * that is INVISIBLE or GONE hides its whole subtree. Every line gets the same indent, because
     * recursion passes it on unchanged.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
