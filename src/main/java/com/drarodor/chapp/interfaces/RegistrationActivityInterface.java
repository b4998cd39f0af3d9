package com.drarodor.chapp.interfaces;

/**
 * Callbacks a registration host implements to fill the profile, show a titled URL, start main, or
 * finish.
 */
public interface RegistrationActivityInterface {
    void fillProfile();
    void showEula(String url, String title);
    void startMain();
    void finish();
}
