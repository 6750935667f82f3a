/*
 * Shows an FAQ web page in a WebView with JavaScript on, choosing the address from a
 * language-keyed map by the device's default locale and falling back to the en entry.
 */
package com.bravizo.effeecc.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.bravizo.effeecc.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FaqFragment extends Fragment {

    private FaqViewModel mViewModel;

    /**
     * Keys are two-letter lowercase language codes; de, es and ru hold the same address as en.
     */
    public final static Map<String, String> urlMap = new HashMap<>();
    static {
        urlMap.put("it", "https://www.vendor.example/ecc/faq-app-ecc/");
        urlMap.put("en", "https://www.vendor.example/en/ecc/faq-app-ecc/");
        urlMap.put("de", "https://www.vendor.example/en/ecc/faq-app-ecc/");
        urlMap.put("es", "https://www.vendor.example/en/ecc/faq-app-ecc/");
        urlMap.put("ru", "https://www.vendor.example/en/ecc/faq-app-ecc/");

    }



    public static FaqFragment newInstance() {
        return new FaqFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.faq_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebView myWebView = getView().findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);

        Locale locale = Locale.getDefault();
        // Takes the first two characters of the locale string, so de_DE becomes de.
        String language = String.valueOf(locale).substring(0, 2).toLowerCase();
        String url = urlMap.get(language);
        // A language with no entry, such as fr, gets the en address.
        if(url == null) url = urlMap.get("en");


        myWebView.loadUrl(url);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(FaqViewModel.class);
    }

}
