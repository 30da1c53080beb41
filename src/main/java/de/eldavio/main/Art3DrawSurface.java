/*
 * Square freehand drawing view: touch events build strokes, and drawFrame renders them over white.
 * onTouch starts a Stroke on ACTION_DOWN, extends the top stroke with line segments on
 * ACTION_MOVE, and ends it on ACTION_UP, with the drawing flag linking these steps. The strokes
 * stack is shared between touch handling and drawFrame, which lock it when adding and iterating.
 * Art3Drawer reads strokes and calls drawFrame to render the picture into a bitmap.
 */
package de.eldavio.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import common.ui.base.RenderSurface;

import java.util.Stack;

public class Art3DrawSurface extends RenderSurface implements View.OnTouchListener {

    public Art3DrawSurface(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public Art3DrawSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public Art3DrawSurface(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
    }

    public Art3DrawSurface(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOnTouchListener(this);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height follows width so the view stays square; for example, width 1080 gives 1080 by
        // 1080.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }

    public final Stack<Stroke> strokes = new Stack<>();
    public boolean drawing = false;
    public int penColor = Color.BLACK;

    @Override
    public void drawFrame(Canvas canvas, long timeElapsed) {
        canvas.drawColor(Color.WHITE);
        synchronized (strokes) {
            for (Stroke s : strokes) {
                s.colorPaint.setStrokeWidth(canvas.getWidth() / 80f);
                s.borderPaint.setStrokeWidth(canvas.getWidth() / 40f);
                canvas.drawPath(s.path, s.borderPaint);
                canvas.drawPath(s.path, s.colorPaint);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (drawing) {
                Stroke s = strokes.peek();
                float x = event.getX(), y = event.getY();
                float xDiff = s.lastX - x, yDiff = s.lastY - y;
                // add a point only if it is far enough from the last one
                if (xDiff * xDiff + yDiff * yDiff > Stroke.minSpacing) {
                    s.path.lineTo(x, y);
                    s.lastX = x;
                    s.lastY = y;
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            drawing = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !drawing) {
            drawing = true;
            synchronized (strokes) {
                strokes.add(new Stroke(penColor, event.getX(), event.getY()));
            }
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this
        // listener.
        return true;
    }

    /**
     * One stroke: a path with its own colour paint, while the white border paint is static and
     * shared by all strokes.
     */
    public static class Stroke {
        public Paint colorPaint;

        public Stroke(int color, float x, float y) {
            colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            colorPaint.setColor(color);
            colorPaint.setStyle(Paint.Style.STROKE);
            path = new Path();
            // setLastPoint gives the path its starting point without drawing a segment.
            path.setLastPoint(x, y);
            lastX = x;
            lastY = y;
        }

        public static Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        static {
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStyle(Paint.Style.STROKE);
        }

        public Path path;
        /**
         * Compared against the squared distance between points, not the distance itself.
         */
        public static float minSpacing = 30;
        public float lastX, lastY;
    }

    public void setDrawColor(int paletteColor) {
        penColor = paletteColor;
    }
}
