/*
 * Offers three product buttons and reports the chosen one to the host activity as a type number:
 * 0, 1 or 2. The host must implement OnItemSelectedListener, enforced in onAttach, and the
 * configuration screens in this package switch on the same three values.
 */
package com.bravizo.effeecc.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.bravizo.effeecc.R;

public class ProdSelectFragment extends Fragment {

    private ProdSelectViewModel mViewModel;
    /**
     * Kept as fields but only used while wiring their click listeners.
     */
    private Button btnSauna, btnHammam, btnLogica;
    private OnItemSelectedListener listener;

    public interface OnItemSelectedListener{
        /**
         * Takes an Integer, so each click autoboxes its literal.
         */
        void onProdSelected(Integer typ);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof  OnItemSelectedListener){
            listener = (OnItemSelectedListener) context;
        }
        else{
            throw new ClassCastException( context.toString() + " must implement ProdSelectFragment.OnItemSelectedListener");
        }

    }

    public static ProdSelectFragment newInstance() {
        return new ProdSelectFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.prod_select_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Each button sends a fixed number: btn_sauna 0, btn_hammam 1, btn_logica 2.
        btnSauna = (Button) getView().findViewById(R.id.btn_sauna);
        btnSauna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProdSelected(0);
            }
        });

        btnHammam = (Button) getView().findViewById(R.id.btn_hammam);
        btnHammam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProdSelected(1);
            }
        });

        btnLogica = (Button) getView().findViewById(R.id.btn_logica);
        btnLogica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProdSelected(2);
            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(ProdSelectViewModel.class);
    }

}
