/*
 * Drives the product-adding wizard of AddProductActivity under Robolectric. wizardToSmartConfig
 * sets up the Wi-Fi connection and DHCP address the activity reads, picks the hammam type and
 * clicks through to SmartConfigFragment with the password typed. Each test then starts
 * configuration against the controller that StandIns.controller opens at that same address, and
 * reads the lines it prints. Timing checks move the main looper's virtual clock through idleFor,
 * while StandIns.until waits on real work. The Wi-Fi check test builds a fresh activity per case,
 * and @After closes whatever controller the test opened.
 */
package com.bravizo.effeecc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bravizo.effeecc.ui.ConfModeSelectFragment;
import com.bravizo.effeecc.ui.ConfigCompletedFragment;
import com.bravizo.effeecc.ui.ProdSelectFragment;
import com.bravizo.effeecc.ui.SmartConfigFragment;
import com.bravizo.effeecc.ui.WellcomeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AddProductTest {

    /**
     * Set as the shadow WifiInfo's BSSID, and the controller's esptouch line must echo it, which
     * ties the Wi-Fi setup to the asserted output.
     */
    private static final String BSSID = "02:11:22:33:44:55";
    /**
     * Typed into edtApPassword; the tests expect it verbatim, space included, in both the esptouch
     * and smartlink lines.
     */
    private static final String PASSWORD = "wifi pass 1";

    /**
     * Stays null in wifiChecksKeepTypeSelectionWithADialog, which opens no controller, hence the
     * guard in stopController.
     */
    private StandIns controller;
    /**
     * Static and assigned inside wizardToSmartConfig so the recreate test can still call
     * recreate() and get() after the helper has returned.
     */
    private static ActivityController<AddProductActivity> wizard;

    @After
    public void stopController() throws Exception {
        if (controller != null) controller.close();
    }

    @Test
    public void wizardConfiguresThroughEsptouchAndFinishes() throws Exception {
        // The address must match the one given to wizardToSmartConfig, because the DHCP info set
        // there is where the wizard's traffic goes.
        controller = StandIns.controller("127.0.0.30", "0A0B0C0D", 1);
        AddProductActivity activity = wizardToSmartConfig("127.0.0.30");

        click(activity, R.id.btn_next);
        StandIns.until(() -> shown(activity) instanceof ConfigCompletedFragment);
        StandIns.until(() -> controller.lines().contains("esptouch ssid=Home bssid=" + BSSID + " password=" + PASSWORD));
        // Esptouch was answered, so the wizard never falls back to smartlink.
        assertFalse(controller.printed("smartlink"));

        TextView done = activity.findViewById(R.id.btn_next);
        assertFalse(done.isEnabled());
        // The done button unlocks after 15 s of looper time: disabled at 14 s, enabled once one
        // more second passes.
        idleFor(14);
        assertFalse(done.isEnabled());
        idleFor(1);
        assertTrue(done.isEnabled());
        click(activity, R.id.btn_next);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smartLinkConfiguresWhenEsptouchIsUnanswered() throws Exception {
        // With "--no-esptouch" the controller leaves esptouch unanswered, so the wizard must move
        // on to smartlink.
        controller = StandIns.controller("127.0.0.31", "0A0B0C0E", 1, "--no-esptouch");
        AddProductActivity activity = wizardToSmartConfig("127.0.0.31");

        click(activity, R.id.btn_next);
        StandIns.until(() -> shown(activity) instanceof ConfigCompletedFragment);
        StandIns.until(() -> controller.lines().contains("smartlink ssid=Home password=" + PASSWORD));
        // The esptouch attempt with the BSSID still happens first and is logged as unanswered.
        assertTrue(controller.printed("esptouch ssid=Home bssid=" + BSSID + " password=" + PASSWORD + " (unanswered)"));
    }

    @Test
    public void unansweredSmartConfigOffersModeSelectionThenExits() throws Exception {
        controller = StandIns.controller("127.0.0.32", "0A0B0C0F", 1, "--no-esptouch", "--no-smartlink");
        AddProductActivity activity = wizardToSmartConfig("127.0.0.32");

        click(activity, R.id.btn_next);
        StandIns.until(() -> controller.printed("smartlink ssid=Home password=" + PASSWORD + " (unanswered)"));
        // The wizard gives up more than 40 s and at most 45 s after the unanswered smartlink line
        // was seen.
        idleFor(40);
        assertTrue(shown(activity) instanceof SmartConfigFragment);
        idleFor(5);
        assertTrue(shown(activity) instanceof ConfModeSelectFragment);
        assertFalse(activity.isFinishing());
        click(activity, R.id.btn_next);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedWizardKeepsItsStepAndProductType() throws Exception {
        controller = StandIns.controller("127.0.0.34", "0A0B0C11", 1);
        wizardToSmartConfig("127.0.0.34");
        // Recreation must restore the current step without adding a second fragment, and must keep
        // the chosen product type.
        wizard.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        AddProductActivity activity = wizard.get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(shown(activity) instanceof SmartConfigFragment);

        click(activity, R.id.btn_next);
        StandIns.until(() -> shown(activity) instanceof ConfigCompletedFragment);
        // The title still reads HAMMAM, so the product type survived recreation.
        assertEquals(activity.getString(R.string.HAMMAM), ((TextView) activity.findViewById(R.id.title_view)).getText().toString());
    }

    @Test
    public void wifiChecksKeepTypeSelectionWithADialog() {
        // Location permission is not granted yet, so even a connected 2.4 GHz network gets the
        // location message.
        wifi("Home", 2437, SupplicantState.COMPLETED);
        assertDialogOnTypeSelection(R.string.wifi_location_acces_unavailable);

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted, a disconnected supplicant still gives the same message.
        wifi("Home", 2437, SupplicantState.DISCONNECTED);
        assertDialogOnTypeSelection(R.string.wifi_location_acces_unavailable);
        // With no SSID set, getSSID answers "<unknown ssid>", and the wizard asks for GPS instead.
        wifi(null, 2437, SupplicantState.COMPLETED);
        assertDialogOnTypeSelection(R.string.please_enable_gps);
        // 5180 MHz is a 5 GHz channel, whereas 2437 MHz is 2.4 GHz channel 6.
        wifi("Home", 5180, SupplicantState.COMPLETED);
        assertDialogOnTypeSelection(R.string.wifi_5ghz_not_supported);
    }

    /**
     * Builds a new activity each time so it reads the Wi-Fi state just set, then checks that
     * confirming the dialog leaves the type selection in place.
     */
    private static void assertDialogOnTypeSelection(int message) {
        AddProductActivity activity = Robolectric.buildActivity(AddProductActivity.class).setup().get();
        click(activity, R.id.btn_hammam);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(shown(activity) instanceof ProdSelectFragment);
    }

    private static AddProductActivity wizardToSmartConfig(String controllerAddress) throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wm = wifi("Home", 2437, SupplicantState.COMPLETED);
        byte[] a = InetAddress.getByName(controllerAddress).getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = (a[0] & 0xFF) | (a[1] & 0xFF) << 8 | (a[2] & 0xFF) << 16 | (a[3] & 0xFF) << 24;
        // An all-ones netmask makes the broadcast address equal to ipAddress itself.
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf(wm).setDhcpInfo(dhcp);
        wizard = Robolectric.buildActivity(AddProductActivity.class).setup();
        AddProductActivity activity = wizard.get();
        click(activity, R.id.btn_hammam);
        assertTrue(shown(activity) instanceof WellcomeFragment);
        assertEquals(activity.getString(R.string.HAMMAM), ((TextView) activity.findViewById(R.id.title_view)).getText().toString());
        // Two clicks take the wizard past the steps that lie between the welcome screen and the
        // password field.
        click(activity, R.id.btn_next);
        click(activity, R.id.btn_next);
        ((EditText) activity.findViewById(R.id.edtApPassword)).setText(PASSWORD);
        click(activity, R.id.btn_next);
        assertTrue(shown(activity) instanceof SmartConfigFragment);
        return activity;
    }

    /**
     * Replaces the connection info on the shadow WifiManager and returns that manager so callers
     * can add DHCP info to it.
     */
    private static WifiManager wifi(String ssid, int frequency, SupplicantState state) {
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // getSSID() then answers "\"Home\"" as on a phone; left unset it answers "<unknown ssid>"
        if (ssid != null) shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setFrequency(frequency);
        shadowOf(info).setSupplicantState(state);
        shadowOf(wm).setConnectionInfo(info);
        return wm;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void click(AddProductActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the fragment transactions and other work the click posted, so callers can
        // assert right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper's virtual clock and runs the delayed tasks that fall due in that span;
     * no real time passes.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Fragment shown(AddProductActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }
}
