/*
 * Hosts the wiring surface and a play/stop button that starts or halts audio playback of the wired
 * structure from the surface's start tile. The surface's player and playing flag are shared state:
 * the button and onPause release the player and clear the flag, and the surface calls updateButton
 * back when a playback walk runs out.
 */
package de.eldavio.main;

import android.os.Bundle;
import android.view.View;

import common.ui.base.BaseActivity;

import de.eldavio.R;

public class Art1 extends BaseActivity {
    public Art1Surface surface;

    public final void updateButton() {
        // Shows stop while playing and play otherwise, so it must run after every change to
        // surface.playing.
        setButtonIcon(surface.playing ? R.drawable.ic_stop_white : R.drawable.ic_play_arrow_white, R.id.eb1);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.eb1) {
            if (surface.playing) {
                if (surface.player != null) {
                    surface.player.release();
                }
                surface.playing = false;

            } else {
                surface.playSequence(surface.startTile);
                surface.playing = true;
            }
            updateButton();
            return;
        }
        super.onClick(view);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (surface.player != null) {
            surface.player.release();
        }
        surface.playing = false;
        updateButton();
    }

    public Art1() {
        super(R.layout.art1, null, null, "Verbinden Sie Wörter miteinander, indem Sie durch gedrückt halten einen Ausgang mit einem Eingang verbinden. Mögliche Kombinationsmöglichkeiten leuchten grün auf, während Sie ein Kabel ziehen. Mit dem Play-Button können Sie ihre gesamte Struktur abspielen lassen, beginnend vom Startpunkt \"immer weiter\".");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must be set before updateButton, which reads surface.playing.
        surface = (Art1Surface) findViewById(R.id.surface);
        surface.setCallback(this);
        updateButton();
    }
}
