/*
 * onCreate reads the ProductWeb extra, shows the hammam and sauna sections its type allows, picks
 * LocalProductsRepo or WebProductsRepo, wires every tagged control, and sends each update the repo
 * publishes to showStatus. The repo session is opened in onStart and closed in onStop. Clicks send
 * commands through the repo with commandHandler, which either refreshes or, on failure, restores
 * the controls from the last status. A RESULT_OK from the info screen closes this one.
 */
package com.bravizo.effeecc;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.bravizo.effeecc.helper.DebugLog;
import com.bravizo.effeecc.models.ProductStatus;
import com.bravizo.effeecc.models.ProductWeb;
import com.bravizo.effeecc.repositories.ButtonAction;
import com.bravizo.effeecc.repositories.LocalProductsRepo;
import com.bravizo.effeecc.repositories.ProductFeedRepo;
import com.bravizo.effeecc.repositories.ResultHandler;
import com.bravizo.effeecc.repositories.WebProductsRepo;

/**
 * Shows and controls one product: through the controller on the LAN when the product has an IP
 * address, through the web API otherwise. Each control carries its ButtonAction name in its tag.
 */
public class ProductDetailActivity extends AppCompatActivity {

    /**
     * The caller must put a ProductWeb under this key; onCreate casts it and reads its description
     * at once.
     */
    public static final String EXTRA_PRODUCT_DETAIL_PRODUCT = "EXTRA_PRODUCT_DETAIL_PRODUCT";
    /**
     * Request code for the info screen, matched in onActivityResult.
     */
    static final int REQUEST_INFO = 1;

    /**
     * Each name is the tag of a CompoundButton in the layout. Both the click wiring and showStatus
     * look the views up by these tags, and isOn needs a case for each.
     */
    static final ButtonAction[] ON_OFF_ACTIONS = {
            ButtonAction.panelOnOff, ButtonAction.steamOnOff, ButtonAction.warmOnOff,
            ButtonAction.lightOnOff, ButtonAction.cromoOnOff, ButtonAction.moodOnOff,
            ButtonAction.saunaPanelOnOff, ButtonAction.saunaOnOff, ButtonAction.saunaLightOnOff,
            ButtonAction.saunaCromoOnOff, ButtonAction.saunaMoodOnOff, ButtonAction.saunaIrOnOff };
    /**
     * These tagged views are only wired for clicks; showStatus does not touch them.
     */
    static final ButtonAction[] SETPOINT_ACTIONS = {
            ButtonAction.powerMin, ButtonAction.powerMed, ButtonAction.powerMax,
            ButtonAction.warmPowerMin, ButtonAction.warmPowerMed, ButtonAction.warmPowerMax };

    ProductWeb product;
    ProductFeedRepo repo;
    boolean local;
    /**
     * Last status shown; null until the first update, which sceneClick and commandHandler both
     * check.
     */
    ProductStatus status;
    View root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_detail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        product = (ProductWeb) getIntent().getSerializableExtra(EXTRA_PRODUCT_DETAIL_PRODUCT);
        DebugLog.d("ProductDetailActivity", product.getDescription());
        setTitle(product.getDescription());

        // An unknown code shows both sections.
        Integer type = ProductWeb.typeMap.get(product.getCode());
        // With type TYPE_SAUNA, hammam is false and sauna true; with TYPE_HAMMAM it is the
        // reverse; any other known type shows both sections.
        boolean hammam = type == null || type != ProductWeb.TYPE_SAUNA;
        boolean sauna = type == null || type != ProductWeb.TYPE_HAMMAM;
        findViewById(R.id.hammam_section).setVisibility(hammam ? View.VISIBLE : View.GONE);
        findViewById(R.id.sauna_section).setVisibility(sauna ? View.VISIBLE : View.GONE);

        // Same non-empty IP test as the product list row, so a product showing an IP there is
        // controlled locally here.
        local = product.getIpAddr() != null && !product.getIpAddr().isEmpty();
        repo = local ? new LocalProductsRepo() : new WebProductsRepo();
        // The online and confirmed text is shown only for the web repo; it stays hidden for a
        // local controller.
        findViewById(R.id.status_text).setVisibility(local ? View.GONE : View.VISIBLE);

