package com.google.firebase.auth;

/** Part of the Firebase Authentication stand-in: a verification id with the code the user typed. */
public class PhoneAuthCredential {

    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
