/*
 * Shows the first configuration step for a product type number: a title, a switch-on instruction
 * and, for some types, an extra image, with a Next button that calls the host's onAskPswSelected.
 * newInstance stores the type in the arguments, onCreate reads it, and onViewCreated applies it;
 * the host activity must implement OnAskPswSelectedListener or onAttach throws.
 */
package com.bravizo.effeecc.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.bravizo.effeecc.R;

public class ConfStartFragment extends Fragment {

    private OnAskPswSelectedListener listener;

    private ConfStartViewModel mViewModel;

    public interface OnAskPswSelectedListener{
        void onAskPswSelected();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof  OnAskPswSelectedListener){
            listener = (OnAskPswSelectedListener) context;
        }
        else{
            // Because onAttach runs before onViewCreated, listener is set before the Next button
            // can call it.
            throw new ClassCastException( context.toString() + " must implement ConfStartFragment.OnAskPswSelectedListener");
        }

    }

    private int typ;

    public static ConfStartFragment newInstance(int typ) {

        ConfStartFragment myFragment = new ConfStartFragment();

        Bundle args = new Bundle();
        args.putInt("prodTyp", typ);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        // Read in onCreate so typ is ready before onViewCreated; a missing entry gives 0.
        typ = b.getInt("prodTyp", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.conf_start_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(ConfStartViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set title



        TextView titleView = getView().findViewById(R.id.title_view);
        TextView txtView = getView().findViewById(R.id.txt1_view);
        ImageView imgView = getView().findViewById(R.id.img2_view);



        // Type 0 uses turn_on_the_product and hides img2_view; types 1 and 2 use turn_on_the_panel
        // and show it. Other values change nothing, leaving the layout's defaults.
        switch (typ){
            case 0:
                titleView.setText(R.string.SAUNA);
                txtView.setText(R.string.turn_on_the_product);
                // GONE rather than INVISIBLE, so the hidden image takes no space in the layout.
                imgView.setVisibility(View.GONE);
                break;
            case 1:
                titleView.setText(R.string.HAMMAM);
                txtView.setText(R.string.turn_on_the_panel);
                imgView.setVisibility(View.VISIBLE);
                break;
            case 2:
                titleView.setText(R.string.LOGICA);
                txtView.setText(R.string.turn_on_the_panel);
                imgView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }


        Button btnNext = getView().findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment does nothing further on tap; it only notifies the host.
                listener.onAskPswSelected();
            }
        });

    }



}