        // findViewWithTag searches the whole content view and returns the first match, so each tag
        // must be unique across both sections. Views in hidden sections are still wired.
        root = findViewById(android.R.id.content);
        for (ButtonAction act : ON_OFF_ACTIONS) {
            root.findViewWithTag(act.name()).setOnClickListener(onOffClick);
        }
        for (ButtonAction act : SETPOINT_ACTIONS) {
            root.findViewWithTag(act.name()).setOnClickListener(setpointClick);
        }
        findViewById(R.id.btn_hammam_scene).setOnClickListener(sceneClick);
        findViewById(R.id.btn_sauna_scene).setOnClickListener(sceneClick);
        findViewById(R.id.btn_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductDetailActivity.this, ProductInfoActivity.class);
                intent.putExtra(ProductInfoActivity.EXTRA_PRODUCT_INFO_PRODUCT, product);
                // Started for a result so that onActivityResult can close this screen too.
                startActivityForResult(intent, REQUEST_INFO);
            }
        });

        // Observing with the activity as lifecycle owner delivers updates only while it is started
        // and drops the observer when it is destroyed.
        repo.getUpdate().observe(this, new Observer<ProductStatus>() {
            @Override
            public void onChanged(ProductStatus st) {
                showStatus(st);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opened on each start and closed on each stop, so the pair stays balanced across leaving
        // and coming back.
        repo.startSession(product);
    }

    @Override
    protected void onStop() {
        // Closed before super.onStop, while the activity is still fully set up.
        repo.stopSession();
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK means the product was disconnected, so there is nothing left to control.
        if (requestCode == REQUEST_INFO && resultCode == RESULT_OK) {
            finish();
        }
    }

    // Clicks only: showing a status calls setChecked, which must not send anything.
    final View.OnClickListener onOffClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must be a ButtonAction name; valueOf throws IllegalArgumentException
            // otherwise.
            ButtonAction act = ButtonAction.valueOf((String) v.getTag());
            // After a click the switch has already toggled, so isChecked is the state being asked
            // for.
            boolean on = ((CompoundButton) v).isChecked();
            DebugLog.d("ProductDetailActivity", act + " " + on);
            repo.setOnOff(act, on, commandHandler);
        }
    };

    final View.OnClickListener setpointClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ButtonAction act = ButtonAction.valueOf((String) v.getTag());
            DebugLog.d("ProductDetailActivity", act.name());
            repo.setSetpoint(act, commandHandler);
        }
    };

    // Each press moves on to the next of the four cromo scenes.
    final View.OnClickListener sceneClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ButtonAction act = ButtonAction.valueOf((String) v.getTag());
            // Example: if the status reports loop 3, the scene is (3 + 1) % 4 = 0; with no status
            // yet, the press sends scene 1. The sauna button reads the sauna loop, and any other
            // button reads the hammam loop.
            int loop = 0;
            if (status != null) {
                loop = act == ButtonAction.saunaCromoChange ? status.saunaCromoLoop : status.hammamCromoLoop;
            }
            int scene = (loop + 1) % 4;
            DebugLog.d("ProductDetailActivity", act + " " + scene);
            repo.setScene(act, scene, commandHandler);
        }
    };

    // LocalProductsRepo answers on a worker thread; WebProductsRepo publishes its own status.
    final ResultHandler<Boolean> commandHandler = new ResultHandler<Boolean>() {
        @Override
        public void onSuccess(Boolean success) {
            // Posted to the main thread since the answer may arrive on another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only for the local repo; the web repo's new status reaches showStatus
                    // through the observer.
                    if (local) repo.getStatus();
                }
            });
        }

        @Override
        public void onFailure(Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ProductDetailActivity.this, R.string.command_failed, Toast.LENGTH_SHORT).show();
                    // Reapplying the last status sets a switch the user toggled back to the
                    // reported state; with no status yet, the switch stays as clicked.
                    if (status != null) showStatus(status);
                }
            });
        }
    };

    /**
     * Stores st first so the next scene press and any failure revert use it, then sets each switch
     * and fills every text from its format string.
     */
    void showStatus(ProductStatus st) {
        status = st;
        for (ButtonAction act : ON_OFF_ACTIONS) {
            ((CompoundButton) root.findViewWithTag(act.name())).setChecked(isOn(act, st));
        }
        setText(R.id.hammam_temp, getString(R.string.detail_temperature, st.hammamCurrentTemp));
        setText(R.id.hammam_setpoints, getString(R.string.detail_hammam_setpoints, st.hammamVapoSetpoint, st.hammamFanSetpoint));
        setText(R.id.hammam_loop, getString(R.string.detail_cromo_loop, st.hammamCromoLoop));
        setText(R.id.sauna_temp, getString(R.string.detail_temperature, st.saunaCurrentTemp));
        setText(R.id.sauna_setpoint, getString(R.string.detail_sauna_setpoint, st.saunaSetpoint));
        setText(R.id.sauna_loop, getString(R.string.detail_cromo_loop, st.saunaCromoLoop));
        setText(R.id.sauna_biosauna, getString(R.string.detail_biosauna,
                getString(st.saunaBiosauna ? R.string.detail_on : R.string.detail_off)));
        setText(R.id.status_text, getString(R.string.detail_status,
                getString(st.isOnline ? R.string.detail_online : R.string.detail_offline),
                getString(st.isUpdated ? R.string.detail_confirmed : R.string.detail_not_confirmed)));
    }

    void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /**
     * Maps each switch tag to its field in the status; actions outside ON_OFF_ACTIONS fall to
     * default and read as off.
     */
    static boolean isOn(ButtonAction act, ProductStatus st) {
        switch (act) {
            case panelOnOff: return st.hammamPanelOn;
            case steamOnOff: return st.hammamGV2Status;
            case warmOnOff: return st.hammamFanStatus;
            case lightOnOff: return st.hammamLightStatus;
            case cromoOnOff: return st.hammamCromoStatus;
            case moodOnOff: return st.hammamMoodStatus;
            case saunaPanelOnOff: return st.saunaPanelOn;
            case saunaOnOff: return st.saunaStatus;
            case saunaLightOnOff: return st.saunaLightStatus;
            case saunaCromoOnOff: return st.saunaCromoStatus;
            case saunaMoodOnOff: return st.saunaMoodStatus;
            case saunaIrOnOff: return st.saunaIrStatus;
            default: return false;
        }
    }
}
