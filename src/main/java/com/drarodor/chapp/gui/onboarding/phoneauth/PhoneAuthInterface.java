/*
 * Host-side callbacks shared by both fragments: storing the shared model, running the verification
 * steps and navigating.
 */
package com.drarodor.chapp.gui.onboarding.phoneauth;

public interface PhoneAuthInterface {

	void saveInnerModel(InnerModel innerModel);
	void finish();
	void startPhoneNumberVerification(final String phoneNumber);
	void verifyPhoneNumberWithCode(final String code);
	void resendVerificationCode(final String phoneNumber);
	void onBackPressed();

}
