/*
 * Displays the help page in a WebView, choosing the page by the device's default language. The
 * presenter triggers loadInfoHelp on subscribe, and that must happen after onCreateView has set
 * webView. The host must implement SettingsInterface, which is checked at attach and used to set
 * the screen title.
 */
package com.drarodor.chapp.gui.main.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.drarodor.chapp.R;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.gui.main.MainContracts;

import java.util.Locale;

public class InfoHelpFragment extends BaseFragment<MainContracts.InfoHelpPresenter> implements MainContracts.InfoHelpView {

    private WebView webView;
    private SettingsInterface callback;

    public static InfoHelpFragment newInstance() {
        InfoHelpFragment fragment = new InfoHelpFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rejects a host without SettingsInterface up front, because onCreateView relies on
        // callback to set the title.
        if (!(context instanceof SettingsInterface)) {
            throw new IllegalArgumentException(context + " should implement " + SettingsInterface.class.getSimpleName());
        }
        this.callback = (SettingsInterface) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_help, container, false);
        webView = (WebView) view.findViewById(R.id.webview);

        callback.setTitle(getString(R.string.info_help));

        return view;
    }

    @Override
    public void loadInfoHelp() {
        // getLanguage() gives a lowercase language code such as "en". Both "sk" and "de" get their
        // own pages, and any other code, e.g. "fr", falls to the default, which loads the same
        // page as "en".
        switch (Locale.getDefault().getLanguage()) {
            case "en":
                webView.loadUrl("https://helpdesk.example/faq.html");
                break;
            case "sk":
                webView.loadUrl("https://helpdesk.example/faq_sk.html");
                break;
            case "de":
                webView.loadUrl("https://helpdesk.example/faq_de.html");
                break;
            default:
                webView.loadUrl("https://helpdesk.example/faq.html");
        }
    }
}
