/*
 * Starts the launcher activity on a sized screen, makes the host report a buffer size for the
 * SoltevoSurface it shows, and reads the SDL log to see the coordinates and insets the surface
 * passes on. The first test expects a 1080x2400 view with a smaller buffer to scale touches and
 * insets by buffer over view size; the second expects an 800x1280 view to get an equal buffer and
 * pass values unchanged.
 */
package dev.soltevo.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class SoltevoSurfaceTest {
    @Test
    public void capsTheShortSideAndScalesTouchesAndInsets() throws Exception {
        // The host answers setFixedSize(860, 1911) with that buffer size.
        SoltevoSurface surface = startWithBuffer(860, 1911);
        // 360dp by 800dp at xxhdpi, three pixels per dp, gives a 1080x2400 view.
        assertEquals(1080, surface.getWidth());
        assertEquals(2400, surface.getHeight());

        // 540 × 860/1080 = 430.0 and 1200 × 1911/2400 = 955.5.
        assertEquals("430.0 955.5", touch(surface, 540, 1200));
        // Top 100 and bottom 50 scale by 1911/2400 to 79.6 and 39.8, logged rounded as 80 and 40,
        // after left and right.
        assertEquals("insets 0 0 80 40", insets(surface, 100, 50));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void belowTheCapTheBufferFollowsTheView() throws Exception {
        // mdpi is one pixel per dp, so the view is 800x1280 and the scale is 1.
        SoltevoSurface surface = startWithBuffer(800, 1280);

        assertEquals("400.0 640.0", touch(surface, 400, 640));
        assertEquals("insets 0 0 100 50", insets(surface, 100, 50));
    }

    private static SoltevoSurface startWithBuffer(int width, int height) throws Exception {
        ViewGroup content = AppStart.start(AppStart.launcherIntent()).findViewById(android.R.id.content);
        SoltevoSurface surface = (SoltevoSurface) content.getChildAt(0);
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        return surface;
    }

    /** The coordinates that reach the engine; the caller's event keeps its own. */
    private static String touch(SoltevoSurface surface, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        surface.dispatchTouchEvent(event);
        assertEquals(x, event.getX(), 0f);
        return lastSdlLog().substring("touch 0 ".length());
    }

    private static String insets(SoltevoSurface surface, int top, int bottom) {
        surface.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, top, 0, bottom)).build());
        return lastSdlLog();
    }

    private static String lastSdlLog() {
        var logs = ShadowLog.getLogsForTag("SDL");
        return logs.get(logs.size() - 1).msg;
    }
}
