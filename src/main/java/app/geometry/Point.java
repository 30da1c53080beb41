/*
 * A mutable 2D float point whose equality compares both coordinates exactly.
 */
package app.geometry;

public class Point {
    public float x;
    public float y;

    public Point(float xx, float yy) {
        this.x = xx;
        this.y = yy;
    }

    public Point scaled(float xFactor, float yFactor) {
        return new Point(this.x * xFactor, this.y * yFactor);
    }

    /**
     * Skips the square root, which is enough for comparing distances against squared radii.
     */
    public float squaredDistance(Point b) {
        float dx = b.x - this.x;
        float dy = b.y - this.y;
        return dx * dx + dy * dy;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Point) {
            Point p = (Point) o;

            if (p.x == this.x && p.y == this.y) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Truncated product of the coordinates: equal points share a hash, but (2,3) and (1,6)
        // both give 6.
        return (int) (this.x * this.y);
    }
}
