/*
 * Maps between screen pixels and world units for a touch-driven view and turns gestures into
 * camera changes. Every touch reaches both a GestureDetector, whose scrolls feed panX and panY and
 * whose double taps zoom, and the ScaleGestureDetector owned by ZoomGesture's tracker, whose
 * pinches zoom. A zoom changes scale and offset at once, while a pan waits until the owner calls
 * update().
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.geometry.Point;

/**
 * Camera over a world drawn on a view: world = screen / scale + offset. It is the view's touch
 * listener; dragging pans, pinching and double tapping zoom between minScale and maxScale.
 */
public class Viewport extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    public final View view;
    public final GestureDetector gestureDetector;
    public final ZoomGesture zoomGesture;
    public float scale = 1;
    public float minScale = 0.25f;
    public float maxScale = 4;
    /**
     * World point at the view's top left.
     */
    public Point offset = new Point(0, 0);
    /**
     * Pan in world units, applied by the next update().
     */
    public float panX, panY;

    public Viewport(View view) {
        this.view = view;
        gestureDetector = new GestureDetector(view.getContext(), this);
        // view is assigned first because the tracker's detector reads view.getContext() while
        // ZoomGesture is being built.
        zoomGesture = new ZoomGesture();
        view.setOnTouchListener(this);
    }

    /**
     * Feeds pinch events to a ScaleGestureDetector and zooms about the pinch's focus.
     */
    public class ZoomGesture extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public final Tracker tracker = new Tracker();

        public class Tracker {
            public final ScaleGestureDetector detector = new ScaleGestureDetector(view.getContext(), ZoomGesture.this);

            public void track(MotionEvent event) {
                detector.onTouchEvent(event);
            }
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    /**
     * Multiplies the scale by factor, within minScale and maxScale, keeping the world point under
     * the screen point (x, y) in place.
     */
    public void zoom(float factor, float x, float y) {
        // Example: at scale 1 and offset (0, 0), zoom(2, 100, 50) finds world (100, 50), sets
        // scale 2 and offset (50, 25), so toScreenX(100) is still (100 - 50) · 2 = 100.
        float worldX = toWorldX(x), worldY = y / scale + offset.y;
        // The offset is derived from the clamped scale, so the focus point stays fixed even when a
        // limit cuts the factor short.
        scale = Math.max(minScale, Math.min(maxScale, scale * factor));
        offset = new Point(worldX - x / scale, worldY - y / scale);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        zoomGesture.tracker.track(event);
        // Returning true claims every event, including the down event the detectors need in order
        // to see the rest of the gesture.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is the previous minus the current position, so dragging right by 200 pixels at
        // scale s lowers offset.x by 200 / s once update() runs.
        panX += distanceX / scale;
        panY += distanceY / scale;
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        zoom(2, e.getX(), e.getY());
        return true;
    }

    /**
     * Applies the waiting pan.
     */
    public void update() {
        offset = new Point(offset.x + panX, offset.y + panY);
        panX = 0;
        panY = 0;
    }

    public Point toWorld(Point screen) {
        return new Point(toWorldX(screen.x), screen.y / scale + offset.y);
    }

    public float toWorldX(float screenX) {
        return screenX / scale + offset.x;
    }

    public float toScreenX(float worldX) {
        return (worldX - offset.x) * scale;
    }

    public float toScreenY(float worldY) {
        return (worldY - offset.y) * scale;
    }

    /**
     * The world rectangle on screen, or null when none of it is visible.
     */
    public RectF toScreenRect(float left, float top, float right, float bottom) {
        RectF rect = new RectF(toScreenX(left), toScreenY(top), toScreenX(right), toScreenY(bottom));
        // RectF.intersects requires an overlap of positive area, so a rectangle that only touches
        // the view's edge also gives null.
        return RectF.intersects(rect, new RectF(0, 0, view.getWidth(), view.getHeight())) ? rect : null;
    }

    /**
     * Whether worldY lies within margin world units of the visible height.
     */
    public boolean isInsideY(float worldY, float margin) {
        // Example: with offset.y 100, a height of 640 pixels and scale 2, world y 100 to 420 is
        // visible; with margin 10, 95 counts as inside and 431 does not.
        return worldY >= offset.y - margin && worldY <= offset.y + view.getHeight() / scale + margin;
    }

    /**
     * Draws a dot of radius world units at a world point.
     */
    public void drawPoint(Canvas canvas, Point worldPoint, float radius, Paint paint) {
        canvas.drawCircle(toScreenX(worldPoint.x), toScreenY(worldPoint.y), radius * scale, paint);
    }
}
