/*
 * Phone-number entry screen: the user picks a country from a dialog and types a number, then Next
 * hands the prefix and number to the host to start verification. The country list and the
 * selection live in the presenter's InnerModel. The fragment writes the typed number into that
 * model on Next and on pause, then passes the model to the host through saveInnerModel so later
 * steps can read it. Back finishes the host.
 */
package com.drarodor.chapp.gui.onboarding.phoneauth;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.drarodor.chapp.R;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.retrofit.chapp.models.Country;

import java.util.ArrayList;
import java.util.List;

public class PhoneAuthNumberFragment extends BaseFragment<PhoneAuthContracts.PhoneAuthNumberPresenter> implements PhoneAuthContracts.PhoneAuthNumberView, View.OnClickListener {

	/**
	 * This field shows the selected country's name, and clicking it opens the country picker.
	 */
	private AppCompatEditText txtCountryCode;
	private AppCompatEditText txtPrefix;
	private AppCompatEditText txtPhoneNumber;

	private Button btnBack;
	private Button btnNext;

	private PhoneAuthInterface callback;

	public static PhoneAuthNumberFragment newInstance(){
		return new PhoneAuthNumberFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if(!( context instanceof  PhoneAuthInterface))
			throw new IllegalArgumentException(context + " should implement " + PhoneAuthInterface.class.getSimpleName());

		callback = (PhoneAuthInterface) context;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_phoneauth_number, container, false);

		txtCountryCode = (AppCompatEditText)view.findViewById(R.id.txt_country);
		txtPrefix = (AppCompatEditText)view.findViewById(R.id.txt_prefix);
		txtPhoneNumber = (AppCompatEditText)view.findViewById(R.id.txt_phone_number);

		btnBack = (Button)view.findViewById(R.id.btn_back);
		btnNext = (Button)view.findViewById(R.id.btn_next);

		txtCountryCode.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnNext.setOnClickListener(this);

		return view;
	}

	@Override
	public void showErrorDownloadCountries(){
		Toast.makeText(getContext(), R.string.error_occured_downloading_countries, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showSelectedCountry(List<Country> countries, Country selectedCountry){
		// The prefix field gets the phone code and the country field gets the name; the list
		// argument is not used here.
		txtPrefix.setText(selectedCountry.getPhoneCode());
		txtCountryCode.setText(selectedCountry.getName());
	}

	@Override
	public void showPhoneNumber(String phoneNumber){
		txtPhoneNumber.setText(phoneNumber);
	}

	@Override
	public void onPause() {
		super.onPause();
		// On pause, the typed number is stored and the model is handed to the host, so the entry
		// survives leaving the screen.
		presenter.savePhoneNumber(txtPhoneNumber.getText().toString().trim());
		callback.saveInnerModel(presenter.getInnerModel());
	}

	@Override
	public void onClick(View v){

		switch(v.getId()){

			case R.id.btn_back:
				callback.finish();
				break;
			case R.id.btn_next:
				// Without a selected country, getPrefix is null and a wrong-number toast appears
				// instead. The number itself is not validated, so an empty number still proceeds.
				if(presenter.getPrefix()!= null) {
					presenter.savePhoneNumber(txtPhoneNumber.getText().toString().trim());

					callback.saveInnerModel(presenter.getInnerModel());
					// The number sent is the prefix followed directly by the trimmed digits, the
					// same shape the code presenter builds.
					callback.startPhoneNumberVerification(presenter.getPrefix() + txtPhoneNumber.getText().toString().trim());
				}
				else
					Toast.makeText(getContext(), R.string.wrong_number, Toast.LENGTH_SHORT).show();
				break;
			case R.id.txt_country:
				// This uses the list already loaded; if it is null or empty, showCountryDialog
				// only shows an error toast and does not start a download.
				showCountryDialog(presenter.getCountries());
				break;
		}

	}


	@Override
	public void showCountryDialog(final List<Country> countries){

		if(countries != null && !countries.isEmpty()){

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(getString(R.string.select_country));

			ArrayList<String> displayValues = new ArrayList<>();

			for (Country entity : countries)
				displayValues.add(entity.getName() + " (" + entity.getPhoneCode() + ")");

			ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, displayValues);

			// The value -1 preselects no row. The which index matches countries because
			// displayValues was built in the same order.
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					txtPrefix.setText(countries.get(which).getPhoneCode());
					txtCountryCode.setText(countries.get(which).getName());
					presenter.saveSelectedCountry(countries.get(which));
					// The dialog closes after a single pick.
					dialog.dismiss();
				}
			});
			builder.show();

		}
		else
			Toast.makeText(getContext(), getString(R.string.error_occurred_countries), Toast.LENGTH_SHORT).show();
	}
}
