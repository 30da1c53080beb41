/*
 * Runs a frame loop on a plain View. Attaching records the time and requests a draw; each onDraw
 * measures the gap since the last frame, passes it to drawFrame, and requests the next draw for
 * the following display refresh.
 */
package common.ui.base;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * View that draws a frame on every display refresh from attach to detach. drawFrame gets the
 * nanoseconds since the previous frame.
 */
public abstract class RenderSurface extends View {
    public long lastFrame;

    public RenderSurface(Context context) {
        super(context);
    }

    public RenderSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderSurface(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RenderSurface(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract void drawFrame(Canvas canvas, long elapsed);

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starting the clock here makes the first elapsed value the wait since attach, not the
        // time since zero.
        lastFrame = System.nanoTime();
        postInvalidateOnAnimation();
    }

    @Override
    public void onDraw(Canvas canvas) {
        long now = System.nanoTime();
        drawFrame(canvas, now - lastFrame);
        lastFrame = now;
        // Detached views drop the request, so the frames stop at detach.
        postInvalidateOnAnimation();
    }
}
