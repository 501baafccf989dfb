/*
 * Checks small rules of CameraView, mostly private helpers reached through reflection. The
 * activity is built but never created, so these rules are tested apart from any views or camera
 * state. A camera opened through Robolectric's shadow is used only to make Camera.Size values.
 * Their equals compares width and height, so an expected size can be written as a new object. Each
 * test gets a fresh activity and camera, because both are instance fields.
 */
package com.zalnomex.pixemapp;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {
    /**
     * get() without create() means onCreate never runs, so the methods under test here cannot
     * depend on anything it sets up.
     */
    private final CameraView activity = Robolectric.buildActivity(CameraView.class).get();
    /**
     * Camera.Size is a non-static inner class, so a Camera instance is needed to construct the
     * sizes below.
     */
    private final Camera camera = Camera.open();

    /** Firmware 3.4 or later, compared part by part; anything unreadable is too old. */
    @Test
    public void versionAtLeast34() throws Exception {
        // Worked cases: "3.10" passes because 10 is compared as a number against 4, not as text.
        // "3.3.9" fails at its second part.
        String[] passing = {"3.4", "3.4.1", "3.10", "4"};
        String[] failing = {"3", "2.9", "3.3.9", "abc", null};
        // The version string is the assertion message, so a failure names the input; the boolean
        // result comes back boxed from invoke.
        for (String v : passing) assertEquals(v, true, call("versionIsGreaterOrEqualThan", v));
        for (String v : failing) assertEquals(v, false, call("versionIsGreaterOrEqualThan", v));
    }

    /** Preview size: the nearest height within 0.1 of the ratio; else the nearest height at any ratio. */
    @Test
    public void optimalPreviewSize() throws Exception {
        List<Camera.Size> sizes = sizes(1920, 1080, 1280, 720, 640, 480);
        // getDeclaredMethod matches exact parameter types, so primitives need int.class; invoke
        // then unboxes the Integer arguments.
        Class<?>[] types = {List.class, int.class, int.class};
        // Target ratio 1366/768 ≈ 1.78; 1920x1080 and 1280x720 both match, and 720 is nearer to
        // 768 (48 off) than 1080 (312 off).
        assertEquals(camera.new Size(1280, 720), call("getOptimalPreviewSize", types, sizes, 1366, 768));
        // 800/600 ≈ 1.33; only 640x480 lies within 0.1, since 16:9 is about 0.44 away.
        assertEquals(camera.new Size(640, 480), call("getOptimalPreviewSize", types, sizes, 800, 600));
        // A 1.0 ratio matches nothing, so the fallback picks the nearest height: 1080 is 80 away,
        // 720 is 280 away.
        assertEquals(camera.new Size(1920, 1080), call("getOptimalPreviewSize", types, sizes, 1000, 1000));
        assertNull(call("getOptimalPreviewSize", types, new ArrayList<Camera.Size>(), 1280, 720));
        assertNull(call("getOptimalPreviewSize", types, null, 1280, 720));
    }

    /** Video size: the exact height, 16:9 before 4:3 (0.1 ratio tolerance); none at that height gives null. */
    @Test
    public void optimalVideoSize() throws Exception {
        // Read in width,height pairs: 1440x1080 (4:3), 1920x1080 (16:9), 960x720 (4:3), 1080x720
        // (1.5), 640x480 (4:3).
        List<Camera.Size> sizes = sizes(1440, 1080, 1920, 1080, 960, 720, 1080, 720, 640, 480);
        Class<?>[] types = {List.class, int.class};
        // At 1080 both shapes exist; 16:9 wins even though the 4:3 entry comes first in the list.
        assertEquals(camera.new Size(1920, 1080), call("getOptimalVideoSize", types, sizes, 1080));
        // At 720 there is no 16:9 size (1080x720 is 1.5, about 0.28 off), so the 4:3 size is
        // chosen.
        assertEquals(camera.new Size(960, 720), call("getOptimalVideoSize", types, sizes, 720));
        assertEquals(camera.new Size(640, 480), call("getOptimalVideoSize", types, sizes, 480));
        assertNull(call("getOptimalVideoSize", types, sizes(1080, 1080), 1080));
        assertNull(call("getOptimalVideoSize", types, sizes, 576));
        assertNull(call("getOptimalVideoSize", types, null, 1080));
    }

    /** Elapsed seconds as hh:mm:ss; hours go past 24. */
    @Test
    public void intervalFormatted() {
        assertEquals("00:00:00", activity.getIntervalFormatted(100, 100));
        // 4725 − 1000 = 3725 s, which is 1 h, 2 min and 5 s.
        assertEquals("01:02:05", activity.getIntervalFormatted(1000, 4725));
        assertEquals("100:00:59", activity.getIntervalFormatted(0, 360059));
    }

    private List<Camera.Size> sizes(int... widthHeight) {
        List<Camera.Size> sizes = new ArrayList<>();
        // Values are taken in width,height pairs; an odd count would throw
        // ArrayIndexOutOfBoundsException on the last width.
        for (int i = 0; i < widthHeight.length; i += 2) sizes.add(camera.new Size(widthHeight[i], widthHeight[i + 1]));
        return sizes;
    }

    private Object call(String name, String arg) throws Exception {
        // Because arg is typed String, a null still goes through as a one-element argument array,
        // so the method receives null.
        return call(name, new Class<?>[]{String.class}, arg);
    }

    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod sees CameraView's own methods, private ones included, but not
        // inherited ones; invoke wraps any exception thrown inside in InvocationTargetException.
        Method method = CameraView.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(activity, args);
    }
}
