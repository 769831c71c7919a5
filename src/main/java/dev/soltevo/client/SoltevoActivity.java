/*
 * Starts the SDL-based activity. Before super.onCreate it syncs renderer marker files under the
 * external files directory and gathers any pending crash report; afterwards it offers that report.
 * It supplies a SoltevoSurface as the SDL surface and loads only the native library "main".
 */
package dev.soltevo.client;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * SDLActivity subclass. Applies the renderer choice markers, uses a SoltevoSurface and
 * offers a pending crash report on start.
 */
public class SoltevoActivity extends SDLActivity {
    /**
     * With "auto", both markers are deleted on every start; only "gles" or "vulkan" would create
     * one.
     */
    private static final String RENDERER_PREF = "auto";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Renderer markers are written before SDL starts.
        applyRendererChoice();
        // Collect a pending report before SDL starts; offer it after super.onCreate.
        String pendingCrash = CrashReport.collect(this);
        // The pending report was read before this call, and it is offered only after the activity
        // has been created.
        super.onCreate(savedInstanceState);
        if (pendingCrash != null) {
            CrashReport.offer(this, pendingCrash);
        }
    }

    private void applyRendererChoice() {
        File ext = getExternalFilesDir(null);
        // Without external storage the markers are left as they are.
        if (ext == null) return;
        // Remove the legacy use_opengl flag; force_gles/force_vulkan follow the renderer preference.
        new File(ext, "logs/use_opengl.txt").delete();
        setMarker(new File(ext, "logs/force_gles"), RENDERER_PREF.equals("gles"));
        setMarker(new File(ext, "logs/force_vulkan"), RENDERER_PREF.equals("vulkan"));
    }

    private void setMarker(File marker, boolean present) {
        // Deleting a missing file is harmless. Otherwise createNewFile returning false because the
        // file already exists is also fine.
        if (!present) { marker.delete(); return; }
        try {
            // getParentFile is non-null because the marker is always built with a parent
            // directory.
            marker.getParentFile().mkdirs();
            marker.createNewFile();
        } catch (IOException e) {
            Log.e("Soltevo", "renderer choice", e);
        }
    }

    @Override
    protected SDLSurface createSDLSurface(Context context) {
        return new SoltevoSurface(context);
    }

    @Override
    protected String[] getLibraries() {
        // Only "main" is listed for SDL to load.
        return new String[] { "main" };
    }
}
