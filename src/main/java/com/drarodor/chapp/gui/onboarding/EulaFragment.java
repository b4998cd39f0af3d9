/*
 * Shows the terms page in a WebView and lets the user accept or decline during onboarding. The
 * presenter drives it: it calls loadEula to show a page chosen by country, and on decline it signs
 * out using the GoogleApiClient built here, then calls startSplash, which sends the host to the
 * splash screen. Accepting asks the host to open the profile step. The host activity must
 * implement OnboardingActivityInterface, and the Google client is auto-managed by the activity and
 * released on pause.
 */
package com.drarodor.chapp.gui.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.drarodor.chapp.R;
import com.drarodor.chapp.gui.BaseFragment;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Locale;

public class EulaFragment extends BaseFragment<OnboardingContracts.EulaPresenter> implements OnboardingContracts.EulaView, View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    private WebView webView;
    private AppCompatButton btnAccept;
    private AppCompatButton btnDecline;

    private GoogleApiClient mGoogleApiClient;
    private OnboardingActivityInterface callback;

    public static EulaFragment newInstance() {
        return new EulaFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnboardingActivityInterface)) {
            throw new IllegalArgumentException(context + " should implement " + OnboardingActivityInterface.class.getSimpleName());
        }

        callback = (OnboardingActivityInterface) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_eula, container, false);

        // Auto-management ties the client's connect and disconnect to the activity lifecycle under
        // id 0; the activity accepts only one auto-managed client per id, so onPause releases it
        // before a later onCreateView builds another.
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .enableAutoManage(getActivity(), 0 /* clientId */, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();

        webView = (WebView) view.findViewById(R.id.webview);
        btnAccept = (AppCompatButton) view.findViewById(R.id.btn_accept);
        btnDecline = (AppCompatButton) view.findViewById(R.id.btn_decline);

        btnAccept.setOnClickListener(this);
        btnDecline.setOnClickListener(this);

        callback.setTitle(getString(R.string.termsAndConditions));

        return view;
    }

    @Override
    public void loadEula() {
        // The page is chosen by the device's country, not its language; for example country "DE"
        // becomes "de" and loads the page ending "de.html", while any country not listed gets the
        // English page.
        String countryCode = Locale.getDefault().getCountry();

        String url = "https://www.policy-host.example/files/policy-app-";

        switch (countryCode.toLowerCase()) {
            case "sk":
                url += "sk";
                break;
            case "de":
                url += "de";
                break;
            case "en":
                url += "en";
                break;
            default:
                //english as default
                url += "en";
                break;
        }

        url += ".html";

        webView.loadUrl(url);
    }

    @Override
    public void startSplash() {
        callback.openSplash();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_accept:
                callback.openProfileFragment();
                break;
            case R.id.btn_decline:
                // Declining goes through the presenter, which signs out of every provider and then
                // returns to the splash screen.
                presenter.logOut(mGoogleApiClient);
                break;
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Stops auto-management and disconnects, so a new client with the same id can be built when
     * the view is created again.
     */
    @Override
    public void onPause() {
        super.onPause();
        mGoogleApiClient.stopAutoManage(getActivity());
        mGoogleApiClient.disconnect();
    }
}
