/*
 * Shows the warranty registration page for the device's language in a WebView with JavaScript
 * enabled. urlMap links two-letter language codes to pages, and any language not in it falls back
 * to the English page.
 */
package com.bravizo.effeecc.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.bravizo.effeecc.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WarrantyFragment extends Fragment {
    /**
     * Keyed by lowercase two-letter language code; filled once in the static block and shared by
     * all instances.
     */
    public static final Map<String, String> urlMap;

    static {
        urlMap = new HashMap<>();
        urlMap.put("it", "https://www.vendor.example/ecc/registra-garanzia-ecc/");
        urlMap.put("en", "https://www.vendor.example/en/ecc/register-your-warranty-online/");
        urlMap.put("de", "https://www.vendor.example/de/ecc/stellen-sie-ihren-garantieantrag-online/");
        urlMap.put("es", "https://www.vendor.example/es/asistencia/registrar-la-garantia-del-producto/");
        urlMap.put("fr", "https://www.vendor.example/fr/assistance/enregistrez-votre-garantie-en-ligne/");
    }

    private WarrantyViewModel mViewModel;

    public static WarrantyFragment newInstance() {
        return new WarrantyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.warranty_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebView myWebView = (WebView) getView().findViewById(R.id.webview);
        WebSettings ws = myWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        // Takes the first two characters of the default locale's text and lowercases them, e.g.
        // de_DE gives de and fr_FR gives fr.
        String currLang = String.valueOf(Locale.getDefault()).substring(0, 2).toLowerCase();
        String url = urlMap.get(currLang);
        // A language without a page, such as pt, loads the English page instead.
        if (url == null) {
            url = urlMap.get("en");
        }
        myWebView.loadUrl(url);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model holds no state; it is only obtained here.
        mViewModel = ViewModelProviders.of(this).get(WarrantyViewModel.class);
    }
}
