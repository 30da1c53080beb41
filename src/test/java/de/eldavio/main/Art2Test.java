/*
 * Robolectric tests of the Art2 player screen. They drive its buttons and seek bars, then check
 * the current MediaPlayer, the track index, the shown image and the colour filters that mark pause
 * mode. Each test opens a new activity, which starts a random clip at once.
 */
package de.eldavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import de.eldavio.R;

@RunWith(RobolectricTestRunner.class)
public class Art2Test {
    Art2 art2;

    @Before
    public void open() {
        // Clips last 300 ms, and finishClip's idle is sized around that.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        art2 = Robolectric.buildActivity(Art2.class).setup().get();
    }

    DataSource clip(int track) {
        // Clips are looked up by resource name, art2audio_ followed by the track number.
        return DataSource.toDataSource("android.resource://de.eldavio/" + art2.getResources().getIdentifier("art2audio_" + track, "raw", "de.eldavio"));
    }

    int shownImage() {
        return shadowOf(art2.visView.getDrawable()).getCreatedFromResId();
    }

    /**
     * Lets the clip end and the 300 ms pause after it pass.
     */
    static void finishClip() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    void assertPlaying(int track) {
        assertEquals(clip(track), shadowOf(art2.player).getDataSource());
        assertTrue(art2.player.isPlaying());
        assertEquals(track, art2.selectorBar.getProgress());
        // The image for track t is art2vis_(t + 1), one above the clip's number.
        assertEquals(art2.getResources().getIdentifier("art2vis_" + (track + 1), "raw", "de.eldavio"), shownImage());
        assertNull(art2.visView.getColorFilter());
    }

    void assertPaused() {
        assertTrue(art2.paused);
        // END means the player was released, not merely paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(art2.player).getState());
        assertEquals(R.drawable.ic_pause_white, shownImage());
        assertNotNull(art2.visView.getColorFilter());
        assertNotNull(art2.pauseButton.getColorFilter());
        // The pause button's filter must differ from the repeat button's, so the active mode can
        // be seen.
        assertNotEquals(art2.pauseButton.getColorFilter(), art2.repeatButton.getColorFilter());
    }

    @Test
    public void opensPlayingARandomClip() {
        assertPlaying(art2.trackIndex);
    }

    @Test
    public void pauseRepeatAndShuffle() {
        art2.pauseButton.performClick();
        assertPaused();

        // Repeat resumes from pause on the same track, and each finished clip starts again on a
        // new MediaPlayer.
        art2.repeatButton.performClick();
        int track = art2.trackIndex;
        assertPlaying(track);
        MediaPlayer first = art2.player;
        finishClip();
        assertNotEquals(first, art2.player);
        assertPlaying(track);

        // Shuffle picks trackIndex anew, and the clip that follows also gets a new player.
        art2.shuffleButton.performClick();
        MediaPlayer shuffled = art2.player;
        assertPlaying(art2.trackIndex);
        finishClip();
        assertNotEquals(shuffled, art2.player);
        assertPlaying(art2.trackIndex);
    }

    @Test
    public void selectorPlaysTheChosenTrackOnce() {
        art2.selectorBar.setProgress(255);
        // setProgress alone does not end a touch, so onStopTrackingTouch is called directly to
        // stand for the user letting go.
        shadowOf(art2.selectorBar).getOnSeekBarChangeListener().onStopTrackingTouch(art2.selectorBar);
        assertPlaying(255);
        finishClip();
        assertPaused();
        assertNull(art2.seekTarget);
        // The next start keeps the track only because loop mode keeps it.
        art2.repeatButton.performClick();
        assertPlaying(255);
    }

    @Test
    public void fadersSetWhatTheNextClipStartsWith() {
        ((SeekBar) art2.findViewById(R.id.volume)).setProgress(500);
        ((SeekBar) art2.findViewById(R.id.pitch)).setProgress(1000);
        ((SeekBar) art2.findViewById(R.id.speed)).setProgress(0);
        // The volume fader is not applied to the clip already playing; it takes effect once
        // shuffle starts a new clip.
        assertNotEquals(0.25f, shadowOf(art2.player).getLeftVolume(), 1e-4f);
        art2.shuffleButton.performClick();
        // Progress 500, 1000 and 0 give volume 0.25, pitch 2.1 and speed 0.1.
        assertEquals(0.25f, shadowOf(art2.player).getLeftVolume(), 1e-4f);
        assertEquals(2.1f, art2.playbackParams.getPitch(), 1e-4f);
        assertEquals(0.1f, art2.playbackParams.getSpeed(), 1e-4f);
    }
}
