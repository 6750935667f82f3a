/*
 * Displays the manual_config_fragment layout and attaches a ManualConfigViewModel, with no
 * arguments, listener or view logic.
 */
package com.bravizo.effeecc.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bravizo.effeecc.R;

public class ManualConfigFragment extends Fragment {

    private ManualConfigViewModel mViewModel;

    public static ManualConfigFragment newInstance() {
        return new ManualConfigFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.manual_config_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the ViewModelProvider constructor, scoped to this fragment, so the same instance
        // survives configuration changes.
        mViewModel = new ViewModelProvider(this).get(ManualConfigViewModel.class);
    }

}
