/*
 * Stand-in for SDL's Java activity (SDL's Java shim is served by no registry). It carries only the
 * members this app calls, written from those callers: onCreate asks for each library named by
 * getLibraries, as SDL does, and shows the surface from createSDLSurface. The native game engine
 * "main" is not rebuilt here, so an absent library is logged and the activity carries on.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError error) {
                Log.w(TAG, "library " + library + " absent: the native game engine is not here");
            }
        }
        setContentView(createSDLSurface(this));
    }

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    /** The native side's entry for the window insets; with no engine the values go to the log. */
    public static void onNativeInsetsChanged(int left, int right, int top, int bottom) {
        Log.i(TAG, "insets " + left + " " + right + " " + top + " " + bottom);
    }
}
