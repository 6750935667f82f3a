/*
 * Runs a multi-step setup wizard in one fragment placeholder, moving from product choice through
 * Wi-Fi checks, a welcome step, a start step, password entry and smart configuration to a
 * completion or mode-selection screen. Each step's fragment reports back through the listener
 * interface this activity implements, and the matching callback replaces the placeholder with the
 * next step's fragment. The fields prodType, currSSID, currBSSID, currWiFiFreq and wifiPsw carry
 * the collected values from step to step and are passed to each fragment through its newInstance
 * factory. The Wi-Fi values are filled by getCurrentSSID in onStart or after the location
 * permission is granted, so they must be read before onProdSelected runs.
 */
package com.bravizo.effeecc;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravizo.effeecc.app.MyApplication;
import com.bravizo.effeecc.helper.DebugLog;
import com.bravizo.effeecc.ui.ConfModeSelectFragment;
import com.bravizo.effeecc.ui.ConfStartFragment;
import com.bravizo.effeecc.ui.ConfigCompletedFragment;
import com.bravizo.effeecc.ui.InputWifiPwdFragment;
import com.bravizo.effeecc.ui.ProdSelectFragment;
import com.bravizo.effeecc.ui.SmartConfigFragment;
import com.bravizo.effeecc.ui.WellcomeFragment;

