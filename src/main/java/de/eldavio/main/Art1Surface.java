/*
 * Lets the user join word tiles with wires and plays the joined structure as a chain of audio
 * clips. A long press starts a wire at the nearest free compatible tile or picks up the nearest
 * wire end, dragging moves the loose end and pans near the edges, and lifting attaches it to a
 * tile or discards it. Touch handling and drawFrame share activeWire, cursor, pendingTile, the
 * wire list and placedTiles; lock guards activeWire changes against the per-frame update. Tile
 * coordinates are page fractions multiplied by 210 and 297 to give world positions.
 */
package de.eldavio.main;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import app.geometry.Caption;
import app.geometry.PoemLayout;
import app.geometry.Point;
import app.geometry.Tile;
import common.ui.base.RenderSurface;
import app.ui.Viewport;
import app.ui.Wire;

import de.eldavio.R;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class Art1Surface extends RenderSurface {
    public static final Paint blueStroke = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    public static final Paint greenStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        blueStroke.setColor(Color.BLUE);
        // Outlined, so the bounds boxes don't cover the words drawn inside them.
        blueStroke.setStyle(Paint.Style.STROKE);
        greenStroke.setColor(Color.GREEN);
    }
    /**
     * Holds at most one clip; playAudio releases the previous player before creating the next.
     */
    public MediaPlayer player;
    /**
     * True while a playback walk runs; cleared by the activity's stop button and onPause, and by
     * playSequence when no partner is left.
     */
    public boolean playing;
    /**
     * Tile the wire being dragged is anchored at; canConnect filters candidates against it, and
     * null means no drag.
     */
    public Tile pendingTile;
    /**
     * Screen position of the loose wire end, kept connectorOffset above the finger; drawFrame
     * turns it into world coordinates each frame.
     */
    public Point cursor;
    public Wire activeWire;
    public float connectorOffset;
    public int backgroundColor;
    public float snapRadius;
    public Art1 art1;
    public final Object lock = new Object();
    /**
     * Copy-on-write, so drawFrame and the long-press scan iterate a snapshot while touches add or
     * remove wires.
     */
    public final CopyOnWriteArrayList<Wire> wires = new CopyOnWriteArrayList<>();
    public float dragX = 0.0f;
    public float dragY = 0.0f;
    /**
     * Tiles already used by a wire end; findNearestTile skips them and they get no green
     * highlight.
     */
    public CopyOnWriteArrayList<Tile> placedTiles = new CopyOnWriteArrayList<>();
    public final Viewport camera = new Viewport(this) {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (Art1Surface.this.activeWire != null) {
                // A move only tracks the drag; a lift tries to attach the loose end; other actions
                // are swallowed.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    trackDrag(view, motionEvent);
                } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Subtracting connectorOffset makes the drop point match the drawn loose end
                    // rather than the finger.
                    float screenY = motionEvent.getY() - Art1Surface.this.connectorOffset;
                    Point point = new Point(toWorldX(motionEvent.getX()), screenY / scale + offset.y);

                    // For example a snapRadius of 60 px at scale 2 allows 30 world units, so
                    // squared distances up to 900.
                    Tile target = Art1Surface.findNearestTile(Art1Surface.this, point, Art1Surface.this.snapRadius / Art1Surface.this.camera.scale);

                    // No free compatible tile in reach: the whole wire is dropped and its start
                    // tile freed again.
                    if (target == null) {
                        Toast.makeText(Art1Surface.this.getContext(), "Kein Abschluss möglich", Toast.LENGTH_SHORT).show();
                        Art1Surface.this.placedTiles.remove(Art1Surface.this.activeWire.startTile);
                        Art1Surface.this.wires.remove(Art1Surface.this.activeWire);
                        synchronized (Art1Surface.this.lock) {
                            Art1Surface.this.activeWire = null;
                        }
                    } else {
                        synchronized (Art1Surface.this.lock) {
                            Art1Surface.this.activeWire.setEnd(target.scaled(210.0f, 297.0f));
                            Art1Surface.this.activeWire.endTile = target;
                            Art1Surface.this.activeWire = null;
                        }
                        Art1Surface.this.placedTiles.add(target);
                        Log.d("FOUND", target.variant + " " + target.audioResId);
                        Art1Surface.this.playAudio(target);
                    }
                    // Clears the drag anchor so canConnect again accepts every tile and the
                    // highlights stop.
                    Art1Surface.this.pendingTile = null;
                }
                return true;
            }
            this.gestureDetector.onTouchEvent(motionEvent);
            this.zoomGesture.tracker.track(motionEvent);
            return true;
        }

        // Pans towards the screen edge the finger is near and moves the loose wire end along
        public void trackDrag(View view, MotionEvent motionEvent) {
            // Finger position is normalised to -1..1 across the view and raised to the fifth
            // power, keeping the sign but damping the centre: 90% of the width gives 0.8, and
            // 0.8^5 is about 0.33, while the edge gives 1.
            Art1Surface.this.dragX = (float) Math.pow((motionEvent.getX() / (view.getWidth() / 2.0f)) - 1.0f, 5.0d);
            Art1Surface.this.dragY = (float) Math.pow((motionEvent.getY() / (view.getHeight() / 2.0f)) - 1.0f, 5.0d);
            Art1Surface.this.cursor = new Point(motionEvent.getX(), motionEvent.getY() - Art1Surface.this.connectorOffset);
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (Art1Surface.this.activeWire == null) {
                Point p = new Point(toWorldX(event.getX()), event.getY() / scale + offset.y);

                float snap = Art1Surface.this.snapRadius / Art1Surface.this.camera.scale;
                Tile t = Art1Surface.findNearestTile( Art1Surface.this, p, snap);
                float dmax = Float.MAX_VALUE;
                Wire near = null;
                // Reorients every wire in place, not just the chosen one, then tracks the wire
                // whose end is nearest.
                for (Wire w : Art1Surface.this.wires) {
                    // keep the end nearest to the touch as the loose end
                    if (p.squaredDistance(w.startPoint) < p.squaredDistance(w.endPoint)) {
                        Point pp = w.endPoint;
                        w.endPoint = w.startPoint;
                        w.startPoint = pp;
                        Tile tt = w.endTile;
                        w.endTile = w.startTile;
                        w.startTile = tt;
                    }
                    float d = w.endPoint.squaredDistance(p);
                    if (d < dmax) {
                        dmax = d;
                        near = w;
                    }
                }
                // The wire counts only if its nearest end lies within the snap radius.
                Wire wire = dmax <= (snap * snap) ? near : null;
                float tileDistance = t != null ? t.scaled(210.0f, 297.0f).squaredDistance(p) : 0.0f;
                float wireDistance = wire != null ? wire.endTile.scaled(210.0f, 297.0f).squaredDistance(p) : 0.0f;
                // 0 starts a new wire at tile t, 1 picks up the loose end of the wire, -1 means
                // neither is in reach; when both are, the nearer wins and a tie goes to the wire.
                final int decision = t != null && wire != null? (tileDistance < wireDistance ? 0:1) : t != null ? 0 : wire != null ? 1 : -1;
                switch (decision){
                    case 0:
                        Art1Surface.this.placedTiles.add(t);
                        // The wire starts at the tile's world position; pendingTile then makes
                        // highlights and the drop search check against t.
                        Art1Surface.this.activeWire = new Wire(t.scaled(210.0f, 297.0f), t);
                        Art1Surface.this.cursor = p;
                        Art1Surface.this.wires.add(Art1Surface.this.activeWire);
                        Art1Surface.this.pendingTile = t;
                        // Called with the long-press event so cursor and edge pan are set before
                        // the first move.
                        trackDrag(Art1Surface.this, event);
                        Art1Surface.this.playAudio(t);
                        break;
                    case 1:
                        Art1Surface.this.cursor = wire.endPoint;
                        // The picked-up end's tile is freed, and the fixed start tile becomes the
                        // anchor for compatibility checks.
                        Art1Surface.this.placedTiles.remove(wire.endTile);
                        Art1Surface.this.activeWire = wire;
                        Art1Surface.this.pendingTile = wire.startTile;
                        trackDrag(Art1Surface.this, event);
                        break;
                    default:
                        Toast.makeText(Art1Surface.this.getContext(), "Kein Anschluss möglich", Toast.LENGTH_SHORT).show();
                        break;

                }
            }
        }
    };
    /**
     * Playback entry point; it has an exitKind but no exitVariant, so hasExit is false and
     * playSequence plays its own clip before jumping to the cell of kind 0, variant 3.
     */
    public Tile startTile = new Tile(0.0f, 0.0f, 0, -1, R.raw.art1audio_1, 3, null);

    public Art1Surface(Context context) {
        super(context);
    }

    public Art1Surface(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public Art1Surface(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public Art1Surface(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    /**
     * Two tiles match when one has no exit data and the other a full exit, or one has only
     * exitKind and the other only exitVariant. For example a pending tile with exitKind 3 alone
     * matches a tile with exitVariant 5 alone; two tiles with full exits never match.
     */
    public final boolean canConnect(Tile tile) {
        // while no wire is being drawn every tile is a candidate
        if (this.pendingTile == null) {
            return true;
        }
        if ((tile.exitKind == null && tile.exitVariant == null) && this.pendingTile.hasExit()) {
            return true;
        }
        if ((this.pendingTile.exitKind == null && this.pendingTile.exitVariant == null) && tile.hasExit()) {
            return true;
        }
        if ((tile.exitVariant == null && tile.exitKind != null) && (this.pendingTile.exitVariant != null && this.pendingTile.exitKind == null)) {
            return true;
        }
        return (this.pendingTile.exitVariant == null && this.pendingTile.exitKind != null) && (tile.exitVariant != null && tile.exitKind == null);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            // Fits the 630 by 891 world area (three times 210 by 297) into the view: in a 1080 by
            // 1920 view, scale is min(1.714, 2.155) = 1.714.
            camera.minScale = Math.min(camera.view.getWidth() / 630.0f, camera.view.getHeight() / 891.0f);
            camera.scale = camera.minScale;
            // Allows zooming in to ten times the fitted scale.
            camera.maxScale = camera.scale * 10.0f;
            // Centres the area: with that 1080 by 1920 view the x offset is 0 and the y offset is
            // (1120 - 891) / -2 = -114.5.
            camera.offset = new Point(((camera.view.getWidth() / camera.scale) - 630.0f) / -2.0f, ((camera.view.getHeight() / camera.scale) - 891.0f) / -2.0f);
        }
    }

    /**
     * Returns the nearest cell that canConnect accepts and no wire uses, or null if even that one
     * lies beyond radius; on equal distances the earlier cell wins.
     */
    public static Tile findNearestTile(Art1Surface art1Surface, Point point, float radius) {
        float dmax = Float.MAX_VALUE;
        Tile found = null;
        for (int i = 0; i < PoemLayout.cells.length; i++) {
            Tile c = PoemLayout.cells[i];
            if (art1Surface.canConnect(c) && !art1Surface.placedTiles.contains(c)) {
                float dist = c.scaled(210.0f, 297.0f).squaredDistance(point);
                if (dist < dmax) {
                    dmax = dist;
                    found = c;
                }
            }
        }
        return dmax > (radius * radius) ? null : found;
    }

    @Override
    public void drawFrame(Canvas canvas, long elapsed) {
        canvas.drawColor(this.backgroundColor);
        // Pan and the loose-end update read activeWire under the lock, so a lift cannot null it
        // between the check and setEnd.
        synchronized (this.lock) {
            if (this.activeWire != null) {
                // Pan grows with elapsed and shrinks with zoom: dragX 1 at scale 2 over an elapsed
                // of 16 adds 1.6e-5 to panX.
                this.camera.panX += (this.dragX / this.camera.scale) * 2.0E-6f * elapsed;
                this.camera.panY += ((this.dragY / this.camera.scale) * 2.0E-6f) * elapsed;
            }
            this.camera.update();
            if (this.activeWire != null) {
                this.activeWire.setEnd(this.camera.toWorld(this.cursor));
            }
        }
        // Stroke widths and shadow offset scale with zoom so wires keep the same thickness
        // relative to the page.
        Wire.linePaint.setStrokeWidth(this.camera.scale * 2.0f);
        Wire.shadowPaint.setStrokeWidth(this.camera.scale * 1.2f);
        Wire.shadowOffset.setTranslate(this.camera.scale * 1.2f, 1.2f * this.camera.scale);
        // Phase repeats every 800 ms of uptime; green fades from (128,255,128) towards white and
        // the pulse radius grows from 3 to 9.
        float phase = SystemClock.uptimeMillis() / 800.0f % 1.0f;
        greenStroke.setColor(Color.rgb(((int) (128.0f * phase)) + 128, 255, ((int) (phase * 128.0f)) + 128));

        for (Tile tile : PoemLayout.cells) {
            // Only during a drag, every free tile the anchor may connect to pulses green.
            if (this.pendingTile != null && canConnect(tile) && !this.placedTiles.contains(tile)) {
                this.camera.drawPoint(canvas, tile.scaled(210.0f, 297.0f), (1.0f + phase * 2.0f) * 3.0f, greenStroke);
            }
        }
        for (Tile tile : PoemLayout.cells) {
            this.camera.drawPoint(canvas, tile.scaled(210.0f, 297.0f), 3.0f, blueStroke);
        }
        for (RectF rectF : PoemLayout.bounds) {
            float left = rectF.left * 210.0f;
            float top = 297.0f * rectF.top;
            float right = rectF.right * 210.0f;
            float bottom = rectF.bottom * 297.0f;

            RectF screenRect = this.camera.toScreenRect(left, top, right, bottom);
            if (screenRect != null) {
                canvas.drawRect(screenRect, blueStroke);
            }
        }
        for (Caption caption : PoemLayout.words) {
            // Text size follows zoom; the measured bounds only serve to skip captions outside the
            // view.
            blueStroke.setTextSize(caption.textSize * this.camera.scale);
            float worldX = caption.x * 210.0f;
            float worldY = caption.y * 297.0f;

            Rect rect = new Rect();
            blueStroke.getTextBounds(caption.text, 0, caption.text.length(), rect);

            float screenX = (worldX - this.camera.offset.x) * this.camera.scale;
            float screenY = (worldY - this.camera.offset.y) * this.camera.scale;
            RectF textRect = new RectF(screenX, screenY - rect.height(), rect.width() + screenX, screenY);
            RectF screenBounds = new RectF(0.0f, 0.0f, this.camera.view.getWidth(), this.camera.view.getHeight());
            // A fresh screenBounds is made per caption because intersect shrinks it when the
            // rectangles overlap.
            if (screenBounds.intersect(textRect) || screenBounds.contains(textRect)) {
                float charX = screenX;
                // Characters are drawn one by one; each advance is measured at 100 times the text
                // size, divided back by 100, and the size is then restored for the next character.
                for (int i = 0; i < caption.text.length(); i++) {
                    String character = String.valueOf(caption.text.charAt(i));
                    canvas.drawText(character, charX, screenY, blueStroke);
                    blueStroke.setTextSize(blueStroke.getTextSize() * 100.0f);
                    charX += blueStroke.measureText(character) / 100.0f;
                    blueStroke.setTextSize(blueStroke.getTextSize() / 100.0f);
                }
            }
        }

        for (Wire wire : this.wires) {
            // The wire's x-span is clipped to the visible world width plus one unit each side; a
            // span left empty means the wire is off-screen horizontally.
            float left = Math.max(
                    Math.min(wire.startPoint.x, wire.endPoint.x), camera.toWorldX(0.0f) - 1.0f);
            float right = Math.min(
                    Math.max(wire.startPoint.x, wire.endPoint.x), camera.toWorldX(
                            camera.view.getWidth()) + 1.0f);
            if (right < left) {
                continue;
            } else {
                float dis = right - left;
                float screenWidth = camera.scale * Math.abs(dis);

                Path path = new Path();

                // Wires without a curve, or whose visible span is narrower than 4 world units, are
                // drawn as one straight segment between the end points.
                if (wire.curve == null || screenWidth < camera.scale * 4.0f) {
                    path.setLastPoint(
                            camera.toScreenX(wire.startPoint.x), camera.toScreenY(wire.startPoint.y));
                    path.lineTo(
                            camera.toScreenX(wire.endPoint.x), camera.toScreenY(wire.endPoint.y));

                } else {
                    // About one segment per 5 screen pixels: a 100-pixel span gives 21 steps of
                    // span / 21 each.
                    int steps = (int) ((screenWidth / 5.0f) + 1.0f);
                    float step = Math.abs(dis) / ((float) steps);
                    Point pp = new Point(left, wire.yAt(left));
                    path.setLastPoint(camera.toScreenX(pp.x), camera.toScreenY(pp.y));
                    int i = 0;
                    while (i < steps) {
                        float ni = pp.x + step;
                        Point np = new Point(ni, wire.yAt(ni));

                        // Segments with both ends outside the view vertically are left out of the
                        // path.
                        if (camera.isInsideY(pp.y, 1.0f) || camera.isInsideY(np.y, 1.0f)) {
                            path.lineTo(
                                    camera.toScreenX(np.x), camera.toScreenY(np.y));
                        }
                        i++;
                        pp = np;
                    }
                }
                Path shadow = new Path();
                path.transform(Wire.shadowOffset, shadow);

                canvas.drawPath(shadow, Wire.shadowPaint);
                canvas.drawPath(path, Wire.linePaint);

                camera.drawPoint(canvas, wire.startPoint, 3.0f, Wire.endPaint);
                camera.drawPoint(canvas, wire.endPoint, 3.0f, Wire.endPaint);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        // connectorOffset is 10 mm and snapRadius 8 mm converted to pixels for this display, both
        // read by touch handling.
        this.backgroundColor = ResourcesCompat.getColor(getResources(), R.color.colorBack, null);
        this.connectorOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10.0f, getResources().getDisplayMetrics());
        this.snapRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 8.0f, getResources().getDisplayMetrics());
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        if (this.player != null) {
            this.player.release();
        }
        super.onDetachedFromWindow();
    }

    public void setCallback(Art1 art1) {
        this.art1 = art1;
    }

    public final void playAudio(Tile tile) {
        // A null tile or one without audio leaves the current clip playing.
        if (tile != null && tile.audioResId != null) {
            if (this.player != null) {
                this.player.release();
            }
            this.player = MediaPlayer.create(getContext(), tile.audioResId);
            this.player.start();
        }
    }

    /**
     * For a wired tile with an exit the partner's audio plays first, then the tile's own, then
     * moveOn continues the walk.
     */
    public final void playSequence(Tile tile) {
        MediaPlayer.OnCompletionListener moveOn = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Tiles without exitKind continue over their wire to the partner, and playback
                // ends when there is none; otherwise the walk jumps to the cell with the same kind
                // whose variant equals exitKind.
                if (tile.exitKind == null) {
                    Tile p = Art1Surface.this.findPartner(tile);
                    if (p == null) {
                        Art1Surface.this.playing = false;
                        Art1Surface.this.art1.updateButton();
                        return;
                    }
                    Art1Surface.this.playSequence(p);
                    return;
                }
                Art1Surface.this.playSequence(Art1Surface.findTile(Art1Surface.this, tile.kind, tile.exitKind));
            }
        }
        ;
        MediaPlayer.OnCompletionListener playOwn = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (tile.audioResId == null) {
                    // moveOn ignores its argument, so null is passed.
                    moveOn.onCompletion(null);
                    return;
                }
                Art1Surface.this.playAudio(tile);
                Art1Surface.this.player.setOnCompletionListener(moveOn);
            }
        };
        // Only a tile with a full exit plays its partner's clip first.
        if (tile.hasExit()) {
            Tile b = findPartner(tile);
            if (b != null) {
                playAudio(b);
                this.player.setOnCompletionListener(playOwn);
                return;
            }
        }
        playOwn.onCompletion(null);
    }

    /**
     * Returns the other end of the first wire touching tile, compared by identity; a tile on
     * several wires only ever reaches the first.
     */
    public final Tile findPartner(Tile tile) {
        Iterator<Wire> it = this.wires.iterator();

        while (it.hasNext()) {
            Wire w = it.next();
            if (w.startTile == tile) {
                return w.endTile;
            }
            if (w.endTile == tile) {
                return w.startTile;
            }
        }
        return null;
    }

    public static Tile findTile(Art1Surface art1Surface, int kind, int variant) {

        for (Tile next : PoemLayout.cells) {
            if (next.kind == kind && next.variant == variant) {
                return next;
            }
        }
        return null;
    }
}
