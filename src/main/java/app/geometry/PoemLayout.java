/*
 * Fixed layout data for the poem screen in three tables: tiles that can be wired, boxes drawn
 * around blocks, and word captions. Positions are page fractions, which the tests scale by 210 and
 * 297 into world units.
 */
package app.geometry;

import android.graphics.RectF;

import de.eldavio.R;

/**
 * The poem's layout on a world of 3 × 3 A4 pages. Positions are fractions of a page. A tile's
 * kind is its block and its variant its place in the block: an entrance has only exitKind, the
 * variant that the walk jumps to; an exit has only exitVariant; a slot has both; a loose word has
 * neither.
 */
public final class PoemLayout {
    /**
     * Block 1 runs entrance, slot and exit along y 0.8, blocks 2 and 3 are entrance and exit
     * pairs, and the start tile has no clip of its own.
     */
    public static final Tile[] cells = {
            // The start's exit, beside "immer weiter".
            new Tile(0.3f, 0.3f, 0, 3, null, null, 0),
            new Tile(0.4f, 0.8f, 1, 0, R.raw.art1audio_2, 1, null),
            new Tile(0.9f, 0.8f, 1, 1, R.raw.art1audio_3, 2, 0),
            new Tile(1.4f, 0.8f, 1, 2, R.raw.art1audio_4, null, 0),
            new Tile(0.6f, 1.5f, 2, 0, R.raw.art1audio_5, 1, null),
            new Tile(1.1f, 1.5f, 2, 1, R.raw.art1audio_6, null, 0),
            new Tile(1.2f, 2.2f, 3, 0, R.raw.art1audio_7, 1, null),
            new Tile(1.7f, 2.2f, 3, 1, R.raw.art1audio_8, null, 0),
            new Tile(2.3f, 1.0f, 4, 0, R.raw.art1audio_9, null, null),
            new Tile(2.3f, 1.4f, 4, 1, R.raw.art1audio_10, null, null),
    };

    /**
     * bounds[i] encloses the tiles of block i + 1, starting 0.1 left of and 0.1 above that block's
     * first tile.
     */
    public static final RectF[] bounds = {
            new RectF(0.3f, 0.7f, 1.8f, 0.88f),
            new RectF(0.5f, 1.4f, 1.6f, 1.58f),
            new RectF(1.1f, 2.1f, 2.2f, 2.28f),
    };

    /**
     * words[i] sits 0.03 right of and 0.01 below cells[i], so captions follow the cell order.
     */
    public static final Caption[] words = {
            new Caption(0.33f, 0.31f, "immer weiter", 16),
            new Caption(0.43f, 0.81f, "Ich gehe", 16),
            new Caption(0.93f, 0.81f, "den Weg", 16),
            new Caption(1.43f, 0.81f, "und sehe", 16),
            new Caption(0.63f, 1.51f, "das Licht", 16),
            new Caption(1.13f, 1.51f, "im Wasser", 16),
            new Caption(1.23f, 2.21f, "die Stille", 16),
            new Caption(1.73f, 2.21f, "am Ende", 16),
            new Caption(2.33f, 1.01f, "langsam", 16),
            new Caption(2.33f, 1.41f, "leise", 16),
    };
}
