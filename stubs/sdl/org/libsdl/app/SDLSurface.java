/*
 * Stand-in for SDL's Java surface (SDL's Java shim is served by no registry), with only the members
 * this app calls, written from those callers. It records the buffer size the host reports in
 * surfaceChanged and hands touches to the absent native engine by writing them to the log.
 */
package org.libsdl.app;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;

public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback,
        View.OnTouchListener, View.OnApplyWindowInsetsListener {
    private static final String TAG = "SDL";

    /** The surface buffer's size, as the last surfaceChanged gave it. */
    protected int mWidth, mHeight;

    public SDLSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
        setOnTouchListener(this);
        setOnApplyWindowInsetsListener(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        for (int i = 0; i < event.getPointerCount(); i++) {
            Log.i(TAG, "touch " + event.getActionMasked() + " " + event.getX(i) + " " + event.getY(i));
        }
        return true;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        return insets;
    }
}
