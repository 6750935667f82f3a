/*
 * onCreate fills one text view from the user kept by MyPreferenceManager, reached through
 * MyApplication. It locks portrait when the portrait_only resource is true and enables the up
 * arrow, which onOptionsItemSelected handles by closing the activity.
 */
package com.bravizo.effeecc;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.bravizo.effeecc.app.MyApplication;
import com.bravizo.effeecc.models.User;
import com.bravizo.effeecc.ui.AccountViewModel;

/**
 * Shows the email of the signed-in user.
 */
public class AccountActivity extends AppCompatActivity {

    private AccountViewModel mViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Enforce portrait orientation where configured:
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mViewModel = ViewModelProviders.of(this).get(AccountViewModel.class);

        TextView emailView = (TextView) findViewById(R.id.account_email);
        // getUser returns null when no id is stored; the email view then keeps whatever text the
        // layout gives it.
        User user = MyApplication.getInstance().getPrefManager().getUser();
        if (user != null) {
            emailView.setText(user.getEmail());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home finishes instead of navigating to a parent, so the user returns to whichever
            // screen started this one.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
