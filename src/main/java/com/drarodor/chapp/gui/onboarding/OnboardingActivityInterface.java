/*
 * Navigation and toolbar calls that onboarding fragments make on their host activity.
 */
package com.drarodor.chapp.gui.onboarding;

public interface OnboardingActivityInterface {
    void openEulaFragment();
    void openMainApp();
    void openProfileFragment();
    void openSplash();
    void setToolbarVisibility(boolean isVisible);
    void setTitle(String title);
}