public class AddProductActivity
        extends AppCompatActivity
        implements ProdSelectFragment.OnItemSelectedListener,
        WellcomeFragment.OnNextSelectedListener,
        ConfStartFragment.OnAskPswSelectedListener,
        InputWifiPwdFragment.OnWifiPswSelectedListener,
        SmartConfigFragment.OnSmartConfigListener,
        ConfModeSelectFragment.OnConfModeSelectedListener,
        ConfigCompletedFragment.OnCompleteSelectedListener
{
    /**
     * Stays null until a product is picked; it is the only value kept across recreation, through
     * onSaveInstanceState.
     */
    private Integer prodType;
    private String currSSID, currBSSID;
    private String wifiPsw;
    private int currWiFiFreq;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);

        // Activate the back arrow icon
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ctx = this;

        // The boolean resource decides per device configuration whether the wizard is locked to
        // portrait.
        if (getResources().getBoolean(R.bool.portrait_only))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // On a recreation the fragment manager has already restored the step on screen, so only
        // the chosen product type is taken back.
        if (savedInstanceState != null)
        {
            prodType = (Integer) savedInstanceState.getSerializable("prodType");
            return;
        }

        // On a first launch the placeholder is empty, so the product selection step is added
        // rather than replaced.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        ProdSelectFragment prodSelectFragment = new ProdSelectFragment();

        fragmentTransaction.add(R.id.fragment_placeholder, prodSelectFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // prodType may still be null here; getSerializable then returns null and the cast in
        // onCreate keeps it null.
        outState.putSerializable("prodType", prodType);
    }


    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // No transaction in this class calls addToBackStack, so the Up arrow ends the
                // whole wizard instead of going back one step.
                finish();
                return true;
            }

            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onStart ()
    {
        super.onStart();
        // Runs each time the activity becomes visible, so returning from system settings refreshes
        // the SSID, BSSID and frequency; without the permission this returns "" and starts a
        // permission request.
        currSSID = getCurrentSSID();
        DebugLog.d("Effe ECC", currSSID);
    }

    @Override
    public void onProdSelected(Integer prodType)
    {
        DebugLog.d("Effe ECC", "Product type selected.");
        this.prodType = prodType;

        // Checked in order: an empty SSID means no permission or no completed association;
        // "<unknown ssid>" is handled as location being off (per the log); a frequency of 5000 MHz
        // or more is the 5 GHz band, so 2437 MHz passes and 5180 MHz is rejected.
        if (currSSID.isEmpty() == true)
        {
            DebugLog.d("Effe ECC", "SSID is NULL");

            String message = getString(R.string.wifi_location_acces_unavailable);
            // Each warning dialog only dismisses, leaving the user on product selection to try
            // again; prodType has already been stored.
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        else if (currSSID.equals("<unknown ssid>"))
        {
            DebugLog.d("Effe ECC", "GPS is disabled");

            String message = getString(R.string.please_enable_gps);
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        else if (currWiFiFreq >= 5000)
        {
            String message = getString(R.string.wifi_5ghz_not_supported);
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        else
        {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            WellcomeFragment wellcomeFragment = WellcomeFragment.newInstance(this.prodType, "EFFE");

            fragmentTransaction.replace(R.id.fragment_placeholder, wellcomeFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onNextSelected()
    {
        DebugLog.d("Effe ECC", "NEXT selected.");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Only the product type is passed on; the Wi-Fi values are not needed until the password
        // step.
        ConfStartFragment confStartFragment = ConfStartFragment.newInstance(this.prodType);

        fragmentTransaction.replace(R.id.fragment_placeholder, confStartFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onAskPswSelected()
    {
        DebugLog.d("Effe ECC", "AskPsw selected.");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // The SSID shown to the user is the one read in onStart or after the permission grant,
        // with surrounding quotes already removed.
        InputWifiPwdFragment inputWifiPwdFragment = InputWifiPwdFragment.newInstance(this.prodType, currSSID);

        fragmentTransaction.replace(R.id.fragment_placeholder, inputWifiPwdFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // LOCATION matches the request code used in getCurrentSSID; only the first result is
            // checked because only one permission is requested.
            case LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission is granted by user.
                    currSSID = getCurrentSSID();
                }
                break;
        }
    }

    private String getCurrentSSID() {
        String ssid = "";

        // The request is asynchronous, so this call returns "" right away and the SSID is read
        // later in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // Request user to grant the location permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION);
        }
        else
        {
            // Permission has already been granted
            WifiManager wifiManager = (WifiManager) MyApplication.getInstance().getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            // Only a fully associated network counts; otherwise ssid stays "" and currBSSID and
            // currWiFiFreq keep their previous values.
            if (connectionInfo.getSupplicantState() == SupplicantState.COMPLETED)
            {
                currBSSID = connectionInfo.getBSSID();
                currWiFiFreq = connectionInfo.getFrequency();

                ssid = connectionInfo.getSSID();
                // getSSID wraps a UTF-8 network name in double quotes, so a value of "Home" with
                // quotes becomes Home.
                if (ssid.startsWith("\"") && ssid.endsWith("\""))
                {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
            }
        }

        return ssid;
    }

    @Override
    public void onWifiPswInserted(String networkPassword) {
        DebugLog.d("Effe ECC", "Wifi Password inserted.");

        wifiPsw = networkPassword;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // The password is kept in wifiPsw and handed on with SSID and BSSID for the smart
        // configuration step.
        SmartConfigFragment smartConfigFragment = SmartConfigFragment.newInstance(this.prodType, currSSID, currBSSID, wifiPsw);

        fragmentTransaction.replace(R.id.fragment_placeholder, smartConfigFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onSmartConfigResult(Boolean result)
    {
        FragmentManager fm;
        FragmentTransaction fragmentTransaction;
        // result is unboxed in this comparison, so it must not be null.
        if (result == true)
        {
            DebugLog.d("Effe ECC", "Wifi config succesfully completed.");

            fm = getSupportFragmentManager();
            fragmentTransaction = fm.beginTransaction();
            ConfigCompletedFragment configCompletedFragment = ConfigCompletedFragment.newInstance(this.prodType);

            fragmentTransaction.replace(R.id.fragment_placeholder, configCompletedFragment);
            fragmentTransaction.commit();
        }
        else
        {
            DebugLog.d("Effe ECC", "Wifi config failed.");

            fm = getSupportFragmentManager();
            fragmentTransaction = fm.beginTransaction();
            // On failure the user goes to the configuration mode step, whose exit callback
            // onConfModeExitSelected ends the activity.
            ConfModeSelectFragment confModeSelectFragment = ConfModeSelectFragment.newInstance(this.prodType);

            fragmentTransaction.replace(R.id.fragment_placeholder, confModeSelectFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onCompleteSelected()
    {
        finish();
    }

    @Override
    public void onConfModeExitSelected()
    {
        finish();
    }

    /* ----- CONST ----- */
    private static final int LOCATION = 1;

    /* ----- FIELDS ----- */
    private Context ctx;
}
