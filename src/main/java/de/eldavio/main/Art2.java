/*
 * Plays 256 numbered audio clips one after another, showing a matching image for each clip and
 * mirroring the current index on a selector bar. startTrack is the only place a MediaPlayer is
 * created. It picks the index (random, kept in loop mode, or forced by seekTarget), applies the
 * shared volume and playbackParams, and registers this activity for completion, so onCompletion
 * chains the next track after 300 ms. The paused flag gates startTrack, and pausePlayback,
 * resumePlayback and startTrack all synchronize on the activity. onCreate must assign visView,
 * playbackParams and selectorBar before its first startTrack call.
 */
package de.eldavio.main;

import androidx.core.content.res.ResourcesCompat;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import common.ui.base.BaseActivity;

import de.eldavio.R;

import java.util.Random;

/**
 * Die 256 Aphorismen
 */
public class Art2 extends BaseActivity implements MediaPlayer.OnCompletionListener {
    public PlaybackParams playbackParams;
    public MediaPlayer player;
    /**
     * Gain for both channels. It is read only when startTrack configures a new player, so a fader
     * change is heard from the next track on.
     */
    public float volume = 0.49f;
    /**
     * When true, startTrack keeps trackIndex and the same clip plays again; when false, it draws a
     * new random index.
     */
    public boolean loopMode;
    public int trackIndex;
    public boolean paused;

    public ImageView pauseButton, shuffleButton, repeatButton, visView;
    public SeekBar selectorBar;

    public static final Random random = new Random();
    /**
     * Index released on the selector bar. While it is non-null it overrides trackIndex in
     * startTrack, and onCompletion then pauses and clears it, so a selected clip plays once and
     * stops.
     */
    public Integer seekTarget;
    public int accentColor;

    public Art2() {
        super(R.layout.art2, null, null, "Mit den drei oberen Fadern k\u00f6nnen Sie " +
                "Lautst\u00e4rke, Transposition und Wiedergabegeschwindigkeit der \"256 Aphorismen\" variieren. " +
                "Die Wiedergabe kann mit der Pausetaste unterbrochen werden. Mit dem unteren Fader " +
                "k\u00f6nnen Sie gezielt eine Miniatur anw\u00e4hlen, der mittlere Button aktiviert eine Loop-Wiedergabe " +
                "und der rechte Button erm\u00f6glicht eine zuf\u00e4llige Abfolge der Soundfiles.");
    }

    /**
     * @param activated the button to activate. All other buttons are deactivated
     */
    public final void highlightButton(View activated) {
        // Passing null, as the selector listener does, matches no button and turns all three
        // black.
        for (ImageView button : new ImageView[]{pauseButton, shuffleButton, repeatButton}) {
            button.setColorFilter(button == activated ? accentColor : Color.BLACK);
        }
    }

