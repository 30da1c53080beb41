/*
 * Base for the art screens. A subclass passes up its layout, an optional extra-button icon and its
 * help text; onCreate inflates the layout and routes the bar's three buttons to onClick, which
 * subclasses extend.
 */
package common.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import de.eldavio.R;

/**
 * Art screen with the common bar: back finishes, eb1 is a screen's own button, help shows the
 * screen's help text. Subclasses handle their own ids in onClick and call super for the rest.
 */
public class BaseActivity extends Activity implements View.OnClickListener {
    public final int layout;
    public final Integer eb1Icon;
    public final String helpText;

    /**
     * @param eb1Icon the extra button's icon; null hides the button
     * @param unused  null at every screen
     */
    public BaseActivity(int layout, Integer eb1Icon, Object unused, String helpText) {
        this.layout = layout;
        this.eb1Icon = eb1Icon;
        this.helpText = helpText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        // The layout must contain back, help and eb1, because a missing id makes findViewById
        // return null and this line throw.
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);
        findViewById(R.id.eb1).setOnClickListener(this);
        if (eb1Icon == null) {
            findViewById(R.id.eb1).setVisibility(View.GONE);
        } else {
            // setButtonIcon also makes the button visible, so a subclass can call it again later
            // to change the icon.
            setButtonIcon(eb1Icon, R.id.eb1);
        }
    }

    /**
     * Shows the drawable on the bar button with that id.
     */
    public final void setButtonIcon(int drawable, int buttonId) {
        ImageButton button = findViewById(buttonId);
        button.setImageResource(drawable);
        button.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // eb1 falls through both branches and does nothing here unless a subclass handles it.
        if (view.getId() == R.id.back) {
            finish();
        } else if (view.getId() == R.id.help) {
            // A null listener on the positive button just dismisses the dialog.
            new AlertDialog.Builder(this).setMessage(helpText).setPositiveButton("OK", null).show();
        }
    }
}
