/*
 * Models one cable: the constructor fixes the start, setEnd refits the sag curve on every move of
 * the loose end, and yAt samples that curve. The static paints and matrix are shared by all wires.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import app.geometry.LinearSystem;
import app.geometry.Point;
import app.geometry.Tile;

/**
 * A cable from a start tile to an end point, sagging between its ends as a parabola.
 */
public class Wire {
    public static final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint endPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Moves the shadow beside the line; set each frame.
     */
    public static final Matrix shadowOffset = new Matrix();

    static {
        linePaint.setColor(Color.rgb(40, 40, 40));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        shadowPaint.setColor(Color.argb(80, 0, 0, 0));
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeCap(Paint.Cap.ROUND);
        endPaint.setColor(Color.rgb(40, 40, 40));
    }

    public Point startPoint, endPoint;
    public Tile startTile, endTile;
    /**
     * Coefficients a, b, c of y = a x² + b x + c, or null while the ends are too close sideways.
     */
    public float[] curve;

    public Wire(Point start, Tile startTile) {
        this.startPoint = start;
        // Both ends start together, so curve stays null until setEnd moves the end at least 1 unit
        // sideways.
        this.endPoint = start;
        this.startTile = startTile;
    }

    /**
     * Moves the loose end; the curve passes through both ends and hangs a quarter of their
     * horizontal distance below their middle.
     */
    public void setEnd(Point end) {
        endPoint = end;
        float width = Math.abs(end.x - startPoint.x);
        // With the ends nearly above each other, the three x values almost coincide and the 3 × 3
        // system would be nearly singular.
        if (width < 1) {
            curve = null;
            return;
        }
        float midX = (startPoint.x + end.x) / 2;
        // Because y grows downwards, adding width / 4 lowers the middle. Example: ends (0, 0) and
        // (100, 0) give middle (50, 25) and the curve -0.01 x² + x.
        float midY = (startPoint.y + end.y) / 2 + width / 4;
        curve = LinearSystem.solve(new float[][]{
                {startPoint.x * startPoint.x, startPoint.x, 1},
                {midX * midX, midX, 1},
                {end.x * end.x, end.x, 1}
        }, new float[]{startPoint.y, midY, end.y});
    }

    public float yAt(float x) {
        // Horner form of a x² + b x + c; requires a non-null curve.
        return (curve[0] * x + curve[1]) * x + curve[2];
    }
}
