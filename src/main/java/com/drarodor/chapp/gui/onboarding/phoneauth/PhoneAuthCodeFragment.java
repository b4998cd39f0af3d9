/*
 * Shows the verification-code screen: it displays where the code was sent and forwards resend,
 * back and next clicks to the hosting activity through PhoneAuthInterface. The presenter fills in
 * the phone number text through showPhoneNumber and supplies the full number used for a resend.
 * Clicks rely on callback, which is only set once onAttach has run.
 */
package com.drarodor.chapp.gui.onboarding.phoneauth;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drarodor.chapp.R;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.retrofit.chapp.models.Country;

public class PhoneAuthCodeFragment extends BaseFragment<PhoneAuthContracts.PhoneAuthCodePresenter> implements PhoneAuthContracts.PhoneAuthCodeView, View.OnClickListener {

	private AppCompatEditText txtCode;
	private TextView txtPhoneNumber;
	private TextView txtResendCode;

	private Button btnBack;
	private Button btnNext;

	private PhoneAuthInterface callback;

	public static PhoneAuthCodeFragment newInstance(){
		return new PhoneAuthCodeFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host must implement PhoneAuthInterface; if it does not, attaching fails at once with
		// IllegalArgumentException instead of failing on the first click.
		if(!( context instanceof  PhoneAuthInterface))
			throw new IllegalArgumentException(context + " should implement " + PhoneAuthInterface.class.getSimpleName());

		callback = (PhoneAuthInterface) context;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_phoneauth_verification, container, false);

		txtCode = (AppCompatEditText)view.findViewById(R.id.txt_verification_code);
		txtPhoneNumber = (TextView)view.findViewById(R.id.txt_phone_number);
		txtResendCode = (TextView) view.findViewById(R.id.txt_resend_code);

		btnBack = (Button)view.findViewById(R.id.btn_back);
		btnNext = (Button)view.findViewById(R.id.btn_next);

		txtResendCode.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnNext.setOnClickListener(this);

		return view;
	}

	@Override
	public void showPhoneNumber(Country selectedCountry, String phoneNumber) {
		// The format string takes two arguments in order: the country's phone code, then the local
		// number.
		txtPhoneNumber.setText(getString(R.string.verification_code_sent, selectedCountry.getPhoneCode(), phoneNumber));
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){
			case R.id.txt_resend_code:
				// The resend uses the presenter's combined number (phone code plus local number),
				// not the text shown on screen.
				callback.resendVerificationCode(presenter.getPhoneNumber());
				break;
			case R.id.btn_back:
				callback.onBackPressed();
				break;
			case R.id.btn_next:
				// The typed code is only trimmed; an empty code is still passed to the host
				// unchecked.
				callback.verifyPhoneNumberWithCode(txtCode.getText().toString().trim());
				break;
		}

	}
}
