/*
 * Click handler that launches Art3Drawer as a separate activity, using an explicit intent built
 * from the surface's context; no result comes back to this listener.
 */
package common.ui.base;

import android.content.Intent;
import android.view.View;

import de.eldavio.main.Art3Drawer;
import de.eldavio.main.Art3Surface;

/**
 * Opens the drawer, whose drawings join the surface's queue when Art3 resumes.
 */
public class AddClickListener implements View.OnClickListener {
    public final Art3Surface surface;

    public AddClickListener(Art3Surface surface) {
        this.surface = surface;
    }

    @Override
    public void onClick(View view) {
        surface.getContext().startActivity(new Intent(surface.getContext(), Art3Drawer.class));
    }
}
