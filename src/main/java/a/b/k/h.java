package a.b.k;

import android.app.Activity;

/**
 * Base of the home screen: a plain Activity.
 */
public class h extends Activity {
}
