/*
 * Exercises ProductDetailActivity and ProductInfoActivity. open() starts the detail screen with a
 * ProductWeb extra and keeps its controller for @After. A product from lanProduct carries an IP
 * address, so commands reach the controller StandIns opens there. A product built without one goes
 * through the web service from StandIns.web, where commands are posted and later confirmed.
 * Assertions read the lines those StandIns print, and either wait with StandIns.until or advance
 * the main looper.
 */
package com.bravizo.effeecc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bravizo.effeecc.app.MyApplication;
import com.bravizo.effeecc.models.ProductStatus;
import com.bravizo.effeecc.models.ProductWeb;
import com.bravizo.effeecc.models.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ProductControlTest {

    /**
     * Holds the activity opened last so leave() can pause and stop it after each test.
     */
    private ActivityController<ProductDetailActivity> screen;

    @After
    public void leave() {
        if (screen != null) screen.pause().stop();
    }

    @Test
    public void localControlReachesTheController() throws Exception {
        // try-with-resources closes the controller even when an assertion fails.
        try (StandIns controller = StandIns.controller("127.0.0.20", "0A0B0C20", ProductWeb.LOGICA_HAMMAM)) {
            ProductDetailActivity detail = open(lanProduct("0A0B0C20", "127.0.0.20"));
            StandIns.until(() -> text(detail, R.id.hammam_temp).equals("Temperature: 40"));
            assertEquals("Steam setpoint: 88 / Warm setpoint: 58", text(detail, R.id.hammam_setpoints));
            assertEquals(View.GONE, detail.findViewById(R.id.sauna_section).getVisibility());

            CompoundButton steam = detail.getWindow().getDecorView().findViewWithTag("steamOnOff");
            // The screen replaces its status object on each update, so comparing references
            // detects the next update.
            ProductStatus before = detail.status;
            steam.performClick();
            StandIns.until(() -> detail.status != before);
            assertTrue(controller.printed("on fe ff"));
            assertTrue(steam.isChecked());

            // The warm maximum raises the warm setpoint from 58 to 70.
            detail.getWindow().getDecorView().findViewWithTag("warmPowerMax").performClick();
            StandIns.until(() -> text(detail, R.id.hammam_setpoints).equals("Steam setpoint: 88 / Warm setpoint: 70"));
            assertTrue(controller.printed("setpoint fe fd 46"));

            detail.findViewById(R.id.btn_hammam_scene).performClick();
            StandIns.until(() -> text(detail, R.id.hammam_loop).equals("Cromo loop: 2"));
            assertTrue(controller.printed("scene fe 2"));
        }
    }

    @Test
    public void remoteCommandIsPostedThenConfirmed() throws Exception {
        try (StandIns web = StandIns.web()) {
            String[] user = signedIn("remote@example.com");
            StandIns.addProduct(user, "0B0C0D0E", ProductWeb.LOGICA_HAMMAM, "Bagno");
            // Posts a state for the product with M0 set to 45 before the screen opens, and the
            // screen shows it as temperature 45.
            StandIns.call("POST", "StatoProdottoRitorno",
                    "{\"S\":\"0B0C0D0E\",\"P\":[{\"K\":\"M0\",\"V\":\"45\"}]}", user);
            // Built without an IP address, unlike lanProduct's, so the screen works through the
            // web service.
            ProductDetailActivity detail = open(new ProductWeb("0B0C0D0E", ProductWeb.LOGICA_HAMMAM, 1, 1, "Bagno", null));
            StandIns.until(() -> text(detail, R.id.hammam_temp).equals("Temperature: 45"));
            assertEquals("Online, last command confirmed", text(detail, R.id.status_text));

            // Counts finished POST requests on the app's Volley queue, so the second command can
            // wait for the first post's answer.
            AtomicInteger answered = new AtomicInteger();
            MyApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getMethod() == Request.Method.POST) answered.incrementAndGet();
            });
            detail.getWindow().getDecorView().findViewWithTag("steamOnOff").performClick();
            // The status changes on the click itself, before anything is posted.
            assertEquals("Online, last command not confirmed yet", text(detail, R.id.status_text));
            // UA_UTC has whole seconds and is compared with the click's real time.
            Thread.sleep(1000);
            // Looper time lets the delayed post go out; the HTTP call then runs off the looper,
            // hence the real-time polling below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            String posted = "state 0B0C0D0E S1=0000000000000010";
            // Polls up to 100 times 50 ms, about 5 s, for the web log to show the post.
            for (int i = 0; i < 100 && !web.lines().contains(posted); i++) Thread.sleep(50);
            assertTrue(web.lines().contains(posted));

            // a command given before that post is answered goes out with the next one
            detail.getWindow().getDecorView().findViewWithTag("lightOnOff").performClick();
            StandIns.until(() -> answered.get() == 1);
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            // Compared with the first post, one more bit is set and the steam bit is kept, so both
            // commands travel in this one post.
            String both = "state 0B0C0D0E S1=0000000000010010";
            for (int i = 0; i < 100 && !web.lines().contains(both); i++) Thread.sleep(50);
            assertTrue(web.lines().contains(both));

            // Each poll advances the looper 1 s so the screen keeps asking for confirmation until
            // the status text changes.
            StandIns.until(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return text(detail, R.id.status_text).equals("Online, last command confirmed");
            });
        }
    }

    @Test
    public void productInfoRenamesAndDisconnects() throws Exception {
        try (StandIns web = StandIns.web()) {
            String[] user = signedIn("info@example.com");
            StandIns.addProduct(user, "0C0D0E0F", ProductWeb.LOGICA_HAMMAM, "Bagno");
            ProductDetailActivity detail = open(lanProduct("0C0D0E0F", "127.0.0.21"));
            detail.findViewById(R.id.btn_info).performClick();
            // The intent the info button started is used to build ProductInfoActivity, as Android
            // would.
            Intent started = shadowOf(detail).getNextStartedActivity();
            ProductInfoActivity info = Robolectric.buildActivity(ProductInfoActivity.class, started).setup().get();
            assertEquals("Serial number: 0C0D0E0F", text(info, R.id.txt1_view));
            assertEquals("IP address: 127.0.0.21", text(info, R.id.txt2_view));
            assertEquals("MAC address: 02007F000014", text(info, R.id.txt3_view));
            // lanProduct's version string 1234567 is shown as 1.2(3456).
            assertEquals("Version: 1.2(3456)", text(info, R.id.txt4_view));

            EditText name = info.findViewById(R.id.input_name);
            name.setText("Casa");
            press(info, "Rename");
            StandIns.until(() -> "Product renamed.".equals(ShadowToast.getTextOfLatestToast()));
            // The rename reached the web service, since the product record now has the new
            // description.
            assertTrue(StandIns.call("GET", "Prodotto", null, user).contains("\"Descrizione\":\"Casa\""));
            name.setText("");
            press(info, "Rename");
            // An empty name is refused at once with a toast, so no waiting is needed.
            assertEquals("Enter a name for the product.", ShadowToast.getTextOfLatestToast());

            // Disconnecting removes the product from the account and finishes the info screen with
            // RESULT_OK.
            press(info, "Disconnect");
            StandIns.until(info::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
            assertEquals("[]", StandIns.call("GET", "Prodotto", null, user));
            assertFalse(web.lines().contains("product 0C0D0E0F "));
            // Feeding that result back to the detail screen makes it finish as well.
            shadowOf(detail).receiveResult(started, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
            assertTrue(detail.isFinishing());
        }
    }

    private ProductDetailActivity open(ProductWeb product) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class);
        intent.putExtra("EXTRA_PRODUCT_DETAIL_PRODUCT", product);
        screen = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup();
        return screen.get();
    }

    /**
     * Gives the product an IP address, MAC address and version, so the detail screen talks to the
     * local controller.
     */
    private static ProductWeb lanProduct(String serial, String ip) {
        ProductWeb product = new ProductWeb(serial, ip, "02007F000014", "1234567");
        product.setCode(ProductWeb.LOGICA_HAMMAM);
        product.setDescription("Bagno");
        return product;
    }

    /**
     * Stores the signed-up user in the app's preferences so the app's requests go out as that
     * user.
     */
    private static String[] signedIn(String email) throws Exception {
        String[] user = StandIns.signUp(email, "secret12");
        MyApplication.getInstance().getPrefManager().storeUser(new User(user[0], user[1], email));
        return user;
    }

    /**
     * Clicks the first view whose text matches the label; it throws if no such view exists.
     */
    private static void press(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
