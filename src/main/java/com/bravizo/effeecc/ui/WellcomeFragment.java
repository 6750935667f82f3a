/*
 * newInstance stores the product type and brand as arguments, and onCreate reads them back.
 * onViewCreated picks the title from the type, formats the welcome text with the brand, and hands
 * the next press to the host. The host is captured in onAttach, before any of this, and must
 * implement OnNextSelectedListener.
 */
package com.bravizo.effeecc.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravizo.effeecc.R;

/**
 * Welcome step of the setup: names the product and the brand, then asks the host to go on.
 */
public class WellcomeFragment extends Fragment {

    /**
     * Set in onAttach to the host activity; the next button calls it.
     */
    private OnNextSelectedListener listener;

    public interface OnNextSelectedListener{
        void onNextSelected();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. Any other context fails at attach time.
        if (context instanceof  OnNextSelectedListener){
            listener = (OnNextSelectedListener) context;
        }
        else{
            throw new ClassCastException( context.toString() + " must implement WellcomeFragment.OnNextSelectedListener");
        }

    }

    private int typ;
    private String brand;

    /**
     * Use this rather than the constructor, because onCreate reads its arguments. typ is unboxed
     * for putInt, so it must not be null.
     */
    public static WellcomeFragment newInstance(Integer typ, String brand) {

        WellcomeFragment myFragment = new WellcomeFragment();

        Bundle args = new Bundle();
        args.putInt("prodTyp", typ);
        args.putString("brand", brand);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        // The defaults, type 0 and an empty brand, apply only when a key is missing.
        typ = b.getInt("prodTyp", 0);
        brand = b.getString("brand", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wellcome_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() here is the same view passed in, already returned by onCreateView.
        TextView titleView = getView().findViewById(R.id.title_view);
        switch (typ){
            // 0, 1 and 2 pick the SAUNA, HAMMAM and LOGICA strings; any other type keeps the
            // layout's title.
            case 0:
                titleView.setText(R.string.SAUNA);
                break;
            case 1:
                titleView.setText(R.string.HAMMAM);
                break;
            case 2:
                titleView.setText(R.string.LOGICA);
                break;
            default:
                break;
        }

        TextView txtView = getView().findViewById(R.id.txt1_view);
        // The brand fills the placeholder of the wellcome_text format string.
        txtView.setText(getString(R.string.wellcome_text, brand));

        Button btnNext = getView().findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host decides what comes next; the fragment only reports the press.
                listener.onNextSelected();
            }
        });
    }
}
