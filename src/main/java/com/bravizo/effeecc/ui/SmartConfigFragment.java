/*
 * Drives one step of a device's Wi-Fi setup: arguments pick a product type and the SSID, BSSID and
 * password to send. Pressing Next locks the screen and asks SmartConfigViewModel to start. When
 * that view model's complete LiveData fires, the screen is unlocked and the host activity gets the
 * result through OnSmartConfigListener, which it must implement or onAttach throws.
 */
package com.bravizo.effeecc.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.bravizo.effeecc.R;
import com.bravizo.effeecc.helper.DebugLog;

public class SmartConfigFragment extends Fragment {

    private SmartConfigViewModel mViewModel;
    /**
     * The host activity, set in onAttach; it receives each result from smartConfigCompleted.
     */
    private OnSmartConfigListener listener;
    /**
     * Product type from the arguments: 0, 1 and 2 pick the title and prompt in onViewCreated, and
     * any other value leaves the layout's own texts.
     */
    private int typ;
    private String ssid;
    private String bssid;
    private String passwd;
    private LinearLayout activityInd;
    private LinearLayout topInfo;
    private Button btnNext;

    /**
     * Values go through the arguments Bundle so they survive fragment re-creation; onCreate reads
     * them back with the same keys.
     */
    public static SmartConfigFragment newInstance(int typ, String currSSID, String currBSSID, String currPSW) {
        SmartConfigFragment fragment = new SmartConfigFragment();
        Bundle args = new Bundle();
        args.putInt("prodTyp", typ);
        args.putString("currSSID", currSSID);
        args.putString("currBSSID", currBSSID);
        args.putString("currPSW", currPSW);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Failing at attach time means a host without the interface is caught before any setup run
        // can produce a result with nowhere to go.
        if (context instanceof SmartConfigFragment.OnSmartConfigListener) {
            listener = (SmartConfigFragment.OnSmartConfigListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement SmartConfigFragment.OnSmartConfigListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prendere gli argomenti passati
        typ = getArguments().getInt("prodTyp", 0);
        ssid = getArguments().getString("currSSID", "");
        bssid = getArguments().getString("currBSSID", "");
        passwd = getArguments().getString("currPSW", "");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.smart_config_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The observer is added here, after onViewCreated, so the views it touches are already
        // bound when a result arrives. It is added once per fragment: a recreated view keeps it,
        // so a result already handled is not delivered to the host again.
        mViewModel = ViewModelProviders.of(this).get(SmartConfigViewModel.class);
        if (!mViewModel.getComplete().hasObservers()) {
            mViewModel.getComplete().observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(@Nullable Boolean result) {
                    smartConfigCompleted(result);
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleView = (TextView) getView().findViewById(R.id.title_view);
        ImageView imageView = (ImageView) getView().findViewById(R.id.img3_view);
        TextView textView = (TextView) getView().findViewById(R.id.txt2_view);
        activityInd = (LinearLayout) getView().findViewById(R.id.activityIndicator);
        topInfo = (LinearLayout) getView().findViewById(R.id.top_view);
        // Type 0 hides the extra image and shows the remote prompt; 1 and 2 show it and share the
        // home prompt.
        switch (typ) {
            case 0:
                titleView.setText(R.string.SAUNA);
                imageView.setVisibility(View.GONE);
                textView.setText(R.string.wait_remote_blink);
                break;
            case 1:
                titleView.setText(R.string.HAMMAM);
                imageView.setVisibility(View.VISIBLE);
                textView.setText(R.string.wait_home_blink);
                break;
            case 2:
                titleView.setText(R.string.LOGICA);
                imageView.setVisibility(View.VISIBLE);
                textView.setText(R.string.wait_home_blink);
                break;
        }
        btnNext = (Button) getView().findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen stays locked until smartConfigCompleted re-enables the button, so one
                // press starts one run from this screen.
                activityInd.setVisibility(View.VISIBLE);
                topInfo.setVisibility(View.GONE);
                btnNext.setEnabled(false);
                mViewModel.startSmartConfig(ssid, bssid, passwd);
            }
        });
    }

    /**
     * Runs for each value the complete LiveData emits: the views are restored first, then the
     * result goes to the host.
     */
    private void smartConfigCompleted(Boolean result) {
        activityInd.setVisibility(View.GONE);
        topInfo.setVisibility(View.VISIBLE);
        btnNext.setEnabled(true);
        if (result) {
            DebugLog.d("Effe ECC", "SmartConfig completed");
        } else {
            DebugLog.d("Effe ECC", "SmartConfig failed");
        }

        listener.onSmartConfigResult(result);
    }

    /**
     * Implemented by the host activity; called with true on success and false when the fallback
     * linker times out.
     */
    public interface OnSmartConfigListener {
        void onSmartConfigResult(Boolean result);
    }
}
