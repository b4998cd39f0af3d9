/*
 * Loads the country list and keeps the number screen's state in an InnerModel holding the
 * countries, the selected country and the typed number. subscribe restores saved state or starts a
 * download. After each download, the list is sorted and a country is guessed from the SIM, the
 * network or the locale. innerModel may start null and is created by whichever of the download,
 * saveSelectedCountry or savePhoneNumber runs first. Rx subscriptions sit in a CompositeDisposable
 * that unsubscribe clears.
 */
package com.drarodor.chapp.gui.onboarding.phoneauth;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.drarodor.chapp.retrofit.chapp.models.Country;
import com.drarodor.chapp.retrofit.chapp.operations.CountryOperations;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import java.text.Normalizer;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PhoneAuthNumberPresenter implements PhoneAuthContracts.PhoneAuthNumberPresenter{

	private CompositeDisposable disposables;

	private PhoneAuthContracts.PhoneAuthNumberView view;
	private CountryOperations countryOperations;
	private InnerModel innerModel;

	public PhoneAuthNumberPresenter(PhoneAuthContracts.PhoneAuthNumberView view, CountryOperations countryOperations, InnerModel innerModel){
		this.view = view;
		this.countryOperations = countryOperations;
		this.innerModel = innerModel;
		this.disposables = new CompositeDisposable();
		this.view.setPresenter(this);
	}

	@Override
	public void subscribe() {

		// The saved number is restored first. If countries are loaded but none is selected, the
		// country is guessed from the device; if no countries are loaded, they are downloaded
		// without opening the dialog.
		if(innerModel != null){
			if(innerModel.getPhoneNumber() != null && !innerModel.getPhoneNumber().isEmpty())
				view.showPhoneNumber(innerModel.getPhoneNumber());

			if(innerModel.getCountries() != null && !innerModel.getCountries().isEmpty()){
				if(innerModel.getSelectedCountry() != null)
					view.showSelectedCountry(innerModel.getCountries(), innerModel.getSelectedCountry());
				else
					findCountryFromSim();
			}
			else
				downloadCountries(false);
		}
		else
			downloadCountries(false);
	}

	@Override
	public void downloadCountries(final boolean showDialog) {

		// The language sent is the device locale's language code, such as "es".
		disposables.add(countryOperations.getCountries(Locale.getDefault().getLanguage()).subscribeWith(new DisposableObserver<List<Country>>() {
			@Override
			public void onNext(List<Country> countriesResponse) {

				if(innerModel == null)
					innerModel = new InnerModel();

				// Names are compared after NFD normalization, which splits an accented letter into
				// its base letter plus a combining mark. "Österreich" therefore sorts among names
				// starting with O instead of after Z. The comparison stays case-sensitive.
				Collections.sort(countriesResponse, new Comparator<Country>() {
					public int compare(Country o1, Country o2) {
						String s1 = Normalizer.normalize(o1.getName(), Normalizer.Form.NFD);
						String s2 = Normalizer.normalize(o2.getName(), Normalizer.Form.NFD);
						return s1.compareTo(s2);
					}
				});

				innerModel.setCountries(countriesResponse);

				// The guess below runs after every download and replaces any earlier selection
				// when a match is found.
				if(showDialog)
					view.showCountryDialog(innerModel.getCountries());

				findCountryFromSim();
			}

			@Override
			public void onError(Throwable e) {
				// A failure only shows a toast; the previously stored countries are left as they
				// were.
				view.showErrorDownloadCountries();
			}

			@Override
			public void onComplete() {
			}
		}));

	}

	/**
	 * Tries the SIM country ISO, then the network ISO, then the default locale's country, all
	 * lowercased, falling back whenever the result is empty. The first country whose alpha1
	 * matches, ignoring case, is selected and shown; with no match, the selection stays as it was.
	 * It is reached only after the countries have been set.
	 */
	private void findCountryFromSim(){
		TelephonyManager telephonyManager = (TelephonyManager) view.getContext().getSystemService(Context.TELEPHONY_SERVICE);

		String countryCode = telephonyManager.getSimCountryIso().toLowerCase();
		if(countryCode.equals(null) || countryCode.isEmpty())
			countryCode = telephonyManager.getNetworkCountryIso().toLowerCase();
		if(countryCode.equals(null) || countryCode.isEmpty())
			countryCode = Locale.getDefault().getCountry().toLowerCase();

		for(Country country : innerModel.getCountries()){
			if(country.getAlpha1().toLowerCase().equals(countryCode)){
				saveSelectedCountry(country);
				view.showSelectedCountry(innerModel.getCountries(), country);
				break;
			}
		}

	}

	@Override
	public void unsubscribe() {
		// clear disposes any pending download so no result reaches the view, while leaving the
		// composite usable for a later subscribe.
		disposables.clear();
	}

	@Override
	public List<Country> getCountries(){
		// Null means no list is loaded yet, which the fragment turns into an error toast.
		return innerModel != null && innerModel.getCountries() != null ? innerModel.getCountries() : null;
	}

	@Override
	public void saveSelectedCountry(Country selectedCountry){

		if(innerModel != null)
			innerModel.setSelectedCountry(selectedCountry);
		else {
			// The model is created on the first save if no download has created it yet.
			innerModel = new InnerModel();
			innerModel.setSelectedCountry(selectedCountry);
		}
	}

	@Override
	public InnerModel getInnerModel(){
		return innerModel;
	}

	@Override
	public String getPrefix(){
		return innerModel != null && innerModel.getSelectedCountry() != null ? innerModel.getSelectedCountry().getPhoneCode() : null;
	}

	@Override
	public void savePhoneNumber(String phoneNumber){

		if(innerModel != null)
			innerModel.setPhoneNumber(phoneNumber);
		else {
			innerModel = new InnerModel();
			innerModel.setPhoneNumber(phoneNumber);
		}
	}
}
