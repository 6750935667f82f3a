/*
 * Hosts the app's main screen: a drawer layout whose side menu swaps the products, support, FAQ
 * and warranty fragments into one placeholder, while the action bar menu opens the about and
 * account screens. The currentFrag marker follows whichever fragment was last put there and is
 * saved across recreation. On each start the activity first checks that a user is stored; if none
 * is, it sends the user to the login screen and finishes. On later starts it refreshes the
 * products list when that fragment is on screen. Logging out from the drawer clears stored
 * preferences and then runs the same check.
 */
package com.bravizo.effeecc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravizo.effeecc.app.MyApplication;
import com.bravizo.effeecc.helper.DebugLog;
import com.bravizo.effeecc.ui.FaqFragment;
import com.bravizo.effeecc.ui.ProductsFragment;
import com.bravizo.effeecc.ui.SupportFragment;
import com.bravizo.effeecc.ui.WarrantyFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends AppCompatActivity {

    /**
     * Marks which drawer section is shown. As an enum it is Serializable, which lets
     * onSaveInstanceState store it in a Bundle.
     */
    private enum Frags { FragProducts, FragSupport, FragFaq, FragWarranty }

    private Frags currentFrag;

    private NavigationView navigationView;
    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;
    boolean activityVisible;
    Context ctx;
    /**
     * Kept so onStart can ask the products fragment to refresh. It is replaced whenever the drawer
     * opens products, and it keeps pointing at the old instance while another section is shown, so
     * onStart also tests currentFrag before using it.
     */
    private ProductsFragment productsFragment;
    /**
     * False until the first onStart that finds a logged-in user. A recreated activity is a new
     * instance, so this starts false again and the first start after a rotation does not refresh
     * the list.
     */
    private Boolean actRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer);

        ctx = this;
        // Enforce portrait orientation where configured:
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The products list is the first content shown, so currentFrag starts as FragProducts to
        // match it. On a recreation the fragment manager has already restored the fragment on
        // screen, so it is taken back, with the marker saved for it, instead of adding another.
        FragmentManager fragManager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            Fragment shown = fragManager.findFragmentById(R.id.fragment_placeholder);
            if (shown instanceof ProductsFragment) productsFragment = (ProductsFragment) shown;
            currentFrag = (Frags) savedInstanceState.getSerializable("currentFrag");
        } else {
            FragmentTransaction fragTx = fragManager.beginTransaction();

            productsFragment = new ProductsFragment();
            fragTx.add(R.id.fragment_placeholder, productsFragment);
            fragTx.commit();
            currentFrag = Frags.FragProducts;
        }

        setupDrawer();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate. Without it, currentFrag would be null after recreation and
        // onStart would never refresh the list.
        outState.putSerializable("currentFrag", currentFrag);
    }

    @Override
    protected void onStart() {
        super.onStart();

        DebugLog.d("Effe ECC", "onStart call");
        activityVisible = true;

        // The login check runs on every start, not only in onCreate, so returning to this screen
        // after the stored user is gone leads to the login screen.
        if (checkLogin()) {
            if (actRunning) {
                if (currentFrag == Frags.FragProducts) {
                    // refresh fragment
                    if (productsFragment != null) {
                        productsFragment.refreshList();
                    }
                }

            }
            else {
                // first time this activity is run: just mark it as running
                actRunning = true;
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        DebugLog.d("Effe ECC","onPause call");
        activityVisible = false;

    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.d("Effe ECC","onStop call");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Let the navigation drawer toggle handle the item first
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.menu_about:
                DebugLog.i("MainActivity", "About");

                // The splash screen also serves as the about screen, and the extra tells it which
                // mode to use.
                Intent intent = new Intent(ctx, SplashScreen.class);
                intent.putExtra("EXTRA_ABOUT_MODE", true);
                startActivity(intent);
                return true;
            case R.id.menu_account:
                DebugLog.i("MainActivity", "Account");

                Intent intent2 = new Intent(ctx, AccountActivity.class);
                startActivity(intent2);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks Firebase Messaging for this device's registration token asynchronously and only writes
     * it to the log. A failed task logs its exception instead.
     */
    private void printFCMToken() {
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.w("Effe ECC", "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    Log.d("Effe ECC", token);
                }
            })
        ;
    }

    /**
     * Returns true when a user is stored. Otherwise it starts LoginActivity and finishes this
     * activity, so callers should not go on using the screen after a false result.
     */
    Boolean checkLogin() {
        if (MyApplication.getInstance().getPrefManager().getUser() == null) {
            Intent intent = new Intent(ctx, LoginActivity.class);
            startActivity(intent);
            finish();
            return false;
        }
        return true;
    }

    void setupDrawer() {

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The two strings are the accessibility descriptions for opening and closing. Registering
        // the toggle as a drawer listener keeps its icon in step with the drawer, and syncState
        // sets the icon's starting state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.Open,R.string.Close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // Shows the home button that the toggle turns into the drawer icon. This needs the theme
        // to provide an action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        navigationView = (NavigationView) findViewById(R.id.sideMenu);

        navigationView.setNavigationItemSelectedListener(
            new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                    FragmentManager fragManager = getSupportFragmentManager();
                    FragmentTransaction fragTx = fragManager.beginTransaction();

                    switch (menuItem.getItemId()) {
                        // Each section gets a fresh fragment that replaces whatever is in the
                        // placeholder. Only the products fragment is remembered, for the refresh
                        // in onStart.
                        case R.id.products:
                            productsFragment = new ProductsFragment();
                            fragTx.replace(R.id.fragment_placeholder, productsFragment);
                            fragTx.commit();
                            currentFrag = Frags.FragProducts;
                            break;
                        case R.id.support:
                            fragTx.replace(R.id.fragment_placeholder, new SupportFragment());
                            fragTx.commit();
                            currentFrag = Frags.FragSupport;
                            break;
                        case R.id.faq:
                            fragTx.replace(R.id.fragment_placeholder, new FaqFragment());
                            fragTx.commit();
                            currentFrag = Frags.FragFaq;
                            break;
                        case R.id.warranty:
                            fragTx.replace(R.id.fragment_placeholder, new WarrantyFragment());
                            fragTx.commit();
                            currentFrag = Frags.FragWarranty;
                            break;
                        case R.id.logout:
                            // logout user
                            MyApplication.getInstance().getPrefManager().clear();
                            checkLogin();
                            break;
                        default:
                            // Unknown items are reported as handled but leave the drawer open.
                            return true;
                    }

                    drawerLayout.closeDrawers();
                    return true;
                }
            }
        );
    }

}
