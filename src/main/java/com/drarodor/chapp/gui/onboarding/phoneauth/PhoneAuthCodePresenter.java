/*
 * Feeds the code screen from the shared InnerModel: the constructor registers itself with the
 * view, and subscribe pushes the selected country and number to be displayed.
 */
package com.drarodor.chapp.gui.onboarding.phoneauth;

public class PhoneAuthCodePresenter implements PhoneAuthContracts.PhoneAuthCodePresenter{

	private PhoneAuthContracts.PhoneAuthCodeView view;
	private InnerModel innerModel;

	public PhoneAuthCodePresenter(PhoneAuthContracts.PhoneAuthCodeView view, InnerModel innerModel){
		this.view = view;
		this.innerModel = innerModel;
		this.view.setPresenter(this);
	}

	@Override
	public void subscribe() {
		view.showPhoneNumber(innerModel.getSelectedCountry(), innerModel.getPhoneNumber());
	}

	@Override
	public void unsubscribe() {

	}

	@Override
	public String getPhoneNumber() {
		// This is plain concatenation, so a phone code of "34" and a number of "600111222" give
		// "34600111222". A selected country must be present.
		return innerModel.getSelectedCountry().getPhoneCode() + innerModel.getPhoneNumber();
	}
}
