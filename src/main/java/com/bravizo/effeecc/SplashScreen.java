/*
 * Shows a start screen with the app version and a notice, in one of two modes chosen by an intent
 * extra. Launched without EXTRA_ABOUT_MODE, it posts a delayed task that opens LoginActivity and
 * closes the splash. Launched with the extra, it shows both texts and waits for a touch on the
 * layout, then just finishes and returns to whatever started it.
 */
package com.bravizo.effeecc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SplashScreen extends Activity implements OnTouchListener {

    /**
     * Delay in milliseconds before the timed path opens the login screen.
     */
    private static int SPLASH_TIME_OUT = 1000;
    /**
     * Key of the about-mode extra. Only its presence counts: any Boolean, false included, is
     * non-null and takes the touch path.
     */
    public static final String EXTRA_ABOUT_MODE = "EXTRA_ABOUT_MODE";

    final Context ctx = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();

        final Boolean aboutMode = (Boolean) intent.getSerializableExtra(EXTRA_ABOUT_MODE);

        final TextView versionText = (TextView) findViewById(R.id.versionText);
        final TextView splashText = (TextView) findViewById(R.id.splashText);

        Typeface averta = Typeface.createFromAsset(getAssets(),
                "fonts/AvertaStd-Regular.otf");

        versionText.setTypeface(averta, Typeface.NORMAL);
        splashText.setTypeface(averta, Typeface.NORMAL);

        // Version name followed by the code in parentheses; for example, name 1.2 and code 5 give
        // v1.2(5).
        versionText.setText(String.format("v%s(%d)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

        splashText.setText("© Sample Company");

        // Without the about-mode extra, the splash moves on to the login screen after a delay;
        // otherwise it stays visible until touched.
        if (aboutMode == null) {
            // The Handler is created on the main thread in onCreate, so the runnable later runs
            // there too and can start activities.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Left with Back before the delay: the user has quit, so nothing opens.
                    if (isFinishing()) return;
                    Intent i = new Intent(SplashScreen.this, LoginActivity.class);
                    startActivity(i);

                    // Finishing takes the splash off the back stack, so Back on the login screen
                    // does not return here.
                    finish();
                }
            }, SPLASH_TIME_OUT);
        }
        else {
            splashText.setVisibility(View.VISIBLE);
            versionText.setVisibility(View.VISIBLE);

            RelativeLayout splashLayout = (RelativeLayout) findViewById(R.id.splashLayout);
            splashLayout.setOnTouchListener(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Any touch event closes the screen; returning true consumes it.
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
