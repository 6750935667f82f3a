/*
 * Resolves the launcher activity from the package manager, builds SplashScreen with an intent
 * pointed at it, and then follows the activity that the splash started, if any. Each screen's
 * class, title and every visible text view (with its hint) are printed depth-first.
 */
package com.bravizo.effeecc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's host here: starts the manifest's launcher activity as Android would, lets its 1 s
 * pass and prints the screen then showing with its texts. Not a test; README: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first matching activity and throws if the manifest has none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The launch intent only carries the resolved component; the class built is SplashScreen
        // itself.
        Activity shown = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        print(shown);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Null when the splash started nothing within that second; then only one screen is
        // printed.
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            // asSubclass throws if the started component is not an Activity.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            print(Robolectric.buildActivity(screen, next).setup().get());
        }
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The hint is shown in parentheses only when one is set.
            String hint = text.getHint() == null ? "" : " (" + text.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText() + hint);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
