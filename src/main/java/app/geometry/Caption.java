/*
 * A point carrying a caption text and its text size, both fixed at construction.
 */
package app.geometry;

public class Caption extends Point {
    public final String text;
    public final float textSize;

    public Caption(float x, float y, String text, float textSize) {
        super(x, y);
        this.text = text;
        this.textSize = textSize;
    }
}
