/*
 * Caps the SDL render buffer so its short side is at most 860 pixels, and converts touches and
 * insets between view and buffer coordinates. onSizeChanged posts applyRenderSize, which sets
 * mRenderScale and the holder's buffer size. onTouch rescales events by mWidth/mHeight over the
 * view size. onApplyWindowInsets multiplies insets by mRenderScale before passing them to
 * SDLActivity. requestApplyInsets after each resize keeps the insets in step with the current
 * scale.
 */
package dev.soltevo.client;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public class SoltevoSurface extends SDLSurface {
    // Cap the render buffer's short side at 860; the compositor scales it up to the display.
    private static final int MAX_SHORT_SIDE = 860;

    /**
     * Ratio of buffer size to view size; it stays 1.0 until the first applyRenderSize.
     */
    private float mRenderScale = 1.0f;

    public SoltevoSurface(Context context) {
        super(context);
    }

    // Always take the full size offered by the layout.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with a minimum of 0 takes the spec size for EXACTLY and AT_MOST, and 0
        // for UNSPECIFIED.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Deferred to a later message-loop turn, after the current layout pass.
        post(this::applyRenderSize);
    }

    private void applyRenderSize() {
        int shortSide = Math.min(getWidth(), getHeight());
        if (shortSide <= 0) return;
        // Example: a 1080x2400 view gives a scale of 860/1080 ≈ 0.7963 and a buffer of 860x1911.
        if (shortSide > MAX_SHORT_SIDE) {
            mRenderScale = (float) MAX_SHORT_SIDE / shortSide;
            getHolder().setFixedSize(
                    Math.round(getWidth() * mRenderScale),
                    Math.round(getHeight() * mRenderScale));
        } else {
            mRenderScale = 1.0f;
            // At or below the cap, the buffer follows the view size.
            getHolder().setSizeFromLayout();
        }
        // Resends the insets so they use the new mRenderScale.
        requestApplyInsets();
    }

    // Maps view coordinates to surface buffer coordinates before SDL handles the event.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int surfaceW = getWidth();
        int surfaceH = getHeight();
        if (surfaceW <= 0 || surfaceH <= 0) return super.onTouch(v, event);
        Matrix matrix = new Matrix();
        // Example: with mWidth 860 and a view 1080 wide, x = 540 becomes about 430.
        matrix.setScale((float) mWidth / surfaceW, (float) mHeight / surfaceH);
        // The copy is transformed and recycled, so the caller's event is never changed.
        MotionEvent scaled = MotionEvent.obtain(event);
        scaled.transform(matrix);
        boolean handled = super.onTouch(v, scaled);
        scaled.recycle();
        return handled;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        WindowInsets out = super.onApplyWindowInsets(v, insets);
        // Below API 30, nothing is sent to the native side.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Insets combine the system bars and the display cutout.
            Insets i = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            SDLActivity.onNativeInsetsChanged(scale(i.left), scale(i.right),
                    scale(i.top), scale(i.bottom));
        }
        return out;
    }

    private int scale(int v) {
        // Example: a scale of 0.7963 turns a 100-pixel inset into 80.
        return Math.round(v * mRenderScale);
    }

}
