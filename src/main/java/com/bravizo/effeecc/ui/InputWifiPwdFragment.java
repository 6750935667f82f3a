/*
 * Asks for the Wi-Fi password of a network whose SSID is shown prefilled, then passes the typed
 * password to the host activity through onWifiPswInserted. newInstance stores the product type and
 * the SSID in the arguments, onCreate copies them into fields, and onViewCreated uses them for the
 * title and the SSID text; the password is read only when Next is tapped. The host must implement
 * OnWifiPswSelectedListener or onAttach throws.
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
import androidx.lifecycle.ViewModelProviders;

import com.bravizo.effeecc.R;
import com.google.android.material.textfield.TextInputEditText;

public class InputWifiPwdFragment extends Fragment {

    private OnWifiPswSelectedListener listener;

    private InputWifiPwdViewModel mViewModel;

    public interface OnWifiPswSelectedListener{
        /**
         * Receives the field's text as typed, which may be empty; no check is made here.
         */
        void onWifiPswInserted(String password);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof  OnWifiPswSelectedListener){
            listener = (OnWifiPswSelectedListener) context;
        }
        else{
            throw new ClassCastException( context.toString() + " must implement InputWifiPwdFragment.OnWifiPswSelectedListener");
        }

    }

    private int typ;
    private String ssid;

    public static InputWifiPwdFragment newInstance(int typ, String ssid) {
        InputWifiPwdFragment fragment = new InputWifiPwdFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("prodTyp", typ);
        bundle.putString("currSSID", ssid);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        typ = b.getInt("prodTyp", 0);
        // Bundle.getString with a default gives an empty string when currSSID is absent.
        ssid = b.getString("currSSID", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        return inflater.inflate(R.layout.input_wifi_pwd_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(InputWifiPwdViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set title
        TextView title = getView().findViewById(R.id.title_view);
        // txt2_view only displays the SSID; it is never read back, and the listener gets just the
        // password.
        TextView ssidView = getView().findViewById(R.id.txt2_view);
        // 0, 1 and 2 pick the title; other values keep the layout's title.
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

        //prefill
        ssidView.setText(ssid);

        Button btnNext = getView().findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up at tap time, so the password is whatever the field holds then and is
                // never stored in the fragment.
                TextInputEditText pswField = getView().findViewById(R.id.edtApPassword);
                String psw = pswField.getText().toString();

                listener.onWifiPswInserted(psw);
            }
        });




    }
}
