/*
 * Starts the app's launcher activity under Robolectric and lets it run for a while. run sets up
 * the simulated phone first, then asks the package manager which activity answers the launcher
 * intent, and starts that activity with the intent. It advances the main looper in small steps
 * until the time is up. It then walks the window's view tree through printTexts, draws the same
 * tree into a bitmap, saves it as a PNG and ends the activity.
 */
package com.zalnomex.pixemapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays the Android host. It launches the activity that the manifest names
 * for the launcher intent, lets it run for -Dseconds (10 by default), prints the texts on screen,
 * writes target/screenshot.png and finishes the activity. Not a test: run it with -Dtest=AppStart.
 * The manifest holds CameraView in landscape, which Robolectric ignores: the qualifiers give it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

    @Test
    public void run() throws Exception {
        // The phone must be set up before the activity is built, so that its camera, recording
        // profile, Bluetooth and storage answers are already there when the activity starts.
        Device.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first matching activity; a manifest without a launcher activity gives
        // an empty list and this line throws IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // Setting the component makes the intent explicit, naming the same activity the launcher
        // would start.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() runs create, start, postCreate, resume and visible in order, so the loop below
        // begins with a resumed, drawn activity.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, launcher).setup();
        Activity activity = controller.get();

        // Integer.getInteger reads the system property, so -Dseconds=3 ends the loop 3000 ms from
        // now; a missing or non-numeric value gives 10.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // Each pass sleeps 50 ms of real time so other threads can progress, then moves the
            // main looper's clock 50 ms ahead so the tasks due by then run, keeping both clocks
            // roughly in step.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The decor view's size comes from the landscape screen; a width or height of zero would
        // make createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // exist or FileOutputStream throws FileNotFoundException.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }

    private static void printTexts(View view) {
        // A hidden view cuts off its whole subtree, so texts under an invisible or gone parent are
        // never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their labels print as well; empty texts
        // are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
