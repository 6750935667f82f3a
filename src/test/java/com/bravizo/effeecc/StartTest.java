/*
 * Robolectric tests of the app's screens: the splash moving on to sign-in, the About entry
 * reopening the splash until it is touched, side-menu items swapping fragments and loading
 * locale-dependent URLs, and recreation keeping a single fragment. Robolectric's main looper is
 * paused, so each test advances or idles it before checking what a delayed task or fragment
 * transaction did. signedInMain stores a user in the preference manager before building
 * MainActivity. select triggers a menu item, idles the looper and returns whatever fragment fills
 * the placeholder.
 */
package com.bravizo.effeecc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravizo.effeecc.app.MyApplication;
import com.bravizo.effeecc.models.User;
import com.bravizo.effeecc.ui.FaqFragment;
import com.bravizo.effeecc.ui.ProductsFragment;
import com.bravizo.effeecc.ui.SupportFragment;
import com.bravizo.effeecc.ui.WarrantyFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Read when the instance is built. JUnit creates one instance per test method, so this holds
     * the default in force before each test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // The default locale is JVM-wide, so a test that changes it would otherwise affect the
        // tests that follow.
        Locale.setDefault(locale);
    }

    @Test
    public void splashShowsVersionThenOpensSignIn() {
        // setup() takes the activity through create, start and resume in one call.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Pins the exact version text, so this must change whenever the shown version does.
        assertEquals("v1.0.10(63)", ((TextView) splash.findViewById(R.id.versionText)).getText().toString());
        // Nothing has started yet, because the move to sign-in is posted with a delay.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Advancing the paused looper's clock by 1 s runs that delayed task, so its delay is at
        // most one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aboutShowsSplashUntilTouched() {
        MainActivity main = signedInMain();
        // RoboMenuItem carries only the id that the handler switches on.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), about.getComponent().getClassName());

        // Built from the intent that About sent, so whatever that intent carries reaches the
        // splash and changes how it behaves compared with a plain start.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, about).setup().get();
        // Five seconds pass with no touch: no activity starts and the splash stays, unlike the
        // one-second move on a plain start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (5, 5), with down time and event time both now, is enough to
        // finish it.
        splash.findViewById(R.id.splashLayout).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void drawerItemsShowTheirScreensInTheDeviceLanguage() {
        // With Italian as the default, FAQ and support load the Italian pages asserted below.
        Locale.setDefault(Locale.ITALY);
        MainActivity main = signedInMain();
        // Products is the screen shown first.
        assertTrue(shownIn(main) instanceof ProductsFragment);

        Fragment faq = select(main, R.id.faq);
        assertTrue(faq instanceof FaqFragment);
        assertEquals("https://www.vendor.example/ecc/faq-app-ecc/", loadedUrl(faq));
        Fragment support = select(main, R.id.support);
        assertTrue(support instanceof SupportFragment);
        assertEquals("https://www.vendor.example/ecc/richiedi-assistenza/", loadedUrl(support));

        // Changed after main already exists: the warranty URL is read when that page is shown, and
        // Brazilian Portuguese gets the English entry of urlMap.
        Locale.setDefault(new Locale("pt", "BR"));
        Fragment warranty = select(main, R.id.warranty);
        assertTrue(warranty instanceof WarrantyFragment);
        assertEquals(WarrantyFragment.urlMap.get("en"), loadedUrl(warranty));
        assertTrue(select(main, R.id.products) instanceof ProductsFragment);
    }

    @Test
    public void recreatedMainKeepsOnlyTheScreenItShowed() {
        // The user is stored here rather than through signedInMain because recreate needs the
        // ActivityController, not only the activity.
        MyApplication.getInstance().getPrefManager().storeUser(new User("1", "token", "user@example.com"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        select(main.get(), R.id.faq);
        main.recreate();
        // Idling lets the restored activity run its pending fragment transactions before the
        // count. Exactly one fragment means nothing was added on top of the restored FAQ.
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> shown = main.get().getSupportFragmentManager().getFragments();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0) instanceof FaqFragment);
    }

    static MainActivity signedInMain() {
        // A stored user with id "1" and token "token" is in place before MainActivity is created.
        MyApplication.getInstance().getPrefManager().storeUser(new User("1", "token", "user@example.com"));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Fragment select(MainActivity main, int item) {
        NavigationView menu = main.findViewById(R.id.sideMenu);
        // performIdentifierAction with flags 0 runs the item as a tap would; the idle that follows
        // runs any fragment transaction it posted.
        menu.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shownIn(main);
    }

    private static Fragment shownIn(MainActivity main) {
        // The fragment now in the fragment_placeholder container, or null if there is none.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    private static String loadedUrl(Fragment page) {
        // getView() is the fragment's inflated layout, and the WebView shadow records the URL of
        // the last load call.
        return shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
