/*
 * Collects a new group's name, category, location, privacy type and avatar, checks them, and hands
 * a built Group to the presenter for saving. Image picking opens a bottom sheet, and the presenter
 * starts the gallery or camera intent. The result is stored in onActivityResult and passed to the
 * presenter only in onResume. The host activity must implement CreateGroupActivityInterface; it
 * sets the title, picks the location, finishes, opens the chat and receives a snapshot of the form
 * on every pause. selectedGroup carries the chosen category index between the picker dialog,
 * createGroup and showGroup.
 */
package com.drarodor.chapp.gui.createGroup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.drarodor.chapp.Group;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.CustomSpinnerAdapter;
import com.drarodor.chapp.Utils.IntentHelper;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.Utils.Utils;
import com.drarodor.chapp.adapter.CreateGroupCategoriesAdapter;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.drarodor.chapp.retrofit.nominatim.models.ReverseSearchResponse;

import java.io.File;
import java.io.InputStream;

import jp.wasabeef.glide.transformations.CropTransformation;

public class CreateGroupFragment extends BaseFragment<CreateGroupContracts.CreateGroupPresenter> implements CreateGroupContracts.CreateGroupView, View.OnClickListener, View.OnFocusChangeListener {

    private static final String REVERSE_SEARCH = "REVERSE_SEARCH";

    private EditText txtGroupCategory;
    private EditText txtGroupName;
    private EditText txtGroupLocation;
    private ImageView imgGroup;
    private RelativeLayout layoutImage;
    private TextInputLayout layoutCategory;
    private TextInputLayout layoutLocation;
    private TextInputLayout layoutName;
    private AppCompatSpinner spinnerPrivacy;

    private ProgressBar progressBar;

    private Dialog categoriesDialog;

    /**
     * The two request codes tell gallery results from camera results. Neither is 0, so a
     * savedRequestCode of 0 means no result is waiting.
     */
    private int REQUEST_CAMERA = 1001;
    private int SELECT_FILE = 1002;
    /**
     * Holds the last successful activity result until onResume passes it on.
     * notifyPresenterOnActivityResult then resets it to 0 and null, so each result is handled
     * once.
     */
    private int savedRequestCode;
    private Intent savedActivityResultData;

    private View bottomSheetAddPhoto;
    private BottomSheetDialog bottomSheetDialogAddPhoto;
    private BottomSheetBehavior bottomSheetBehaviorAddPhoto;
    private LinearLayout layoutSelectFromLibrary;
    private LinearLayout layoutTakePhoto;

    /**
     * -1 means no category has been picked. Any other value is a position in
     * create_group_categories and is sent as the group's category id.
     */
    private int selectedGroup = -1;

    /**
     * Set when a save request is sent and cleared only by enableCreateGroup, so repeated taps on
     * the menu item send one request.
     */
    private boolean onCreateGroupClicked = false;

    public static CreateGroupFragment newInstance() {
        CreateGroupFragment createGroupFragment = new CreateGroupFragment();
        return createGroupFragment;
    }

    private CreateGroupActivityInterface callback;

