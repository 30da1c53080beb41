/*
 * Adds a quarter turn to the preview view's rotation on each click.
 */
package common.ui.base;

import android.view.View;

import de.eldavio.main.Art3Surface;

/**
 * Turns the preview a quarter turn clockwise; a photo picked from it takes that rotation.
 */
public class RotateClickListener implements View.OnClickListener {
    public final Art3Surface surface;

    public RotateClickListener(Art3Surface surface) {
        this.surface = surface;
    }

    @Override
    public void onClick(View view) {
        // The modulo wraps 270 + 90 to 0, so starting from 0 the value cycles through 0, 90, 180
        // and 270.
        surface.previewImage.setRotation((surface.previewImage.getRotation() + 90) % 360);
    }
}