    /**
     * Stops the play back and changes the visualizer apropriately
     */
    public final synchronized void pausePlayback() {
        // Set first so that any later startTrack, including the delayed one from onCompletion,
        // returns without playing until resumePlayback clears the flag.
        paused = true;
        if (player != null) {
            player.release();
        }
        visView.setImageResource(R.drawable.ic_pause_white);
        visView.setColorFilter(Color.argb(255, 200, 200, 200));
        highlightButton(pauseButton);
    }


    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
        highlightButton(pauseButton);
    }

    public final synchronized void resumePlayback() {
        paused = false;
        startTrack();
    }

    @Override
    public void onClick(View view) {
        if (view == pauseButton) {
            pausePlayback();
        } else if (view == shuffleButton || view == repeatButton) {
            // Both buttons restart playback: the repeat button turns looping on and the shuffle
            // button turns it off.
            loopMode = view == repeatButton;
            resumePlayback();
        } else {
            // Other views go to the base class and return early, so they get no highlight.
            super.onClick(view);
            return;
        }
        highlightButton(view);
    }

    /**
     * Starts a new track, either random or looping one.
     */
    public final synchronized void startTrack() {
        if (!paused) {
            if (player != null) player.release();
            // With loop mode on, trackIndex is kept, so the same track plays again. Otherwise
            // nextInt(256) picks an index from 0 to 255.
            if (!loopMode) trackIndex = random.nextInt(256);

            // This runs after the random pick, so a selector choice wins in shuffle mode as well.
            if (seekTarget != null) trackIndex = seekTarget;

            selectorBar.setProgress(trackIndex);

            visView.clearColorFilter();
            // Image names count from 1 and audio names from 0, so index 0 loads art2vis_1 together
            // with art2audio_0.
            visView.setImageResource(getResources().getIdentifier("art2vis_" + (trackIndex + 1), "raw", getApplicationInfo().packageName));
            Log.d("SPEED", String.valueOf(playbackParams.getSpeed()));
            player = MediaPlayer.create(this, getResources().getIdentifier("art2audio_" + (trackIndex), "raw", getApplicationInfo().packageName));
            // Pitch and speed written into playbackParams by the faders, and the volume below,
            // reach playback only here, on each new player.
            player.setPlaybackParams(playbackParams);
            player.setVolume(volume, volume);
            player.setOnCompletionListener(this);
            player.start();
        }
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // short delay before deciding what happens next
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (seekTarget != null) {
                    pausePlayback();
                    seekTarget = null;
                } else if (loopMode) {
                    startTrack();
                } else {
                    startTrack();
                }
            }
        }, 300L);
    }

    /**
     * Maps integer progress to a float by dividing by 1000, so progress 500 yields 0.5. The
     * constructor sets the start position before attaching itself, so that first setProgress never
     * reaches onValueChange.
     */
    public abstract class ScaledSeekListener implements SeekBar.OnSeekBarChangeListener {
        public ScaledSeekListener(float scaledProgress, SeekBar seekBar) {
            // For example, 0.7071 becomes progress 707.
            seekBar.setProgress((int) (scaledProgress * 1000));
            seekBar.setOnSeekBarChangeListener(this);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            onValueChange(progress / 1000f);
        }

        public abstract void onValueChange(float scaledProgress);

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accentColor = ResourcesCompat.getColor(getResources(), R.color.colorAccent, null);
        visView = findViewById(R.id.vis);
        playbackParams = new PlaybackParams();
        playbackParams.setSpeed(1);
        playbackParams.setPitch(1);
        selectorBar = findViewById(R.id.selector);
        selectorBar.setMax(255);
        // startTrack only touches visView, selectorBar and playbackParams, which are all assigned
        // above, so it can run before the buttons are looked up.
        startTrack();

        new ScaledSeekListener(0.7071f, (SeekBar) findViewById(R.id.volume)) {
            @Override
            public void onValueChange(float scaledProgress) {
                // Squared curve: progress 707 gives 0.707 squared, about 0.5, and progress 1000
                // gives full volume 1.0.
                volume = scaledProgress * scaledProgress;
            }
        };

        new ScaledSeekListener(0.6708f, (SeekBar) findViewById(R.id.pitch)) {
            @Override
            public void onValueChange(float scaledProgress) {
                // Maps 0..1 to pitch 0.1..2.1. The start value 0.6708 squared is about 0.45; times
                // 2 plus 0.1 gives 1.0, which is unchanged pitch.
                float setVal = scaledProgress * scaledProgress * 2.0f + 0.1f;
                playbackParams.setPitch(setVal);
            }
        };

        new ScaledSeekListener(0.6882f, (SeekBar) findViewById(R.id.speed)) {
            @Override
            public void onValueChange(float scaledProgress) {
                // Maps 0..1 to speed 0.1..2.0. The start value 0.6882 squared is about 0.4736;
                // times 1.9 is about 0.9, and plus 0.1 gives 1.0.
                float setVal = scaledProgress * scaledProgress * 1.9f + 0.1f;
                playbackParams.setSpeed(setVal);
            }
        };

        selectorBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the released position counts and progress changes while dragging are
                // ignored, so each drag starts one track.
                seekTarget = seekBar.getProgress();
                highlightButton(null);
                resumePlayback();
            }
        });

        pauseButton = findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        shuffleButton = findViewById(R.id.shuffle);
        shuffleButton.setOnClickListener(this);
        repeatButton = findViewById(R.id.repeat);
        repeatButton.setOnClickListener(this);

        loopMode = false;
        highlightButton(pauseButton);
    }
}
