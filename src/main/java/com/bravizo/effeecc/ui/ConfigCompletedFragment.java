/*
 * Shows the completion screen for a product type number and holds its Next button disabled,
 * labelled please_wait, for 15 seconds before enabling it with the NEXT label. A CountDownTimer
 * started in onViewCreated does the re-enabling and is cancelled in onDestroyView; tapping the
 * enabled button calls the host's onCompleteSelected. As in the other setup screens, newInstance
 * stores the type, onCreate reads it, and onAttach requires the host to implement the listener.
 */
package com.bravizo.effeecc.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.bravizo.effeecc.R;

public class ConfigCompletedFragment extends Fragment {

    private OnCompleteSelectedListener listener;

    private ConfigCompletedViewModel mViewModel;

    /**
     * Kept as a field rather than a local so onDestroyView can reach the running timer.
     */
    private CountDownTimer countDownTimer;

    public interface OnCompleteSelectedListener{
        void onCompleteSelected();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof  OnCompleteSelectedListener){
            listener = (OnCompleteSelectedListener) context;
        }
        else{
            throw new ClassCastException( context.toString() + " must implement ConfigCompletedFragment.OnCompleteSelectedListener");
        }

    }

    private int typ;

    public static ConfigCompletedFragment newInstance(int typ) {

        ConfigCompletedFragment myFragment = new ConfigCompletedFragment();

        Bundle args = new Bundle();
        args.putInt("prodTyp", typ);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        // A missing prodTyp entry falls back to 0, which selects the SAUNA title.
        typ = b.getInt("prodTyp", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.config_completed_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(ConfigCompletedViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set title
        TextView titleView = getView().findViewById(R.id.title_view);
        switch (typ){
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

        // The click listener is attached now, but taps do nothing until the timer enables the
        // button.
        Button btnNext = getView().findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCompleteSelected();
            }
        });

        btnNext.setText(R.string.please_wait);
        btnNext.setEnabled(false);


        // re-enable the button after 15 seconds
        countDownTimer = new CountDownTimer(15*1000, 10)  {

            // Ticks every 10 ms are ignored; only onFinish matters, after 15 * 1000 = 15000 ms.
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish()  {
                // Runs on the thread that created the timer, here the UI thread, so the button can
                // be updated directly.
                btnNext.setText(R.string.NEXT);
                btnNext.setEnabled(true);
            }
        };
        countDownTimer.start();

    }

    /**
     * Cancelling before the view is gone stops onFinish from later touching the button of a
     * destroyed view.
     */
    @Override
    public void onDestroyView() {
        // The timer belongs to this view; a new view starts its own.
        countDownTimer.cancel();
        super.onDestroyView();
    }
}
