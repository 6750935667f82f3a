/*
 * Runs account flows under Robolectric inside a StandIns.web() resource that try-with-resources
 * closes after each test. Tests drive real activities: they type into fields and click buttons,
 * then wait with StandIns.until for a toast, a dialog, a finish or a callback before asserting on
 * the stored user and the next started activity. Accounts come from StandIns.signUp with a fresh
 * email each time. Helpers at the bottom build signed-in screens and fill forms.
 */
package com.bravizo.effeecc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.bravizo.effeecc.app.MyApplication;
import com.bravizo.effeecc.models.ProductWeb;
import com.bravizo.effeecc.models.User;
import com.bravizo.effeecc.repositories.ResultHandler;
import com.bravizo.effeecc.repositories.WebProductsRepo;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Meets PasswordValidator's rule: letters, digits and nine characters.
     */
    private static final String PASSWORD = "sauna2024";

    @Test
    public void signInWithWrongThenRightPassword() throws Exception {
        try (StandIns web = StandIns.web()) {
            String email = uniqueEmail();
            // The returned array holds the new id first and the token second, as the final
            // assertions compare.
            String[] account = StandIns.signUp(email, PASSWORD);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

            type(login, R.id.input_email, email);
            // Differs from the real password, so the expected toast is wrong_credentials, which
            // LoginActivity shows only for a 401 answer.
            type(login, R.id.input_password, "sauna2025");
            login.findViewById(R.id.btn_login).performClick();
            String wrong = login.getString(R.string.wrong_credentials);
            StandIns.until(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
            // A failed sign-in stores nothing, starts nothing and keeps the form open.
            assertNull(user());
            assertNull(shadowOf(login).getNextStartedActivity());
            assertFalse(login.isFinishing());

            type(login, R.id.input_password, PASSWORD);
            // This second click works only because the error listener re-enabled the button after
            // the first answer.
            login.findViewById(R.id.btn_login).performClick();
            // Finishing shows that openMain ran, after the user was stored.
            StandIns.until(login::isFinishing);
            assertStarted(login, MainActivity.class);
            User stored = user();
            assertEquals(account[0], stored.getId());
            assertEquals(account[1], stored.getToken());
            assertEquals(email, stored.getEmail());
        }
    }

    @Test
    public void registerRefusesWeakPasswordThenConfirmsThenRejectsSameEmail() throws Exception {
        try (StandIns web = StandIns.web()) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.findViewById(R.id.btn_register_link).performClick();
            Intent toRegistration = shadowOf(login).getNextStartedActivity();
            assertEquals(RegistrationActivity.class.getName(), toRegistration.getComponent().getClassName());
            // Counts every request added to the app queue from here on; the weak-password attempt
            // must add none, and the total is checked at the end.
            AtomicInteger queued = new AtomicInteger();
            MyApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.incrementAndGet();
            });
            String email = uniqueEmail();

            RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, toRegistration).setup().get();
            // saunasauna has no digit, so the strong-password error appears before any request is
            // made.
            fillRegistration(reg, email, "saunasauna");
            assertEquals(reg.getString(R.string.err_strong_password),
                    ((TextInputLayout) reg.findViewById(R.id.input_layout_password)).getError().toString());
            assertEquals(0, queued.get());

            // left with Back before the answer: the answer shows no dialog
            AtomicInteger answered = new AtomicInteger();
            // Counts finished requests; only the abandoned registration is in flight while this
            // count is awaited, so one finish is its answer.
            MyApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) answered.incrementAndGet();
            });
            RegistrationActivity left = Robolectric.buildActivity(RegistrationActivity.class, toRegistration).setup().get();
            fillRegistration(left, uniqueEmail(), PASSWORD);
            // Back closes the screen before its answer arrives; the assertion below expects the
            // late answer to show no dialog.
            left.getOnBackPressedDispatcher().onBackPressed();
            StandIns.until(() -> answered.get() == 1);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            // Reuses the first screen, which still shows the weak-password error, now with a valid
            // password.
            fillRegistration(reg, email, PASSWORD);
            StandIns.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(reg.getString(R.string.confirmation_email_sent), shadowOf(dialog).getMessage().toString());
            // The StandIns record confirms that the account was made for this email.
            assertTrue(web.printed("registered " + email));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // Idling the main looper runs the work queued by the dialog click, so the finish can
            // be seen.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(reg.isFinishing());

            RegistrationActivity again = Robolectric.buildActivity(RegistrationActivity.class, toRegistration).setup().get();
            // Same email as the confirmed account, so the answer must be the already-present
            // error.
            fillRegistration(again, email, PASSWORD);
            String present = again.getString(R.string.email_already_present_error);
            StandIns.until(() -> present.equals(ShadowToast.getTextOfLatestToast()));
            // Three requests: the abandoned one, the confirmed one and the duplicate; the weak
            // attempt added none.
            assertEquals(3, queued.get());
        }
    }

    @Test
    public void drawerLogoutClearsUserAndShowsSignIn() throws Exception {
        try (StandIns web = StandIns.web()) {
            MainActivity main = signedInMain(uniqueEmail());
            NavigationView menu = main.findViewById(R.id.sideMenu);
            // Triggers the drawer's logout item directly, without opening the drawer.
            menu.getMenu().performIdentifierAction(R.id.logout, 0);

            assertNull(user());
            assertStarted(main, LoginActivity.class);
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void accountScreenShowsStoredEmail() throws Exception {
        try (StandIns web = StandIns.web()) {
            String email = uniqueEmail();
            MainActivity main = signedInMain(email);
            // Calls the menu handler directly with a fake item carrying the account id.
            main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_account));
            Intent toAccount = shadowOf(main).getNextStartedActivity();
            assertEquals(AccountActivity.class.getName(), toAccount.getComponent().getClassName());

            // Built with the intent that MainActivity sent, as it would be on a device.
            AccountActivity account = Robolectric.buildActivity(AccountActivity.class, toAccount).setup().get();
            assertEquals(email, ((TextView) account.findViewById(R.id.account_email)).getText().toString());
        }
    }

    @Test
    public void passwordValidatorNeedsEightCharsWithLetterAndDigit() {
        PasswordValidator v = new PasswordValidator();
        // sauna24 fails on length (7 characters), saunasauna lacks a digit and 20242024 lacks a
        // letter; sauna024 meets all three rules.
        assertFalse(v.validate("sauna24"));
        assertFalse(v.validate("saunasauna"));
        assertFalse(v.validate("20242024"));
        assertTrue(v.validate("sauna024"));
    }

    @Test
    public void forbiddenAnswerClearsStoredUserOtherErrorsKeepIt() throws Exception {
        try (StandIns web = StandIns.web()) {
            // An id and token the service does not know.
            User unknown = new User("9999", "0badc0de", uniqueEmail());
            MyApplication.getInstance().getPrefManager().storeUser(unknown);
            Outcome disconnect = new Outcome();
            // The unknown user's call must fail and clear the stored user, the forbidden answer of
            // the test name; the user is stored again before the second call.
            WebProductsRepo.disconnectProduct("00A1B2C3", disconnect);
            assertFails(disconnect);
            assertNull(user());

            MyApplication.getInstance().getPrefManager().storeUser(unknown);
            Outcome register = new Outcome();
            WebProductsRepo.registerProductToServer(new ProductWeb("00A1B2C3", 3, 1, 0, "Sauna", new int[0]), register);
            assertFails(register);
            assertNull(user());

            String email = uniqueEmail();
            String[] account = StandIns.signUp(email, PASSWORD);
            MyApplication.getInstance().getPrefManager().storeUser(new User(account[0], account[1], email));
            Outcome badRequest = new Outcome();
            // With a real user, an empty product code fails too, but the user must stay stored.
            WebProductsRepo.registerProductToServer(new ProductWeb("", 3, 1, 0, "Sauna", new int[0]), badRequest);
            assertFails(badRequest);
            assertNotNull(user());
        }
    }

    /**
     * Records which callback ran; result stays null until one does, and assertFails waits on that.
     */
    private static class Outcome implements ResultHandler<Boolean> {
        String result;

        @Override
        public void onSuccess(Boolean success) {
            result = "success";
        }

        @Override
        public void onFailure(Exception e) {
            result = "failure";
        }
    }

    private static void assertFails(Outcome outcome) throws InterruptedException {
        StandIns.until(() -> outcome.result != null);
        assertEquals("failure", outcome.result);
    }

    /**
     * Storing the user before building MainActivity makes it start signed in.
     */
    private static MainActivity signedInMain(String email) throws Exception {
        String[] account = StandIns.signUp(email, PASSWORD);
        MyApplication.getInstance().getPrefManager().storeUser(new User(account[0], account[1], email));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The confirmation field always matches, so the tests vary only the email and password.
     */
    private static void fillRegistration(RegistrationActivity reg, String email, String password) {
        type(reg, R.id.input_email, email);
        type(reg, R.id.input_password, password);
        type(reg, R.id.input_confirm_password, password);
        reg.findViewById(R.id.btn_register).performClick();
    }

    /**
     * Sets the text directly; no key events fire.
     */
    private static void type(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }

    /**
     * getNextStartedActivity takes the next queued start, so each call checks a different one.
     */
    private static void assertStarted(Activity from, Class<?> expected) {
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static User user() {
        return MyApplication.getInstance().getPrefManager().getUser();
    }

    private static String uniqueEmail() {
        // nanoTime makes each address new, so every sign-up creates a fresh account; the duplicate
        // check reuses one address on purpose.
        return "user" + System.nanoTime() + "@example.com";
    }
}
