/*
 * Is the view of the login check. It inflates fragment_login and starts the presenter's check once
 * its view exists. It then passes the presenter's outcome to the host activity through
 * OnboardingActivityInterface, or shows a short error toast.
 */
package com.drarodor.chapp.gui.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.drarodor.chapp.R;
import com.drarodor.chapp.gui.BaseFragment;

/**
 * Shows progress while the signed-in user's device and profile are checked; the presenter then
 * opens the main app or the EULA.
 */
public class LoginFragment extends BaseFragment<OnboardingContracts.LoginPresenter> implements OnboardingContracts.LoginView {

    /**
     * Set in onAttach to the host activity. openMainApp and openEulaFragment call it, so they need
     * the fragment attached.
     */
    private OnboardingActivityInterface callback;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once when the host does not implement the interface, so the cast below cannot
        // fail later.
        if (!(context instanceof OnboardingActivityInterface)) {
            throw new IllegalArgumentException(context + " should implement " + OnboardingActivityInterface.class.getSimpleName());
        }
        callback = (OnboardingActivityInterface) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // LoginPresenter.subscribe does nothing, so the check starts here, once per view.
        presenter.loginAndCheckProfileExistence();
    }

    @Override
    public void openMainApp() {
        // Hands navigation to the host activity; the fragment changes no screens itself.
        callback.openMainApp();
    }

    @Override
    public void openEulaFragment() {
        callback.openEulaFragment();
    }

    @Override
    public void showError() {
        // getContext() is null once the fragment is detached, so the error toast needs it
        // attached.
        Toast.makeText(getContext(), R.string.error_occured, Toast.LENGTH_SHORT).show();
    }
}
