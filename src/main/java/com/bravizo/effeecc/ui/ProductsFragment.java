/*
 * Lists products with pull-to-refresh, opens a product's detail screen on tap and an add-product
 * screen from a footer button. All wiring happens in onActivityCreated, once the view exists: two
 * LiveData observers keep the adapter, the empty-list hint and a search header in step with the
 * ProductsViewModel. refreshList asks the view model for products only when the device is online;
 * it runs once on setup and again on each swipe.
 */
package com.bravizo.effeecc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravizo.effeecc.AddProductActivity;
import com.bravizo.effeecc.CustomAdapter;
import com.bravizo.effeecc.ProductDetailActivity;
import com.bravizo.effeecc.R;
import com.bravizo.effeecc.app.MyApplication;
import com.bravizo.effeecc.helper.DebugLog;
import com.bravizo.effeecc.helper.Helpers;
import com.bravizo.effeecc.models.ProductWeb;

import java.util.ArrayList;

public class ProductsFragment extends Fragment {

    private ProductsViewModel mViewModel;

    private ListView lv;

    private CustomAdapter mCustomAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static ProductsFragment newInstance() {
        return new ProductsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //home layout
        View view = inflater.inflate(R.layout.products_fragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so getView() here returns the inflated layout that every
        // lookup below relies on.
        mViewModel = ViewModelProviders.of(this).get(ProductsViewModel.class);

        // Products list

        mSwipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.colorBackground);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.white);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DebugLog.d("ProductsFragment", "Pull to refresh call");
                refreshList();

                // The spinner is cleared after 1000 ms whether or not the request has finished;
                // Handler() binds to the current thread's looper, the UI thread here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }, 1000);
            }
        });

        lv = (ListView) getView().findViewById(R.id.listView1);

        mCustomAdapter = new CustomAdapter();

        lv.setAdapter(mCustomAdapter);

        LayoutInflater inflater = getLayoutInflater();
        View footerView = inflater.inflate(R.layout.footer_prodlist, null);
        // The footer holds both the empty-list hint and the add button, so it stays below the
        // items. It is not selectable, so it never reaches the item click below, whose position
        // indexes products only.
        lv.addFooterView(footerView, null, false);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent myIntent = new Intent(getActivity(), ProductDetailActivity.class);
                // Passes the product object itself as an extra, so ProductWeb must be serializable
                // or parcelable for putExtra to accept it.
                myIntent.putExtra("EXTRA_PRODUCT_DETAIL_PRODUCT", mViewModel.mProdList.get(position));
                startActivity(myIntent);
            }
        });


        // the add-product hint is shown only while the list is empty
        TextView txtAddProd = (TextView) footerView.findViewById(R.id.txt_add_product);
        // Observers are tied to the fragment's lifecycle, so updates arrive only while it is at
        // least started and stop when it is destroyed.
        mViewModel.getListRefresh().observe(this, new Observer<ArrayList<ProductWeb>>() {
            @Override
            public void onChanged(ArrayList<ProductWeb> prodlist) {

                // Three products hide the hint, while an empty list shows it.
                txtAddProd.setVisibility(prodlist.size() > 0 ? View.GONE : View.VISIBLE);

                // The adapter gets the new list and then redraws through notifyDataSetChanged.
                mCustomAdapter.setData(prodlist);
                mCustomAdapter.notifyDataSetChanged();
            }
        });

        //searching mode true/false
        View headerView = inflater.inflate(R.layout.header_prodlist, null);
        // The single headerView instance is added or removed as the flag changes; while it is
        // shown the list is disabled.
        mViewModel.getIsSearching().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean issearching) {
                if (issearching == true) {
                    lv.addHeaderView(headerView);
                    lv.setEnabled(false);
                } else {
                    lv.removeHeaderView(headerView);
                    lv.setEnabled(true);
                }

            }
        });


        //btn to add product
        ImageButton btn = footerView.findViewById(R.id.addProduct);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), AddProductActivity.class);
                startActivity(i);
            }
        });

        // Initial load on setup; later loads come from swipes.
        refreshList();
    }

    public void refreshList() {
        // Offline, nothing is requested and isOnline keeps its previous value, so the list stays
        // as it was.
        if (Helpers.isOnline(MyApplication.getInstance().getAppContext())) {
            mViewModel.isOnline = true;
            mViewModel.requestProducts();
        }
    }

}
