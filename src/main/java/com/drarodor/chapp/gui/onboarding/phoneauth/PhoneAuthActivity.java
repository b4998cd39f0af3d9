/*
 * Runs phone sign-in with Firebase PhoneAuthProvider. onCreate shows the number fragment with its
 * presenter. The fragments call back through PhoneAuthInterface to start verification, resend the
 * code or submit it. onCodeSent stores the verification id and resend token and opens the code
 * fragment if it is not shown yet. Automatic verification and a typed code both end in signIn,
 * which on success opens OnboardingActivity for the login check and finishes. Both presenters get
 * whatever InnerModel saveInnerModel last stored in this activity.
 */
package com.drarodor.chapp.gui.onboarding.phoneauth;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.drarodor.chapp.R;
import com.drarodor.chapp.gui.onboarding.OnboardingActivity;
import com.drarodor.chapp.retrofit.chapp.operations.CountryOperations;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

/**
 * Phone sign-in: the number screen, then, once the code is sent, the code screen (Back returns to
 * the number). A correct code signs in and hands over to the login check.
 */
public class PhoneAuthActivity extends AppCompatActivity implements PhoneAuthInterface {

    /**
     * Tag that onCodeSent looks for, so a resend does not push a second code fragment.
     */
    private static final String CODE_FRAGMENT = "code";
    /**
     * How long Firebase waits to retrieve the SMS code itself, per request.
     */
    private static final long TIMEOUT_SECONDS = 60;

    private InnerModel innerModel;
    /**
     * Null until onCodeSent runs. verifyPhoneNumberWithCode ignores codes while it is null.
     */
    private String verificationId;
    /**
     * Stored from onCodeSent for resendVerificationCode.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;

    private final PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            // Firebase verified the number without a typed code, so sign-in goes ahead directly.
            signIn(credential);
        }

        @Override
        public void onVerificationFailed(FirebaseException exception) {
            // Shows Firebase's own message and leaves the current screen as it is.
            Toast.makeText(PhoneAuthActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
            verificationId = id;
            resendToken = token;
            // Only the first sent code opens the code screen. A resend just replaces the id and
            // token.
            if (getSupportFragmentManager().findFragmentByTag(CODE_FRAGMENT) == null) {
                openCodeFragment();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_framelayout);

        PhoneAuthNumberFragment fragment = PhoneAuthNumberFragment.newInstance();
        new PhoneAuthNumberPresenter(fragment, new CountryOperations(), innerModel);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_main, fragment).commit();
    }

    private void openCodeFragment() {
        PhoneAuthCodeFragment fragment = PhoneAuthCodeFragment.newInstance();
        new PhoneAuthCodePresenter(fragment, innerModel);
        // The CODE_FRAGMENT tag here is what onCodeSent checks. addToBackStack records the replace
        // so that popping it brings back the number fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_main, fragment, CODE_FRAGMENT)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void saveInnerModel(InnerModel innerModel) {
        this.innerModel = innerModel;
    }

    @Override
    public void startPhoneNumberVerification(String phoneNumber) {
        // Passing this activity ties the Firebase callbacks to its lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, TIMEOUT_SECONDS, TimeUnit.SECONDS, this, callbacks);
    }

    @Override
    public void verifyPhoneNumberWithCode(String code) {
        // A code submitted before onCodeSent has given an id is dropped without any message.
        if (verificationId != null) {
            signIn(PhoneAuthProvider.getCredential(verificationId, code));
        }
    }

    @Override
    public void resendVerificationCode(String phoneNumber) {
        // Same request as startPhoneNumberVerification, plus the token saved from the last
        // onCodeSent.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, TIMEOUT_SECONDS, TimeUnit.SECONDS, this, callbacks, resendToken);
    }

    private void signIn(PhoneAuthCredential credential) {
        // The listener is scoped to this activity, so Firebase drops it if the activity stops
        // first.
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Intent intent = new Intent(PhoneAuthActivity.this, OnboardingActivity.class);
                    // The same value SplashActivity sends for a user who is already signed in.
                    intent.putExtra(OnboardingActivity.OPEN, OnboardingActivity.OPEN_LOGIN_CHECK);
                    startActivity(intent);
                    finish();
                } else {
                    // Any failed sign-in shows the wrong_code message, whatever the cause.
                    Toast.makeText(PhoneAuthActivity.this, R.string.wrong_code, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
