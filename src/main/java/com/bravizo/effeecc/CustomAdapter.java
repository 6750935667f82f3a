/*
 * Backs a list view with ProductWeb items given through setData. getCount and getItem read that
 * list, and getView fills a prod_row layout, reusing a recycled row when the list view hands one
 * over. The model text is looked up from the product code in ProductWeb.namesMap, and the IP line
 * is hidden when the product has no address.
 */
package com.bravizo.effeecc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravizo.effeecc.models.ProductWeb;

import java.util.ArrayList;

/**
 * Rows of the product list: description, model name and, when known, the IP address.
 */
public class CustomAdapter extends BaseAdapter {

    /**
     * Starts empty, so the list shows zero rows before setData is called.
     */
    private ArrayList<ProductWeb> data = new ArrayList<>();

    public CustomAdapter() {
    }

    /**
     * Keeps the caller's list itself, so new contents appear only once notifyDataSetChanged runs.
     */
    public void setData(ArrayList<ProductWeb> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids follow row order, not the product.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.prod_row, parent, false);
        }

        ProductWeb prod = data.get(position);

        ((TextView) row.findViewById(R.id.row_description)).setText(prod.getDescription());
        ((TextView) row.findViewById(R.id.row_model)).setText(ProductWeb.namesMap.get(prod.getCode()));

        TextView ipView = (TextView) row.findViewById(R.id.row_ip);
        String ip = prod.getIpAddr();
        // Both branches set visibility because a recycled row may still carry the state of another
        // product.
        if (ip != null && !ip.isEmpty()) {
            ipView.setText(ip);
            ipView.setVisibility(View.VISIBLE);
        } else {
            ipView.setVisibility(View.GONE);
        }

        return row;
    }
}
