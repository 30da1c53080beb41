/*
 * A point tagged with a kind, a variant, an optional audio resource and optional exit data, all
 * fixed at construction.
 */
package app.geometry;

public class Tile extends Point {
    public final int kind;
    public final int variant;
    public final Integer audioResId;
    public final Integer exitKind;
    public final Integer exitVariant;

    public Tile(float x, float y, int kind, int variant, Integer audioResId, Integer exitKind, Integer exitVariant) {
        super(x, y);
        this.kind = kind;
        this.variant = variant;
        this.audioResId = audioResId;
        this.exitKind = exitKind;
        this.exitVariant = exitVariant;
    }

    /**
     * Both exit fields must be set; one alone does not count.
     */
    public boolean hasExit() {
        return exitKind != null && exitVariant != null;
    }
}
