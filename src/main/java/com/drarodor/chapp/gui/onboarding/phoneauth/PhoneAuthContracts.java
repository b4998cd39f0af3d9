/*
 * Groups the view and presenter interfaces for the two phone-auth screens, number entry and code
 * entry. Each view is typed on its presenter through BaseView, so a presenter can hand itself to
 * its view, and BasePresenter supplies the subscribe and unsubscribe calls that the presenters
 * implement.
 */
package com.drarodor.chapp.gui.onboarding.phoneauth;

import android.content.Context;

import com.drarodor.chapp.gui.BasePresenter;
import com.drarodor.chapp.gui.BaseView;
import com.drarodor.chapp.retrofit.chapp.models.Country;

import java.util.List;

public class PhoneAuthContracts {

	interface PhoneAuthCodeView extends  BaseView<PhoneAuthCodePresenter>{
		void showPhoneNumber(Country selectedCountry, String phoneNumber);
	}

	interface PhoneAuthNumberView extends  BaseView<PhoneAuthNumberPresenter>{
		void showErrorDownloadCountries();
		/**
		 * This lets the presenter reach system services such as the telephony manager.
		 */
		Context getContext();
		void showPhoneNumber(String phoneNumber);
		void showCountryDialog(List<Country> countries);
		/**
		 * This receives the full list together with the selection; the shown fragment uses only
		 * the selection.
		 */
		void showSelectedCountry(List<Country> countries, Country selectedCountry);
	}

	interface PhoneAuthCodePresenter extends  BasePresenter{
		String getPhoneNumber();
	}

	interface  PhoneAuthNumberPresenter extends BasePresenter{
		/**
		 * When showDialog is true, the country picker opens once the download completes.
		 */
		void downloadCountries(boolean showDialog);
		List<Country> getCountries();
		void saveSelectedCountry(Country country);
		void savePhoneNumber(String phoneNumber);
		/**
		 * Returns null while no country is selected; the number screen uses this to refuse to
		 * continue.
		 */
		String getPrefix();
		InnerModel getInnerModel();
	}

}
