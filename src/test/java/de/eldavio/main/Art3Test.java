/*
 * Robolectric tests of the Art3 collage screen. They cover a queue of trio photos shown in a
 * preview, dropping photos onto a field where they snap edge to edge, rotation, emptying the
 * field, and adding drawings from Art3Drawer through the application's Globals. Touches reuse
 * Art1Test's helpers, and frames are drawn by hand wherever placing or panning waits for one.
 */
package de.eldavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.geometry.Point;
import de.eldavio.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Art3Test {
    ActivityController<Art3> controller;
    Art3 art3;
    Art3Surface surface;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(Art3.class).setup();
        art3 = controller.get();
        surface = art3.findViewById(R.id.surface);
    }

    void touch(int action, float x, float y) {
        Art1Test.touch(surface, action, x, y);
    }

    void longPress(float x, float y) {
        Art1Test.longPress(surface, x, y);
    }

    float previewX() {
        // The preview's centre in surface coordinates is the bottom bar's position, plus the
        // image's position inside the bar, plus half the image's size.
        return surface.bottomBar.getX() + surface.previewImage.getX() + surface.previewImage.getWidth() / 2f;
    }

    float previewY() {
        return surface.bottomBar.getY() + surface.previewImage.getY() + surface.previewImage.getHeight() / 2f;
    }

    void frame(long elapsed) {
        // The 100 × 100 bitmap is only a drawing target; the tests read the surface's state, not
        // pixels.
        surface.drawFrame(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)), elapsed);
    }

    /**
     * Long-presses the preview, drags the picked photo to (x, y) and releases it there.
     */
    Art3Surface.Photo drop(float x, float y) {
        longPress(previewX(), previewY());
        Art3Surface.Photo photo = surface.selected;
        touch(MotionEvent.ACTION_MOVE, x, y);
        // A photo is placed during a frame, so one frame must run between the move and the
        // release; a release with no frame sends the photo back to the queue.
        frame(0);
        touch(MotionEvent.ACTION_UP, x, y);
        // The bottom bar slides back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return photo;
    }

    int previewResId() {
        return shadowOf(((BitmapDrawable) surface.previewImage.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void placesTriosFromTheQueue() {
        // The preview shows art3trio_33, the first of the 33 queued trios.
        assertEquals(33, surface.unplaced.size());
        assertEquals(R.raw.art3trio_33, previewResId());
        // A tap without a long press steps the preview on to the next queued photo.
        touch(MotionEvent.ACTION_DOWN, previewX(), previewY());
        touch(MotionEvent.ACTION_UP, previewX(), previewY());
        assertEquals(R.raw.art3trio_32, previewResId());

        Art3Surface.Photo first = drop(200, 300);
        assertEquals(R.raw.art3trio_31, previewResId());
        assertNull(surface.selected);
        // The first drop lands exactly where it was released, so at the start field positions and
        // screen positions agree.
        assertEquals(new Point(200, 300), surface.placed.get(first));
        // Dropped 20 units beside the first, it snaps edge to edge.
        Art3Surface.Photo second = drop(520, 310);
        // Snapping to x 500 puts the second photo 300 units right of the first, and its y of 310
        // is pulled to the first's 300.
        assertEquals(new Point(500, 300), surface.placed.get(second));
        // Dropped over the first, it goes to the end of the queue.
        Art3Surface.Photo third = drop(250, 300);
        assertFalse(surface.placed.containsKey(third));
        assertSame(third, surface.unplaced.peekLast());

        // A placed photo is picked up again and, held at the right edge, pans the field.
        longPress(200, 300);
        assertSame(first, surface.selected);
        // The pointer sits on the last pixel column, at the right edge where holding a photo pans
        // the field.
        touch(MotionEvent.ACTION_MOVE, surface.getWidth() - 1, 300);
        frame(16_000_000L);
        // One 16 ms frame pans about 32 units, or 2 per millisecond.
        assertEquals(32, surface.gestureListener.offset.x, 1);
        touch(MotionEvent.ACTION_UP, surface.getWidth() - 1, 300);
        assertNull(surface.selected);

        // Picked and let go before a frame places it, it goes back to the end of the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The preceding idle lets the bar slide back before the preview is pressed.
        longPress(previewX(), previewY());
        Art3Surface.Photo quick = surface.selected;
        touch(MotionEvent.ACTION_UP, previewX(), previewY());
        assertNull(surface.selected);
        assertSame(quick, surface.unplaced.peekLast());
    }

    @Test
    public void snapsOnlyWithin30Units() {
        Art3Surface.Photo first = drop(200, 300);
        Art3Surface.Photo other = surface.unplaced.peekFirst();
        // x 531 is 31 units from the edge at 500, so it is kept, while y 329 is 29 units from 300
        // and snaps.
        assertEquals(new Point(531, 300), other.place(new Point(531, 329)));
        assertTrue(other.place(new Point(531, 329)).free);
        // At x 460 the photo would overlap the first, so that position is not free.
        assertFalse(other.place(new Point(460, 300)).free);
        // Trying positions leaves the first photo placed.
        assertTrue(surface.placed.containsKey(first));
    }

    @Test
    public void rotatedPreviewGivesItsTurnToThePickedPhoto() {
        View rotate = art3.findViewById(R.id.rot);
        rotate.performClick();
        assertEquals(90, surface.previewImage.getRotation(), 0);
        rotate.performClick();
        assertEquals(180, surface.previewImage.getRotation(), 0);
        // The photo taken from the preview after two quarter turns carries 180 degrees.
        assertEquals(180, drop(200, 300).rotation, 0);
    }

    @Test
    public void refreshAsksThenEmptiesTheField() {
        drop(200, 300);
        // Negative keeps the field and positive empties it; either way the queue stays at 32, so
        // cleared photos do not return to it.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            art3.findViewById(R.id.eb1).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Soll die Zeichenebene geleert werden?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            // Idling lets the dialog's button handling, which AlertDialog posts to the main
            // looper, run before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE ? 1 : 0, surface.placed.size());
            assertEquals(32, surface.unplaced.size());
        }
    }

    @Test
    public void drawerAddsADrawingToTheQueueOnce() {
        art3.findViewById(R.id.add).performClick();
        Intent intent = shadowOf(art3).getNextStartedActivity();
        assertEquals(Art3Drawer.class.getName(), intent.getComponent().getClassName());
        Globals globals = (Globals) art3.getApplication();

        // Done with nothing drawn saves nothing; the back key discards a drawing.
        Art3Drawer empty = Robolectric.buildActivity(Art3Drawer.class, intent).setup().get();
        empty.findViewById(R.id.back).performClick();
        assertTrue(empty.isFinishing());
        Art3Drawer discarded = Robolectric.buildActivity(Art3Drawer.class, intent).setup().get();
        draw(discarded, 10, 10, 100, 100);
        discarded.onBackPressed();
        assertTrue(discarded.isFinishing());
        assertTrue(globals.bitmaps.isEmpty());

        // Art3 is paused, as it would be behind the drawer, so the drawing arrives on the next
        // resume.
        controller.pause();
        Art3Drawer drawer = Robolectric.buildActivity(Art3Drawer.class, intent).setup().get();
        draw(drawer, 10, 10, 100, 100);
        Art3DrawSurface.Stroke stroke = drawer.drawSurface.strokes.peek();
        // The 2-pixel step is too short to count, so the stroke ends at x 100.
        assertEquals(100, stroke.lastX, 0);
        assertEquals(Art3Drawer.palette[0], stroke.colorPaint.getColor());
        View color = drawer.findViewById(R.id.color);
        // Each click moves to the next of three palette colours and wraps from the third back to
        // the first.
        for (int i = 1; i <= 3; i++) {
            color.performClick();
            assertEquals(Art3Drawer.palette[i % 3], drawer.drawSurface.penColor);
        }
        // Here the bar's back button saves the drawing into globals.bitmaps.
        drawer.findViewById(R.id.back).performClick();
        assertTrue(drawer.isFinishing());
        assertEquals(1, globals.bitmaps.size());
        Bitmap drawing = globals.bitmaps.get(0);

        // Two resumes add the drawing only once (33 + 1 = 34), at the front of the queue, so the
        // preview shows it.
        controller.resume().pause().resume();
        assertSame(drawing, surface.unplaced.peekFirst().bitmap);
        assertSame(drawing, ((BitmapDrawable) surface.previewImage.getDrawable()).getBitmap());
        assertEquals(34, surface.unplaced.size());

        // On low memory, Globals drops the drawings it holds.
        globals.onLowMemory();
        assertTrue(globals.bitmaps.isEmpty());
    }

    /**
     * A stroke from (x0, y0) to (x1, y1), with a step too short to count in between.
     */
    static void draw(Art3Drawer drawer, float x0, float y0, float x1, float y1) {
        Art1Test.touch(drawer.drawSurface, MotionEvent.ACTION_DOWN, x0, y0);
        Art1Test.touch(drawer.drawSurface, MotionEvent.ACTION_MOVE, x1, y1);
        Art1Test.touch(drawer.drawSurface, MotionEvent.ACTION_MOVE, x1 + 2, y1 + 2);
        Art1Test.touch(drawer.drawSurface, MotionEvent.ACTION_UP, x1 + 2, y1 + 2);
    }
}
