/*
 * Hosts the onboarding screens. The int extra OPEN picks one: OPEN_LOGIN and any unknown value
 * start phone authentication and close this activity, OPEN_EULA shows the EULA fragment, and
 * OPEN_LOGIN_CHECK shows the login fragment. Without the extra, nothing is shown. Each fragment is
 * added to R.id.fragment_main, and its presenter is constructed right after. The activity also
 * implements the navigation and toolbar callbacks that those fragments call.
 */
package com.drarodor.chapp.gui.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.drarodor.chapp.R;
import com.drarodor.chapp.gui.main.MainActivity;
import com.drarodor.chapp.gui.onboarding.phoneauth.PhoneAuthActivity;
import com.drarodor.chapp.retrofit.chapp.operations.ProfileOperations;
import com.google.firebase.iid.FirebaseInstanceId;

import io.reactivex.observers.DisposableObserver;

import okhttp3.ResponseBody;

public class OnboardingActivity extends AppCompatActivity implements OnboardingActivityInterface {

    /**
     * Intent extra key whose int value selects the first screen in onCreate.
     */
    public static final String OPEN = "open";
    public static final int OPEN_LOGIN = 132;
    public static final int OPEN_EULA = 710;
    public static final int OPEN_LOGIN_CHECK = 251;

    private FragmentManager fragmentManager;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_framelayout);
        fragmentManager = getSupportFragmentManager();

        if (getIntent().hasExtra(OPEN)) {
            switch (getIntent().getIntExtra(OPEN, 0)) {
                case OPEN_LOGIN:
                    openLoginBySMS();
                    break;
                case OPEN_EULA:
                    openEulaFragment();
                    break;
                case OPEN_LOGIN_CHECK:
                    openLoginFragment();
                    break;
                default:
                    openLoginBySMS();
                    break;
            }
        }
    }

    private void openLoginBySMS() {
        startActivity(new Intent(this, PhoneAuthActivity.class));
        finish();
    }

    @Override
    public void openEulaFragment() {
        EulaFragment eulaFragment = EulaFragment.newInstance();
        fragmentManager.beginTransaction().add(R.id.fragment_main, eulaFragment).commit();
        // The presenter is not stored here; it is created only after the fragment transaction is
        // committed.
        new EulaPresenter(eulaFragment);
    }

    @Override
    public void openMainApp() {
        // update the user's FCM token
        String token = FirebaseInstanceId.getInstance().getToken();
        ProfileOperations profileOperations = new ProfileOperations();
        // The token update is fire-and-forget: all callbacks are empty, and navigation below does
        // not wait for the update or depend on its result.
        profileOperations.updateUserFcm(token).subscribeWith(new DisposableObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody responseBody) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });

        Intent intent = new Intent(this, MainActivity.class);
        // Hands on the notification extras that SplashActivity passed here.
        intent.putExtras(getIntent());
        startActivity(intent);
        this.finish();
    }

    @Override
    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    private void openLoginFragment() {
        LoginFragment loginFragment = LoginFragment.newInstance();
        fragmentManager.beginTransaction().add(R.id.fragment_main, loginFragment).commit();
        new LoginPresenter(loginFragment);

    }

    @Override
    public void openProfileFragment() {
        LoginProfileFragment loginProfileFragment = LoginProfileFragment.newInstance();
        fragmentManager.beginTransaction().add(R.id.fragment_main, loginProfileFragment).commit();
        // The LoginProfilePresenter constructor calls setPresenter on the fragment, which is what
        // connects the profile screen to its presenter.
        new LoginProfilePresenter(loginProfileFragment);
    }

    @Override
    public void openSplash() {
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    @Override
    public void setToolbarVisibility(boolean isVisible) {
        if (isVisible) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
    }
}