    /**
     * Fails fast when the host does not implement the interface, so callback is non-null by the
     * time onCreateView calls setTitle.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CreateGroupActivityInterface) {
            callback = (CreateGroupActivityInterface) context;
        } else {
            throw new IllegalArgumentException(context + " should implement " + CreateGroupActivityInterface.class.getSimpleName());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_group, container, false);

        txtGroupName = (EditText) view.findViewById(R.id.txt_name);
        txtGroupCategory = (EditText) view.findViewById(R.id.txt_category);
        txtGroupLocation = (EditText) view.findViewById(R.id.txt_location);
        imgGroup = (ImageView) view.findViewById(R.id.img_group);
        layoutImage = (RelativeLayout) view.findViewById(R.id.layout_image_clickable);
        layoutCategory = (TextInputLayout) view.findViewById(R.id.layout_category);
        layoutLocation = (TextInputLayout) view.findViewById(R.id.layout_location);
        layoutName = (TextInputLayout) view.findViewById(R.id.layout_name);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // The sheet layout is inflated with no parent because setContentView attaches it to the
        // BottomSheetDialog. That call must come before BottomSheetBehavior.from, which reads the
        // parent it creates.
        bottomSheetAddPhoto = inflater.inflate(R.layout.bottomsheet_add_photo, null);
        layoutSelectFromLibrary = (LinearLayout) bottomSheetAddPhoto.findViewById(R.id.layout_select_from_gallery);
        layoutTakePhoto = (LinearLayout) bottomSheetAddPhoto.findViewById(R.id.layout_take_photo);
        bottomSheetDialogAddPhoto = new BottomSheetDialog(getContext());
        bottomSheetDialogAddPhoto.setContentView(bottomSheetAddPhoto);
        bottomSheetBehaviorAddPhoto = BottomSheetBehavior.from((View) bottomSheetAddPhoto.getParent());
        spinnerPrivacy = (AppCompatSpinner) view.findViewById(R.id.spinner_privacy);

        layoutImage.setOnClickListener(this);
        layoutTakePhoto.setOnClickListener(this);
        layoutSelectFromLibrary.setOnClickListener(this);
        txtGroupLocation.setOnClickListener(this);
        // Both listeners are set so the picker opens when the field first gains focus and also
        // when it is tapped again while it already has focus.
        txtGroupLocation.setOnFocusChangeListener(this);
        txtGroupCategory.setOnClickListener(this);
        txtGroupCategory.setOnFocusChangeListener(this);

        callback.setTitle(getString(R.string.new_group));

        // Without this call onCreateOptionsMenu is never called and the next item does not appear.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_create_group, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A visible progress bar means an avatar upload is still running, so saving is refused.
        // Otherwise the form is validated and the request is sent at most once until
        // enableCreateGroup. The item is always reported as handled.
        if (item.getItemId() == R.id.next) {
            if (progressBar.getVisibility() == View.VISIBLE)
                Toast.makeText(getContext(), R.string.wait_for_avatar_upload, Toast.LENGTH_SHORT).show();
            else if (noErrors()) {
                if (!onCreateGroupClicked) {
                    onCreateGroupClicked = true;
                    presenter.saveGroup(createGroup());
                }
            }
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            callback.finish();
            return true;
        }
        return false;
    }

    /**
     * Results are passed on here rather than in onActivityResult, so the presenter is handed the
     * image once the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        notifyPresenterOnActivityResult();
    }

    //In case app is resumed from background on activity result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped, so nothing is passed on for them.
        if (resultCode == Activity.RESULT_OK) {
            savedRequestCode = requestCode;
            savedActivityResultData = data;
        }
    }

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
     * Builds a Group from the current state of the form. onPause also uses it to take a snapshot,
     * so it has to work on an incomplete form. The database name is a lowercased copy of the name
     * text.
     */
    private Group createGroup() {
        Group group = new Group();
        group.setName(Utils.getTrimmedString(txtGroupName));
        group.setDatabaseName(Utils.getTrimmedString(txtGroupName).toLowerCase());
        group.setCategoryId(selectedGroup);
        // selectedGroup stays -1 until a category is picked. The category name is filled in once
        // one is.
        if (selectedGroup >= 0)
            group.setCategory(Utils.getCategoryName(selectedGroup, getContext()));
        group.setDisplayLocation(Utils.getTrimmedString(txtGroupLocation));

        // Spinner positions 0, 1 and 2 map to the three type strings. showGroup maps them back the
        // same way. Any other position leaves the type unset.
        switch (spinnerPrivacy.getSelectedItemPosition()) {
            case 0:
                group.setType("public");
                break;
            case 1:
                group.setType("public_read_only");
                break;
            case 2:
                group.setType("private");
                break;
        }

        // Coordinates come from the presenter's reverse-search response and are 0 when there is
        // none.
        group.setLat(presenter.getLat());
        group.setLon(presenter.getLon());
        group.setAvatarUrl(presenter.getReadyAvatarId());

        // The creator is the user object stored under the "USER" key.
        group.setCreatorId(SharedPrefUtil.getObject("USER", User.class, getContext()).getId());

        // The timestamp is in whole seconds. For example, 12,345 ms becomes 12.
        group.setTimestamp(System.currentTimeMillis() / 1000);

        return group;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // The sheet opens only when every requested permission is granted. An empty result
            // array does nothing.
            case Utils.REQUEST_IMAGE: {
                if (grantResults.length > 0) {
                    boolean sum = true;
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED)
                            sum = false;
                    }

                    if (sum) {
                        try {
                            bottomSheetDialogAddPhoto.show();
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.layout_image_clickable:
                // When this returns false the sheet is not shown here. onRequestPermissionsResult
                // opens it once a REQUEST_IMAGE grant arrives.
                boolean result = Utils.checkImagePermission(this, getContext());

                if (result) {
                    try {
                        bottomSheetDialogAddPhoto.show();
                    } catch (Exception e) {
                    }
                }
                break;
            case R.id.layout_select_from_gallery:
                // The sheet is collapsed and dismissed before the picker starts, so it is closed
                // when the user returns.
                bottomSheetBehaviorAddPhoto.setState(BottomSheetBehavior.STATE_COLLAPSED);
                bottomSheetDialogAddPhoto.dismiss();
                presenter.galleryRequest();
                break;
            case R.id.layout_take_photo:
                bottomSheetBehaviorAddPhoto.setState(BottomSheetBehavior.STATE_COLLAPSED);
                bottomSheetDialogAddPhoto.dismiss();
                presenter.cameraRequest(getContext());
                break;
            case R.id.txt_category:
                selectCategory();
                break;
            case R.id.txt_location:
                callback.selectLocation();
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.txt_category:
                if (hasFocus) {
                    selectCategory();
                }
                break;
            case R.id.txt_location:
                if (hasFocus) {
                    callback.selectLocation();
                }
                break;
        }
    }

    /**
     * A new dialog is built on each call. The clicked row position is used both as the index into
     * create_group_categories and as selectedGroup, so the adapter must list categories in the
     * same order as that array. For example, tapping the third row sets the text to categories[2]
     * and selectedGroup to 2.
     */
    private void selectCategory() {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_categories);
        CreateGroupCategoriesAdapter categoriesAdapter = new CreateGroupCategoriesAdapter(getActivity().getLayoutInflater(), getContext());
        ListView listCategories = (ListView) dialog.findViewById(R.id.lst_categories);
        listCategories.setAdapter(categoriesAdapter);
        final String[] categories = getResources().getStringArray(R.array.create_group_categories);
        listCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                txtGroupCategory.setText(categories[position]);
                selectedGroup = position;
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Every check runs instead of stopping at the first failure, so all field errors are shown at
     * once. Name and category need at least three characters after trimming, so "ab " fails. The
     * avatar check adds no text error; it only shows a red add-photo icon.
     */
    private boolean noErrors() {
        boolean noErrors = true;
        if (txtGroupName.getText().toString().trim().length() < 3) {
            layoutName.setError(getString(R.string.error_name));
            layoutName.setErrorEnabled(true);
            noErrors = false;
        } else
            layoutName.setErrorEnabled(false);

        if (txtGroupCategory.getText().toString().trim().length() < 3) {
            layoutCategory.setError(getString(R.string.error_name));
            layoutCategory.setErrorEnabled(true);
            noErrors = false;
        } else
            layoutCategory.setErrorEnabled(false);

        // Location is required only for positions 0 and 1, the two public types. For private
        // groups the location field's error display is not touched.
        if (spinnerPrivacy.getSelectedItemPosition() == 0 || spinnerPrivacy.getSelectedItemPosition() == 1) {
            if (txtGroupLocation.getText().toString().trim().length() < 1) {
                layoutLocation.setError(getString(R.string.error_location));
                layoutLocation.setErrorEnabled(true);

                noErrors = false;
            } else
                layoutLocation.setErrorEnabled(false);

        }

        if (presenter.getReadyAvatarId() == null || presenter.getReadyAvatarId().isEmpty()) {
            imgGroup.setImageResource(R.drawable.ic_add_a_photo_red);
            noErrors = false;
        }

        return noErrors;
    }

    //INTERFACE METHODS GO HERE
    @Override
    public void openGroupChat(Group group) {
        callback.openGroupChat(group);
    }

    @Override
    public void startImageSelection() {
        // The picked image returns through onActivityResult under SELECT_FILE.
        IntentHelper.safeStartActivityForResult(this,
                IntentHelper.galleryIntent(getContext()), SELECT_FILE);
    }

    @Override
    public void startCameraActivity(File currentPhoto) {
        // The camera writes into the file the presenter created in cameraRequest. The presenter
        // reads that file, not the returned intent.
        Intent cameraIntent = IntentHelper.cameraIntent(getContext(), currentPhoto);
        IntentHelper.safeStartActivityForResult(this,
                cameraIntent, REQUEST_CAMERA);
    }

    @Override
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void showAvatar(String avatarId) {
        // isAdded keeps Glide from loading into a detached fragment. Registering the OkHttp loader
        // makes Glide fetch the storage URL with the client from BaseClient. The avatar id is
        // appended directly to the storage URL. Errors from loading are caught and ignored.
        if (avatarId != null && isAdded()) {
            try {
                Glide.get(imgGroup.getContext())
                        .register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));

                Glide.with(getContext()).load(BaseClient.getStorageUrl() + avatarId)
                        .placeholder(R.drawable.avatar_group)
                        .dontAnimate()
                        .bitmapTransform(new CropTransformation(Glide.get(getContext()).getBitmapPool()))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(imgGroup);
            } catch (Exception e) {
            }
        }

    }

    @Override
    public void showLocation(ReverseSearchResponse reverseSearchResponse, String finalTownString) {
        txtGroupLocation.setText(finalTownString);
    }

    /**
     * Restores a saved snapshot, for example the group kept by saveGroupLocally.
     */
    @Override
    public void showGroup(Group group) {
        txtGroupName.setText(group.getName());
        txtGroupLocation.setText(group.getDisplayLocation());
        // The id indexes create_group_categories directly. A negative id (none picked) leaves the
        // field empty.
        if (group.getCategoryId() >= 0) {
            selectedGroup = group.getCategoryId();
            final String[] categories = getResources().getStringArray(R.array.create_group_categories);
            txtGroupCategory.setText(categories[group.getCategoryId()]);
        }

        // The privacy selection is restored only when the spinner already has items, which is why
        // subscribe calls showSpinnerValues first.
        if (spinnerPrivacy.getAdapter() != null && !spinnerPrivacy.getAdapter().isEmpty()) {
            switch (group.getType()) {
                case "public":
                    spinnerPrivacy.setSelection(0);
                    break;
                case "public_read_only":
                    spinnerPrivacy.setSelection(1);
                    break;
                case "private":
                    spinnerPrivacy.setSelection(2);
                    break;
            }
        }

        // The avatar id is stored again as the presenter's ready id, so validation passes without
        // a new upload.
        if (group.getAvatarUrl() != null && group.getAvatarUrl().length() > 0) {
            showAvatar(group.getAvatarUrl());
            presenter.saveReadyAvatarId(group.getAvatarUrl());
        }
    }

    @Override
    public void showSpinnerValues() {
        String[] privacyTypes = getResources().getStringArray(R.array.group_privacy);
        spinnerPrivacy.setAdapter(new CustomSpinnerAdapter(getContext(), R.layout.row_spinner, privacyTypes));
    }

    @Override
    public void enableCreateGroup() {
        // Called by the presenter after a failed save, so the user can retry.
        onCreateGroupClicked = false;
    }

    /**
     * Runs on every pause, including when the gallery or camera opens. The snapshot goes both to
     * the activity and to the presenter, so showGroup can refill the form later.
     */
    @Override
    public void onPause() {
        Group group = createGroup();
        callback.saveModel(group);
        presenter.saveGroupLocally(group);
        super.onPause();
    }

    @Override
    public void showError() {
        Toast.makeText(getContext(), R.string.error_occured, Toast.LENGTH_SHORT).show();
    }
}
