/*
 * Shows the smart_config_failed text followed by a waiting instruction, titled by a product type
 * number, and hands control back to the host activity when Next is tapped. newInstance stores the
 * type in the arguments, onCreate reads it, and onViewCreated uses it to pick the title and the
 * second paragraph. The host must implement OnConfModeSelectedListener or onAttach throws.
 */
package com.bravizo.effeecc.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.bravizo.effeecc.R;

public class ConfModeSelectFragment extends Fragment {

    private OnConfModeSelectedListener listener;

    private ConfModeSelectViewModel mViewModel;

    /**
     * Implemented by the host activity; its single callback fires when the Next button is tapped.
     */
    public interface OnConfModeSelectedListener{
        void onConfModeExitSelected();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof  OnConfModeSelectedListener){
            listener = (OnConfModeSelectedListener) context;
        }
        else{
            // Attaching to a host without the callback fails at once, so listener is never null
            // once the view exists.
            throw new ClassCastException( context.toString() + " must implement ConfModeSelectFragment.OnConfModeSelectedListener");
        }

    }

    private int typ;

    public static ConfModeSelectFragment newInstance(int typ) {
        ConfModeSelectFragment fragment = new ConfModeSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("prodTyp", typ);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        // Expects the arguments set by newInstance; a missing prodTyp entry falls back to 0.
        typ = b.getInt("prodTyp", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.conf_mode_select_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(ConfModeSelectViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set title
        TextView title = getView().findViewById(R.id.title_view);
        // 0, 1 and 2 select the SAUNA, HAMMAM and LOGICA titles; any other value leaves the
        // layout's own title.
        switch (typ){
            case 0:
                title.setText(R.string.SAUNA);
                break;
            case 1:
                title.setText(R.string.HAMMAM);
                break;
            case 2:
                title.setText(R.string.LOGICA);
                break;
            default:
                break;
        }


        // Set texts
        TextView txtView = getView().findViewById(R.id.txt1_view);
        CharSequence text0 = getText(R.string.smart_config_failed);
        // Only typ 0 gets the remote instruction; 1, 2 and any other value get the home one.
        CharSequence text1 = (typ == 0)? getText(R.string.wait_remote_stop_blink): getText(R.string.wait_home_stop_blink);
        // Joins both texts in one TextView with a blank line between them.
        txtView.setText(String.format("%s\n\n%s", text0, text1));
        // Lets the TextView scroll its own text when it is longer than the view's height.
        txtView.setMovementMethod(new ScrollingMovementMethod());


        Button btnNext = getView().findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfModeExitSelected();
            }
        });

    }
}
