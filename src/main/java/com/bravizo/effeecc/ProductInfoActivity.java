/*
 * Shows one product passed in the intent (its description, serial, IP address, MAC address and
 * version) and lets the user rename or disconnect it through WebProductsRepo. The result stays
 * RESULT_CANCELED unless a disconnect succeeds. A successful disconnect sets RESULT_OK and closes
 * the screen, so the caller can tell whether the product went away.
 */
package com.bravizo.effeecc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravizo.effeecc.helper.DebugLog;
import com.bravizo.effeecc.models.ProductWeb;
import com.bravizo.effeecc.repositories.ResultHandler;
import com.bravizo.effeecc.repositories.WebProductsRepo;

public class ProductInfoActivity extends AppCompatActivity {

    public static final String EXTRA_PRODUCT_INFO_PRODUCT = "EXTRA_PRODUCT_INFO_PRODUCT";

    ProductWeb product;
    Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_info);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ctx = this;
        // Enforce portrait orientation where configured:
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The caller must put a ProductWeb under EXTRA_PRODUCT_INFO_PRODUCT, because the fields
        // below are read without a null check.
        product = (ProductWeb) getIntent().getSerializableExtra(EXTRA_PRODUCT_INFO_PRODUCT);

        DebugLog.d("Effe ECC", product.getDescription());
        TextView nameLabel;
        // The name sits in an editable field, and buttonRenamePress reads it back as the new
        // description.
        nameLabel = (EditText) findViewById(R.id.input_name);
        nameLabel.setText(product.getDescription());

        TextView infoLabel;
        infoLabel = (TextView) findViewById(R.id.txt1_view);
        infoLabel.setText(String.format("%s: %s", getText(R.string.ecc_serial), product.getSerial()));

        infoLabel = (TextView) findViewById(R.id.txt2_view);
        // Empty IP and MAC strings are shown as a dash.
        if (!product.getIpAddr().isEmpty())
            infoLabel.setText(String.format("%s: %s", getText(R.string.ip_addr), product.getIpAddr()));
        else
            infoLabel.setText(String.format("%s: -", getText(R.string.ip_addr)));

        infoLabel = (TextView) findViewById(R.id.txt3_view);
        if (!product.getMacAddr().isEmpty())
            infoLabel.setText(String.format("%s: %s", getText(R.string.mac_addr), product.getMacAddr()));
        else
            infoLabel.setText(String.format("%s: -", getText(R.string.mac_addr)));

        infoLabel = (TextView) findViewById(R.id.txt4_view);
        // The version string is split by position into the first character, the second character,
        // and characters 2 to 5. For example, "1204AB" shows as 1.2(04AB), so it needs at least
        // six characters.
        if (!product.getVersion().isEmpty()) {
            String mep_ver = product.getVersion().substring(0, 1);
            String sd_ver = product.getVersion().substring(1, 2);
            String ecc_ver = product.getVersion().substring(2, 6);
            infoLabel.setText(String.format("%s: %s.%s(%s)", getText(R.string.version), mep_ver, sd_ver, ecc_ver));
        }
        else
            infoLabel.setText(String.format("%s: -", getText(R.string.version)));

        // This is the default result, so leaving by the back or home button reports no change.
        setResult(RESULT_CANCELED);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button only closes the screen and leaves the result as already set.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void buttonDisconnectPress(View view) {
        DebugLog.d("ProductInfoActivity", "DISCONNECT");

        // On success the caller gets RESULT_OK. On failure the screen stays open and the error
        // message is shown in a toast.
        WebProductsRepo.disconnectProduct(product.getSerial(), new ResultHandler<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(Exception e) {
                Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    public void buttonRenamePress(View view) {
        DebugLog.d("ProductInfoActivity", "RENAME");

        EditText productNameEdit =(EditText) findViewById(R.id.input_name);
        // An empty name is refused before any request is made.
        if (productNameEdit.getText().toString().isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.insert_valid_name), Toast.LENGTH_SHORT).show();
            return;
        }

        // The description is set on the local object before the request, so the object keeps the
        // new name even if the server call fails.
        product.setDescription(productNameEdit.getText().toString());
        WebProductsRepo.registerProductToServer(product, new ResultHandler<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Toast.makeText(getApplicationContext(), getString(R.string.rename_success), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }
}
