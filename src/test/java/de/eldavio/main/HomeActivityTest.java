/*
 * Robolectric tests that start HomeActivity through the manifest's launcher entry, then check its
 * three cards, the scroll-driven header collapse, the card's description toggle, and the hand-off
 * to the Art screens with their help and back buttons. Every test starts from launch(). scrolled()
 * must follow each scrollTo before header values are read.
 */
package de.eldavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import de.eldavio.R;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Starts the app as Android does: the manifest's launcher entry, in the manifest's
     * application.
     */
    public static HomeActivity launch() throws Exception {
        // The launcher activity comes from the manifest instead of being named, so the cast below
        // fails if the launcher is not a HomeActivity. A null intent from a missing launcher entry
        // throws here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.eldavio");
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so views and cards exist
        // before any test reads them.
        return (HomeActivity) Robolectric.buildActivity(start, launch).setup().get();
    }

    @Test
    public void startsAtLauncherWithThreeCards() throws Exception {
        HomeActivity home = launch();
        assertTrue(home.getApplication() instanceof Globals);
        // cards and titles pair by index: hc1 must show "Kabelgedicht", and so on.
        int[] cards = {R.id.hc1, R.id.hc2, R.id.hc3};
        String[] titles = {"Kabelgedicht", "256 Aphorismen", "33 Trios"};
        for (int i = 0; i < 3; i++) {
            HomeCard card = home.findViewById(cards[i]);
            assertEquals(View.VISIBLE, card.getVisibility());
            assertEquals(titles[i], ((TextView) card.findViewById(R.id.title)).getText().toString());
            assertFalse(((TextView) card.findViewById(R.id.subtitle)).getText().toString().isEmpty());
            assertNotNull(((ImageView) card.findViewById(R.id.img)).getDrawable());
        }
    }

    /**
     * What a drawn frame does after a scroll: tells the tree's scroll listeners.
     */
    public static void scrolled(HomeActivity home) {
        // dispatchOnScrollChanged is not public API, so it is reached by reflection on the scroll
        // view's tree observer.
        ReflectionHelpers.callInstanceMethod(home.scrollView.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    @Test
    public void scrollingCollapsesHeaderAndBack() throws Exception {
        HomeActivity home = launch();
        // One dp in pixels for the current density, so 24 * px is the collapsed title size (24 px
        // at density 1).
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, home.getResources().getDisplayMetrics());
        // Scrolling the full scrollRange should reach the fully collapsed state: logo at half
        // scale and invisible, title at 24dp and shifted left.
        home.scrollView.scrollTo(0, (int) home.scrollRange);
        scrolled(home);
        assertEquals(0.5f, home.logo.getScaleX(), 1e-3f);
        assertEquals(0f, home.logo.getAlpha(), 1e-3f);
        assertEquals(24 * px, home.titleView.getTextSize(), 0.5f);
        assertTrue(home.titleView.getTranslationX() < 0);
        // The fully collapsed bar moves by appBarHeight minus appBarExtendet.
        float barShift = home.getResources().getDimension(R.dimen.appBarHeight) - home.getResources().getDimension(R.dimen.appBarExtendet);
        assertEquals(barShift, home.bar.getTranslationY(), 0.5f);

        // Scrolling back to 0 must restore every value, not just stop changing them.
        home.scrollView.scrollTo(0, 0);
        scrolled(home);
        assertEquals(1f, home.logo.getScaleX(), 1e-3f);
        assertEquals(1f, home.logo.getAlpha(), 1e-3f);
        assertEquals(home.getResources().getDimension(R.dimen.titleSize), home.titleView.getTextSize(), 0.5f);
        assertEquals(0f, home.bar.getTranslationY(), 1e-3f);
    }

    @Test
    public void folderButtonTogglesDescription() throws Exception {
        HomeCard card = launch().findViewById(R.id.hc1);
        card.folderButton.performClick();
        assertEquals(View.VISIBLE, card.descView.getVisibility());
        assertTrue(card.descView.getText().toString().contains("immer weiter"));
        // A click while the arrow still turns is ignored.
        card.folderButton.performClick();
        assertEquals(View.VISIBLE, card.descView.getVisibility());
        // Advances the main looper one second, which must cover the arrow animation, so the next
        // click is accepted again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(card.arrowAnimation.hasEnded());
        card.folderButton.performClick();
        assertEquals(View.GONE, card.descView.getVisibility());
    }

    @Test
    public void cardsOpenArtScreensWithBackAndHelp() throws Exception {
        HomeActivity home = launch();
        int[] cards = {R.id.hc1, R.id.hc2, R.id.hc3};
        Class<?>[] screens = {Art1.class, Art2.class, Art3.class};
        for (int i = 0; i < 3; i++) {
            home.findViewById(cards[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // its own card's launch.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // Art1 is built on its own, without the card's intent.
        Art1 art1 = Robolectric.buildActivity(Art1.class).setup().get();
        art1.findViewById(R.id.help).performClick();
        // The help click should open a dialog whose message is Art1's helpText.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(art1.helpText, message.getText().toString());
        art1.findViewById(R.id.back).performClick();
        // Back should finish the screen.
        assertTrue(art1.isFinishing());
    }
}
