/*
 * Robolectric tests that drive the Art1 poem screen only through touches, button clicks and looper
 * time, then check the surface's wires, placed tiles, camera and media player, along with pixels
 * of rendered frames. Helpers scale PoemLayout fractions by 210 and 297 into world units and then
 * use the surface's camera to get screen pixels, so touches land on tiles wherever the camera
 * points.
 */
package de.eldavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.geometry.PoemLayout;
import app.geometry.Point;
import app.geometry.Tile;
import app.ui.Viewport;
import app.ui.Wire;
import de.eldavio.R;

/**
 * NATIVE graphics mode renders real pixels for the colour checks; the qualifiers give a 720 × 1280
 * pixel screen, whose centre x of 360 the pinch uses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Art1Test {
    // Cells of PoemLayout: the start's exit, the entrance and exit of the second block, the
    // entrance of the third, the first block's slot, a loose word.
    static final Tile startExit = PoemLayout.cells[0], entrance2 = PoemLayout.cells[4], exit2 = PoemLayout.cells[5],
            entrance3 = PoemLayout.cells[6], slot1 = PoemLayout.cells[2], loose = PoemLayout.cells[8];

    ActivityController<Art1> controller;
    Art1 art1;
    Art1Surface surface;

    @Before
    public void open() {
        // Every clip reports a length of 300 ms, so clips end on a known schedule once the looper
        // is idled.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        controller = Robolectric.buildActivity(Art1.class).setup();
        art1 = controller.get();
        surface = art1.surface;
    }

    float screenX(Point world) {
        return surface.camera.toScreenX(world.x);
    }

    float screenY(Point world) {
        return surface.camera.toScreenY(world.y);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void longPress(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Idling past the long-press timeout lets the GestureDetector's delayed long-press message
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
    }

    void touch(int action, float x, float y) {
        touch(surface, action, x, y);
    }

    void longPress(float x, float y) {
        longPress(surface, x, y);
    }

    /**
     * Drags the loose end so that it lands on the screen point (x, y), then releases it.
     */
    void release(float x, float y) {
        touch(MotionEvent.ACTION_MOVE, x, y + surface.connectorOffset);
        touch(MotionEvent.ACTION_UP, x, y + surface.connectorOffset);
    }

    void wire(Tile from, Tile to) {
        // Scaling by 210 and 297 per page turns layout fractions into the world coordinates the
        // camera maps.
        Point a = from.scaled(210, 297), b = to.scaled(210, 297);
        longPress(screenX(a), screenY(a));
        release(screenX(b), screenY(b));
    }

    /**
     * Two fingers around (360, 500) move apart from halfSpan to endHalfSpan pixels either side.
     */
    void pinch(int halfSpan, int endHalfSpan) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = 500;
        }
        // Example pinch(200, 300): step 0 puts the fingers at 160 and 560, steps 1 to 10 spread
        // them to 60 and 660, and step 11, with span 310, lifts the second finger at the clamped
        // 300.
        for (int span = halfSpan, step = 0; span <= endHalfSpan + 10; span += 10, step++) {
            coords[0].x = 360 - Math.min(span, endHalfSpan);
            coords[1].x = 360 + Math.min(span, endHalfSpan);
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : span > endHalfSpan ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                // The first finger goes down alone before the two-pointer event, as in a real
                // gesture.
                surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
            }
            surface.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        // The final up, a second later, ends the gesture so that later touches start fresh.
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 1, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    Bitmap frame() {
        Bitmap bitmap = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        // 16 ms stands for one frame; the bitmap matches the surface's size, so screen coordinates
        // index it directly.
        surface.drawFrame(new Canvas(bitmap), 16_000_000L);
        return bitmap;
    }

    /**
     * The glow is full green, fading towards white; the background is a light grey.
     */
    static boolean green(int pixel) {
        return Color.green(pixel) == 255;
    }

    static boolean blue(int pixel) {
        // Requiring blue to exceed red by more than 60 separates the box colour from the grey
        // background and the dark wire.
        return Color.blue(pixel) > Color.red(pixel) + 60;
    }

    @Test
    public void longPressWiresTilesThatMayJoin() {
        Point a = exit2.scaled(210, 297);
        // Pressing an exit starts a wire there and creates the player.
        longPress(screenX(a), screenY(a));
        assertNotNull(surface.activeWire);
        assertSame(exit2, surface.activeWire.startTile);
        assertNotNull(surface.player);
        // While the wire is dragged, the entrances glow and the other exit does not.
        touch(MotionEvent.ACTION_MOVE, screenX(a) + 20, screenY(a) + 20);
        // The small move keeps the drag going, so this frame is drawn with the wire loose and the
        // glow showing.
        Bitmap bitmap = frame();
        Point e = entrance3.scaled(210, 297), x = startExit.scaled(210, 297);
        assertTrue(green(bitmap.getPixel((int) screenX(e), (int) screenY(e))));
        assertFalse(green(bitmap.getPixel((int) screenX(x), (int) screenY(x))));

        Point b = entrance3.scaled(210, 297);
        release(screenX(b), screenY(b));
        assertNull(surface.activeWire);
        assertSame(entrance3, surface.wires.get(0).endTile);
        assertTrue(surface.placedTiles.contains(entrance3));
        assertEquals(clip(entrance3.audioResId), shadowOf(surface.player).getDataSource());
        assertTrue(surface.player.isPlaying());

        // A wire dropped where nothing may join is removed.
        wire(startExit, slot1);
        assertEquals("Kein Abschluss möglich", ShadowToast.getTextOfLatestToast());
        assertEquals(1, surface.wires.size());
        // startExit was never joined, so it stays out of placedTiles.
        assertFalse(surface.placedTiles.contains(startExit));

        // Nothing in reach of a long press.
        longPress(screenX(new Point(600, 880)), screenY(new Point(600, 880)));
        // The press at world (600, 880), on the lower right page away from every tile and wire
        // end, finds nothing to start from.
        assertEquals("Kein Anschluss möglich", ShadowToast.getTextOfLatestToast());
        // Ends the gesture, because the refused press leaves the finger down.
        touch(MotionEvent.ACTION_UP, 0, 0);

        // A long press near a wire's end picks that end up again.
        longPress(screenX(b), screenY(b));
        // b is the first wire's loose end on entrance3, so the press lifts that end, keeping exit2
        // as the fixed side and freeing entrance3.
        assertSame(surface.wires.get(0), surface.activeWire);
        assertSame(exit2, surface.pendingTile);
        assertFalse(surface.placedTiles.contains(entrance3));
    }

    @Test
    public void connectionRules() {
        // pendingTile is the fixed end's tile, so each pair reads from and to. Exits take
        // entrances and slots take loose words in both directions; like with like, loose to
        // entrance and slot to exit are refused.
        Tile[][] allowed = {{exit2, entrance3}, {entrance3, exit2}, {slot1, loose}, {loose, slot1}};
        Tile[][] refused = {{exit2, startExit}, {entrance2, entrance3}, {loose, entrance3}, {slot1, exit2}, {loose, loose}};
        for (Tile[] pair : allowed) {
            surface.pendingTile = pair[0];
            assertTrue(surface.canConnect(pair[1]));
        }
        for (Tile[] pair : refused) {
            surface.pendingTile = pair[0];
            assertFalse(surface.canConnect(pair[1]));
        }
    }

    @Test
    public void dragPansZoomsAndDrawsWhereTheCameraPuts() {
        Viewport camera = surface.camera;
        wire(startExit, entrance2);
        Wire wire = surface.wires.get(0);
        float midX = (wire.startPoint.x + wire.endPoint.x) / 2;
        Bitmap bitmap = frame();
        // The sagging wire and a block's box are drawn where the camera puts them.
        assertTrue(Color.red(bitmap.getPixel((int) camera.toScreenX(midX), (int) camera.toScreenY(wire.yAt(midX)))) < 100);
        float boxLeft = PoemLayout.bounds[1].left * 210, boxMid = PoemLayout.bounds[1].centerY() * 297;
        assertTrue(blue(bitmap.getPixel((int) camera.toScreenX(boxLeft), (int) camera.toScreenY(boxMid))));

        float offsetX = camera.offset.x;
        // The drag moves 200 pixels right in 20-pixel steps; onScroll measures from the down
        // point, so the whole 200 counts once the slop is passed.
        touch(MotionEvent.ACTION_DOWN, 200, 500);
        for (int x = 220; x <= 400; x += 20) {
            touch(MotionEvent.ACTION_MOVE, x, 500);
        }
        touch(MotionEvent.ACTION_UP, 400, 500);
        // A frame is drawn before offset is read, since pans reach offset only through update().
        bitmap = frame();
        assertEquals(offsetX - 200 / camera.scale, camera.offset.x, 0.5f);
        assertTrue(blue(bitmap.getPixel((int) camera.toScreenX(boxLeft), (int) camera.toScreenY(boxMid))));

        // Pinching the fingers apart to 600 pixels zooms in; the detector starts past its slop.
        float scale = camera.scale;
        pinch(200, 300);
        // Going from 400 to 600 pixels is a span ratio of 1.5, the upper bound.
        assertTrue(camera.scale > 1.2f * scale && camera.scale < 1.5f * scale);

        scale = camera.scale;
        for (int i = 0; i < 5; i++) {
            // A second of idle between rounds keeps each pair of taps from joining the previous
            // ones, and the 50 ms gaps fall within the double-tap timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                touch(action, 300, 300);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            if (i == 0) {
                assertEquals(2 * scale, camera.scale, 1e-3f);
            }
        }
        // The clamp in zoom stops the later doublings at maxScale.
        assertEquals(camera.maxScale, camera.scale, 1e-3f);
    }

    static DataSource clip(int resId) {
        // The player is expected to receive android.resource URIs of the app package with the
        // numeric raw id.
        return DataSource.toDataSource("android.resource://de.eldavio/" + resId);
    }

    @Test
    public void playWalksTheWiredStructure() {
        wire(startExit, entrance2);
        // One second lets the clip played on wiring finish before the walk starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ImageButton button = art1.findViewById(R.id.eb1);
        button.performClick();
        assertTrue(surface.playing);
        assertEquals(R.drawable.ic_stop_white, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The start's clip, then across the wire to the second block's entrance, which jumps to
        // its exit; that exit has no wire, so the walk ends.
        List<DataSource> walk = new ArrayList<>();
        // Each clip lasts 300 ms, so 310 ms of idle advances the walk by one clip; the cap of 8
        // ends the loop if playing never stops.
        for (int i = 0; i < 8 && surface.playing; i++) {
            walk.add(shadowOf(surface.player).getDataSource());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(310));
        }
        assertFalse(surface.playing);
        // art1audio_1 plays for the start even though its tile has no clip of its own.
        assertEquals(List.of(clip(R.raw.art1audio_1), clip(entrance2.audioResId), clip(exit2.audioResId)), walk);
        assertEquals(R.drawable.ic_play_arrow_white, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        // Stopping mid-walk and pausing the activity while playing must both release the player,
        // which the END state shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        button.performClick();
        assertFalse(surface.playing);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(surface.player).getState());

        button.performClick();
        controller.pause();
        assertFalse(surface.playing);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(surface.player).getState());
    }
}
