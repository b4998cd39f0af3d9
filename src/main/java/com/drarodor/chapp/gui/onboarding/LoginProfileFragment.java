/*
 * Collects a new user's sign-up profile (names, nickname, gender, birth date, status and avatar)
 * and passes it to a presenter. The presenter is attached through setPresenter when
 * LoginProfilePresenter is constructed. For the avatar, a tap checks permissions and calls
 * presenter.selectImage, which calls back showSelectImageDialog. The chosen source then returns to
 * startCameraActivity or startImageSelection. The activity result is stored in onActivityResult
 * and only forwarded to the presenter in onResume; the presenter uploads the image and calls
 * showAvatar. The save button validates with checkMissingField, builds a User in createModel and
 * calls presenter.postUser. On success the presenter calls openMainApp, which goes through the
 * host activity callback.
 */
package com.drarodor.chapp.gui.onboarding;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.IntentHelper;
import com.drarodor.chapp.Utils.Utils;
import com.drarodor.chapp.gui.BaseFragment;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LoginProfileFragment extends BaseFragment<OnboardingContracts.LoginProfilePresenter> implements OnboardingContracts.LoginProfileView, View.OnClickListener, View.OnFocusChangeListener {


    /**
     * Request codes that tell a camera result from a gallery result in
     * notifyPresenterOnActivityResult; neither may be 0, because 0 there means no result is
     * pending.
     */
    private int REQUEST_CAMERA = 1001;
    private int SELECT_FILE = 1002;

    private OnboardingActivityInterface callback;
    private ImageView imgAvatar;
    private RelativeLayout layoutImage;
    private RadioButton rbtnMale;
    private RadioButton rbtnWoman;
    private EditText txtStatus;
    private AppCompatEditText txtFirstName;
    private AppCompatEditText txtNick;
    private AppCompatEditText txtSurName;
    private AppCompatEditText txtBirthday;
    private AppCompatButton btnSave;
    private BitmapDrawable drawable;
    private ProgressBar progressBar;
    private Uri downloadUrl;
    /**
     * A pending activity result, held from onActivityResult until the next onResume forwards it.
     */
    private int savedRequestCode;
    private Intent savedActivityResultData;

    private TextInputLayout layoutFirstName;
    private TextInputLayout layoutSurname;
    private TextInputLayout layoutNick;
    private TextInputLayout layoutBirthDate;
    private String displayName;


    public static LoginProfileFragment newInstance() {
        return new LoginProfileFragment();
    }

    /**
     * The host must implement OnboardingActivityInterface; any other host fails here at attach
     * time. This keeps callback non-null for onCreateView and openMainApp.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnboardingActivityInterface)) {
            throw new IllegalArgumentException(context + " should implement " + OnboardingActivityInterface.class.getSimpleName());
        }
        this.callback = (OnboardingActivityInterface) context;
    }

    /**
     * Only RESULT_OK results are kept; a cancelled pick leaves the pending fields at 0/null, so
     * nothing is forwarded. Forwarding waits for onResume, which runs after this callback when the
     * fragment returns to the foreground.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            savedRequestCode = requestCode;
            savedActivityResultData = data;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_profile, container, false);
        imgAvatar = (ImageView) view.findViewById(R.id.img_group);
        layoutImage = (RelativeLayout) view.findViewById(R.id.layout_image_clickable);
        rbtnMale = (RadioButton) view.findViewById(R.id.radio_male);
        rbtnWoman = (RadioButton) view.findViewById(R.id.radio_female);
        txtFirstName = (AppCompatEditText) view.findViewById(R.id.txt_firstname);
        txtSurName = (AppCompatEditText) view.findViewById(R.id.txt_surname);
        txtNick = (AppCompatEditText) view.findViewById(R.id.txt_nickname);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        txtStatus = (EditText) view.findViewById(R.id.txt_status);
        txtBirthday = (AppCompatEditText) view.findViewById(R.id.txt_birthday);
        btnSave = (AppCompatButton) view.findViewById(R.id.btn_save);

        layoutFirstName = (TextInputLayout) view.findViewById(R.id.layout_first_name);
        layoutSurname = (TextInputLayout) view.findViewById(R.id.layout_surname);
        layoutNick = (TextInputLayout) view.findViewById(R.id.layout_nick);
        layoutBirthDate = (TextInputLayout) view.findViewById(R.id.layout_date_of_birth);

        // Male is preselected, so createModel always finds one of the two radio buttons to map to
        // a gender.
        rbtnMale.setChecked(true);
        layoutImage.setOnClickListener(this);
        txtBirthday.setOnClickListener(this);
        txtBirthday.setOnFocusChangeListener(this);
        btnSave.setOnClickListener(this);
        setHasOptionsMenu(true);
        callback.setToolbarVisibility(true);
        callback.setTitle(getString(R.string.sign_up));
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        notifyPresenterOnActivityResult();
    }

    /**
     * Dispatches on the saved request code, then resets it to 0 and the data to null. A result is
     * therefore forwarded only once, and an onResume with nothing saved matches neither code and
     * does nothing.
     */
    public void notifyPresenterOnActivityResult() {
        if (savedRequestCode == SELECT_FILE) {
            onSelectFromGalleryResult(savedActivityResultData);
        } else if (savedRequestCode == REQUEST_CAMERA) {
            onCaptureImageResult(savedActivityResultData);
        }
        savedRequestCode = 0;
        savedActivityResultData = null;
    }


    private void onSelectFromGalleryResult(Intent data) {
        presenter.onSelectFromGalleryResult(data);
    }

    private void onCaptureImageResult(Intent data) {
        presenter.onCaptureImageResult(data);
    }

    /**
     * For REQUEST_IMAGE, the image-source flow continues only if every requested permission was
     * granted. An empty grantResults array, as with an interrupted request, is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case Utils.REQUEST_IMAGE: {
                if (grantResults.length > 0) {
                    boolean granted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                        }
                    }
                    if (granted) {
                        presenter.selectImage();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_image_clickable:
                // A false result stops here. selectImage is also reached from
                // onRequestPermissionsResult once all REQUEST_IMAGE permissions are granted.
                boolean result = Utils.checkImagePermission(this, getContext());
                if (result)
                    presenter.selectImage();
                break;
            case R.id.btn_save:
                // Validation runs first, so an incomplete form never reaches postUser; the failing
                // fields show their errors instead.
                if (checkMissingField()) {
                    User user = createModel();
                    presenter.postUser(user);
                }
                break;
            case R.id.txt_birthday:
                selectBirthdayDialog();
                break;
        }
    }

    /**
     * Builds the profile from the form. Each name field also gets a lowercased, trimmed copy in
     * its database* setter; for example, a nickname typed as " Ana " is stored as " Ana " and
     * "ana". Gender becomes "m" or "f".
     */
    private User createModel() {
        String gender;
        if (rbtnMale.isChecked())
            gender = "m";
        else
            gender = "f";

        User user = new User();
        user.setFirstname(txtFirstName.getText().toString().trim());
        user.setDatabaseFirstname(txtFirstName.getText().toString().toLowerCase().trim());
        user.setSurname(txtSurName.getText().toString());
        user.setDatabaseSurname(txtSurName.getText().toString().toLowerCase().trim());
        user.setGender(gender);
        user.setNickname(txtNick.getText().toString());
        user.setDatabaseNick(txtNick.getText().toString().toLowerCase().trim());
        // The presenter returns the UUID string of the latest avatar upload attempt, or "" when no
        // image was picked.
        user.setAvatarUrl(presenter.getAvatarUrl());
        user.setBirthDate(txtBirthday.getText().toString().trim());
        if (txtStatus.getText() == null || txtStatus.getText().toString().isEmpty()) {
            user.setStatus("");
        } else {
            user.setStatus(txtStatus.getText().toString());
        }
        // Seconds, not milliseconds: 1500000000123 ms divided by 1000 in integer arithmetic gives
        // 1500000000.
        user.setUpdatedAt(System.currentTimeMillis() / 1000);
        user.setGcmToken(FirebaseInstanceId.getInstance().getToken());
        user.setVisibilityFriends(true);
        user.setVisibilityGlobal(true);
        user.setConnected(true);
        return user;
    }

    /**
     * Focus opens the picker on the first tap, which in touch mode moves focus instead of firing a
     * click. onClick covers later taps while the field is already focused.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            switch (v.getId()) {
                case R.id.txt_birthday:
                    selectBirthdayDialog();
                    break;
            }
        }
    }

    /**
     * Opens the picker on the date currently in the field. If the field is empty or does not parse
     * as dd/MM/yyyy, it opens on today minus 20 years instead.
     */
    private void selectBirthdayDialog() {

        Calendar newCalendar = Calendar.getInstance();
        // Final so the listener can format with the same pattern that is parsed above. This lets a
        // reopened picker land on the previous choice.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        Date selectedDate = null;
        if (txtBirthday.getText() != null && !txtBirthday.getText().toString().isEmpty()) {
            try {
                selectedDate = sdf.parse(txtBirthday.getText().toString());
            } catch (ParseException e) {

            }
        }
        if (selectedDate != null) {
            newCalendar.setTime(selectedDate);
        } else {
            newCalendar.setTime(Calendar.getInstance().getTime());
            newCalendar.add(Calendar.YEAR, -20);
        }

        DatePickerDialog dialog = new DatePickerDialog(getContext(), R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // DatePicker reports a zero-based month, which is the same convention Calendar.set
                // expects, so the values are passed through unchanged.
                newDate.set(year, monthOfYear, dayOfMonth);
                txtBirthday.setText(sdf.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        // The latest selectable date is today minus 13 years, so a birth date less than 13 years
        // ago cannot be picked.
        Calendar maxCalendar = Calendar.getInstance();
        maxCalendar.add(Calendar.YEAR, -13);

        // A fixed earliest selectable date, given in epoch milliseconds.
        dialog.getDatePicker().setMinDate(-2208992400000l);
        dialog.getDatePicker().setMaxDate(maxCalendar.getTimeInMillis());
        dialog.show();
    }

    /**
     * Lists two sources whose positions decide the action: item 0 is the camera and item 1 is the
     * gallery, matching the order of the adds below. Permissions are checked again when the user
     * picks an item.
     */
    @Override
    public void showSelectImageDialog() {
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Forces black text on each row whatever colour the dialog theme would give it.
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
                return view;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.select_image_source));
        arrayAdapter.add(getResources().getString(R.string.select_image_camera));
        arrayAdapter.add(getResources().getString(R.string.select_image_gallery));
        builder.setAdapter(arrayAdapter, (dialogInterface, item) -> {
            boolean result = Utils.checkImagePermission(this, getContext());
            if (item == 0) {
                if (result) {
                    presenter.cameraRequest(getContext());
                }
            } else if (item == 1) {
                if (result) {
                    presenter.galleryRequest();
                }
            }
        });
        builder.show();
    }

    /**
     * The photo is written to currentPhoto, and the result comes back to onActivityResult tagged
     * with REQUEST_CAMERA.
     */
    @Override
    public void startCameraActivity(File currentPhoto) {
        Intent cameraIntent = IntentHelper.cameraIntent(getContext(), currentPhoto);
        IntentHelper.safeStartActivityForResult(this, cameraIntent, REQUEST_CAMERA);
    }

    @Override
    public void startImageSelection() {
        IntentHelper.safeStartActivityForResult(this, IntentHelper.galleryIntent(getContext()), SELECT_FILE);
    }

    /**
     * The upload callback can arrive after the fragment has left its activity. Loading with
     * Glide.with(this) is skipped then, and also when there is no uri.
     */
    @Override
    public void showAvatar(Uri uri) {
        if (uri == null || !isAdded())
            return;

        Glide.with(this)
                .load(uri)
                .placeholder(R.drawable.avatar_user)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .bitmapTransform(new CenterCrop(imgAvatar.getContext()))
                .into(imgAvatar);
    }

    @Override
    public void showProggress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showError() {
        Toast.makeText(getContext(), R.string.error_occured, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void openMainApp() {
        callback.openMainApp();
    }


    /**
     * Checks all four fields without stopping at the first failure, so every error shows at once.
     * First name, surname and birth date must only be non-empty, so "  " passes. The nickname
     * needs at least 3 characters, so "ab" fails.
     */
    private boolean checkMissingField() {
        boolean noMissingField = true;

        if (txtFirstName.getText().toString().isEmpty()) {
            noMissingField = false;
            layoutFirstName.setError(getString(R.string.field_is_required));
        } else {
            // Besides clearing the message, disabling the error removes the space the layout
            // reserves for it.
            layoutFirstName.setError(null);
            layoutFirstName.setErrorEnabled(false);
        }

        if (txtSurName.getText().toString().isEmpty()) {
            noMissingField = false;
            layoutSurname.setError(getString(R.string.field_is_required));
        } else {
            layoutSurname.setError(null);
            layoutSurname.setErrorEnabled(false);
        }

        if (txtNick.getText().toString().length() < 3) {
            noMissingField = false;
            layoutNick.setError(getString(R.string.field_is_required));
        } else {
            layoutNick.setError(null);
            layoutNick.setErrorEnabled(false);
        }

        if (txtBirthday.getText().toString().isEmpty()) {
            noMissingField = false;
            layoutBirthDate.setError(getString(R.string.field_is_required));
        } else {
            layoutBirthDate.setError(null);
            layoutBirthDate.setErrorEnabled(false);
        }
        return noMissingField;
    }


}
