/*
 * Lets the user edit their own profile: names, nickname, gender, birthday, status and avatar. The
 * fragment reads and validates the form and hands it to the presenter, which sends it to the
 * server. Image picking takes several steps. A click checks permission, then the presenter opens a
 * source dialog and the fragment starts the camera or gallery. A successful result is parked in
 * two fields and passed to the presenter on the next onResume. The hosting activity, reached
 * through SettingsInterface, sets the title and receives the form contents on every pause.
 */
package com.drarodor.chapp.gui.main.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.IntentHelper;
import com.drarodor.chapp.Utils.Utils;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.gui.main.MainContracts;
import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ProfileFragment extends BaseFragment<MainContracts.ProfilePresenter> implements MainContracts.ProfileView, View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Request codes sent with the camera and gallery intents. onActivityResult stores the code it
     * gets back and notifyPresenterOnActivityResult compares it against these to route the result,
     * so neither may be 0, which means no pending result.
     */
    private int REQUEST_CAMERA = 1001;
    private int SELECT_FILE = 1002;

    /**
     * A successful activity result waits here until onResume. A savedRequestCode of 0, the int
     * default, means nothing is pending.
     */
    private Intent savedActivityResultData;
    private int savedRequestCode;

    private ImageView imgAvatar;
    private RelativeLayout layoutImage;
    private AppCompatEditText txtFirstName;
    private AppCompatEditText txtSurName;
    private AppCompatEditText txtNick;
    private ProgressBar progressBar;
    private AppCompatEditText txtBirthday;
    private RadioButton rbtnMale;
    private RadioButton rbtnWoman;
    private EditText txtStatus;
    private AppCompatButton btnSave;
    private TextInputLayout layoutFirstName;
    private TextInputLayout layoutSurname;
    private TextInputLayout layoutNick;
    private TextInputLayout layoutBirthDate;

    private SettingsInterface callback;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement SettingsInterface because it sets the title in onCreateView and
        // receives the edited user in onPause, so a host without it fails at attach rather than
        // later.
        if (!(context instanceof SettingsInterface)) {
            throw new IllegalArgumentException(context+" should implement "+SettingsInterface.class.getSimpleName());
        }

        this.callback = (SettingsInterface)context;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are stored. A cancelled camera or gallery leaves the fields as
        // the last onResume cleared them, so nothing is forwarded.
        if (resultCode == Activity.RESULT_OK ){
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
        layoutBirthDate = (TextInputLayout)view.findViewById(R.id.layout_date_of_birth);

        // The birthday field opens the picker both on click and on gaining focus, so reaching it
        // by keyboard focus also shows the dialog.
        layoutImage.setOnClickListener(this);
        txtBirthday.setOnClickListener(this);
        txtBirthday.setOnFocusChangeListener(this);
        btnSave.setOnClickListener(this);

        setHasOptionsMenu(false);
        callback.setTitle(getString(R.string.profile));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Results are forwarded here rather than in onActivityResult, so the presenter acts on
        // them only once the fragment is resumed.
        notifyPresenterOnActivityResult();
    }

    public void notifyPresenterOnActivityResult(){
        // Routes by the stored code, then clears both fields so the same result is not posted
        // again on a later resume. For example, a gallery pick stores 1002 with its Intent; this
        // call forwards the Intent and resets the code to 0.
        if (savedRequestCode == SELECT_FILE){
            onSelectFromGalleryResult(savedActivityResultData);
        }else if(savedRequestCode == REQUEST_CAMERA){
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case Utils.REQUEST_IMAGE:
                // An empty grant array does nothing. Otherwise every requested permission must be
                // granted, so one denial among several keeps the image dialog closed.
                if (grantResults.length > 0) {
                    boolean result = true;
                    for(int i : grantResults){
                        if (i != PackageManager.PERMISSION_GRANTED) {

                            result = false;
                        }
                    }
                    if (result){
                        presenter.selectImage();
                    }


                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                // Validation marks every bad field at once. Only when all fields pass is the form
                // turned into a User and sent to the server through the presenter.
                if (checkMissingField()) {
                    User user = createModel();
                    presenter.updateUser(user);
                }
                break;
            case R.id.layout_image_clickable:
                // When the check returns false the dialog is not opened here;
                // onRequestPermissionsResult opens it after a full grant for Utils.REQUEST_IMAGE.
                final boolean resultImages = Utils.checkImagePermission(ProfileFragment.this, getContext());
                if(resultImages) {
                    presenter.selectImage();
                }
                break;
            case R.id.txt_birthday:
                selectBirthdayDialog();
                break;
        }
    }

    /**
     * Writes the form into the presenter's own User object, because getUser returns its field, so
     * later presenter calls see these edits. Display values keep their case while the database
     * copies are lowercased and trimmed. Only the first name and birthday display values are
     * trimmed, so nickname " Bob " is stored as " Bob " and "bob".
     */
    private User createModel() {
        String gender;
        // Any state other than the male button being checked, including neither button checked,
        // gives "f".
        if (rbtnMale.isChecked()) {
            gender = "m";
        } else {
            gender = "f";
        }
        User user = presenter.getUser();
        user.setFirstname(txtFirstName.getText().toString().trim());
        user.setDatabaseFirstname(txtFirstName.getText().toString().toLowerCase().trim());
        user.setSurname(txtSurName.getText().toString());
        user.setDatabaseSurname(txtSurName.getText().toString().toLowerCase().trim());
        user.setGender(gender);
        user.setNickname(txtNick.getText().toString());
        user.setDatabaseNick(txtNick.getText().toString().toLowerCase().trim());
        // The avatar value is the id of this session's latest upload if there is one, else the
        // user's stored value, else an empty string.
        user.setAvatarUrl(presenter.getAvatarUrl());
        user.setBirthDate(txtBirthday.getText().toString().trim());
        if (txtStatus.getText() != null && !txtStatus.getText().toString().isEmpty()) {
            user.setStatus(txtStatus.getText().toString());
        } else {
            user.setStatus("");
        }
        // Seconds since the epoch: 1700000000999 ms divides to 1700000000.
        user.setUpdatedAt(System.currentTimeMillis() / 1000L);
        // Every model built here also overwrites the token and the connected flag. The visibility
        // flags keep the user's privacy choice.
        user.setGcmToken(FirebaseInstanceId.getInstance().getToken());
        user.setConnected(true);
        return user;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus opens the dialog; losing focus does nothing.
        if (hasFocus) {
            switch (v.getId()) {
                case R.id.txt_birthday:
                    selectBirthdayDialog();
                    break;
            }
        }
    }

    private void selectBirthdayDialog(){
        final Calendar newCalendar = Calendar.getInstance();
        // The same pattern parses the current text and formats the picked date, so the field
        // always holds dd/MM/yyyy text.
        @SuppressLint("SimpleDateFormat") final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date selectedDate = null;
        // Text that fails to parse is ignored and treated like an empty field.
        if (txtBirthday.getText() != null && !txtBirthday.getText().toString().isEmpty()){
            try {
                selectedDate = sdf.parse(txtBirthday.getText().toString());
            } catch (ParseException ex) {
            }
        }
        // With no usable date, the picker opens 20 years before today.
        if (selectedDate != null){
            newCalendar.setTime(selectedDate);
        }else{
            newCalendar.setTime(Calendar.getInstance().getTime());
            newCalendar.add(Calendar.YEAR, -20);
        }
        DatePickerDialog mDatePicker = new DatePickerDialog(getContext(), R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                Calendar newDate = Calendar.getInstance();
                // The picker's month is zero-based, as Calendar.set expects, while the formatter
                // prints it one-based, so month index 0 becomes 01 in MM.
                newDate.set(selectedyear, selectedmonth, selectedday);
                txtBirthday.setText(sdf.format(newDate.getTime()));
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        // The latest selectable date is 13 years before today, so later birthdays cannot be
        // picked.
        Calendar maxCalendar = Calendar.getInstance();
        maxCalendar.add(Calendar.YEAR, -13);
        // earliest selectable date, around the year 1900
        mDatePicker.getDatePicker().setMinDate(-2208992400000L);
        mDatePicker.getDatePicker().setMaxDate(maxCalendar.getTimeInMillis());
        mDatePicker.show();
    }

    @Override
    public void showSelectImageDialog() {
        // The adapter overrides getView only to force black item text, whatever color the dialog
        // theme would give.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
                return view;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.select_image_source));
        // The order of these adds fixes the item indexes the click handler checks: 0 is the camera
        // and 1 is the gallery.
        arrayAdapter.add(getResources().getString(R.string.select_image_camera));
        arrayAdapter.add(getResources().getString(R.string.select_image_gallery));
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // Permission is checked again at selection. When the check fails, neither source
                // is started.
                final boolean result = Utils.checkImagePermission(ProfileFragment.this, getContext());
                if (item == 0) {
                    if (result) {
                        ((MainContracts.ProfilePresenter) presenter).cameraRequest(getContext());
                    }
                } else if (item == 1) {
                    if (result) {
                        ((MainContracts.ProfilePresenter) presenter).galleryRequest();
                    }
                }
            }
        });
        builder.show();
    }

    @Override
    public void startCameraActivity(File currentPhoto) {
        // The camera writes into the file the presenter created. The result returns with
        // REQUEST_CAMERA, and the presenter reads the photo from that file, not from the Intent.
        Intent cameraIntent = IntentHelper.cameraIntent(getContext(), currentPhoto);
        IntentHelper.safeStartActivityForResult(this, cameraIntent,
                REQUEST_CAMERA);
    }

    @Override
    public void startImageSelection() {
        IntentHelper.safeStartActivityForResult(this, IntentHelper.galleryIntent(getContext()),
                SELECT_FILE);
    }

    @Override
    public void showAvatar(Uri uri) {
        // prevent crash when activity is not attached
        if (uri != null && isAdded()){
            // Shows the local uri after a successful upload, center-cropped, with the default
            // avatar as placeholder.
            Glide.with(this)
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .placeholder(R.drawable.avatar_user)
                    .dontAnimate()
                    .bitmapTransform(new CenterCrop(imgAvatar.getContext()))
                    .into(imgAvatar);
        }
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
    public void showUserSaved() {
        Toast.makeText(getContext(), R.string.profile_saved, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showUser(User user) {
        // prevent crash when activity is not attached
        if (isAdded()){
            // Registers a Glide URL loader built on the app's OkHttp client, so the avatar request
            // to the storage URL plus the user's avatar path goes through that client's setup.
            Glide.get(imgAvatar.getContext()).register(GlideUrl.class, InputStream.class,
                    new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));

            Glide.with(getContext()).load(BaseClient.getStorageUrl() + user.getAvatarUrl())
                    .bitmapTransform(new CenterCrop(imgAvatar.getContext()))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgAvatar);
            txtFirstName.setText(user.getFirstname());
            txtSurName.setText(user.getSurname());
            txtNick.setText(user.getNickname());
            txtStatus.setText(user.getStatus());
            // Only "f" checks the female button; any other value checks male.
            if (user.getGender().equals("f")) {
                rbtnWoman.setChecked(true);
            } else {
                rbtnMale.setChecked(true);
            }
            txtBirthday.setText(user.getBirthDate());
        }
    }

    /**
     * Every field is checked without stopping at the first failure, so all errors show together,
     * and a valid field has its error cleared and disabled. The nickname needs at least 3
     * characters, counted untrimmed: "ab" fails while "  a" passes.
     */
    private boolean checkMissingField() {
        boolean noMissingField = true;

        if (txtFirstName.getText().toString().isEmpty()) {
            noMissingField = false;
            layoutFirstName.setError(getString(R.string.field_is_required));
        } else {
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

    @Override
    public void onPause() {
        // Every pause, including leaving for the camera or gallery, builds a model from the form
        // without validation and hands it to the activity through saveUser.
        User userToSave = createModel();
        callback.saveUser(userToSave);
        super.onPause();
    }
}
