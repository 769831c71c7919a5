/*
 * Stand-in for the device's GL driver set-up. Robolectric shadows EGL14's calls but skips its
 * native class init, which on a device fills EGL_NO_CONTEXT, EGL_NO_DISPLAY and EGL_NO_SURFACE with
 * handles of 0. This fills them the same way, so EGL code runs on Robolectric's EGL and GLES shadows.
 */
package dev.soltevo.host;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import java.lang.reflect.Constructor;

public final class GlDriverStandIn {
    private GlDriverStandIn() {
    }

    public static void install() {
        EGL14.EGL_NO_CONTEXT = noHandle(EGLContext.class);
        EGL14.EGL_NO_DISPLAY = noHandle(EGLDisplay.class);
        EGL14.EGL_NO_SURFACE = noHandle(EGLSurface.class);
    }

    private static <T> T noHandle(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor(long.class);
            constructor.setAccessible(true);
            return constructor.newInstance(0L);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
