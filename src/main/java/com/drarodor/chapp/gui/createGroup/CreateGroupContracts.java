/*
 * Pairs a view interface with a presenter interface for the two group-creation screens: the group
 * form and the location picker. Views take display commands, and presenters take user actions and
 * media results.
 */
package com.drarodor.chapp.gui.createGroup;

import android.content.Context;
import android.content.Intent;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.gui.BasePresenter;
import com.drarodor.chapp.gui.BaseView;
import com.drarodor.chapp.retrofit.nominatim.models.ReverseSearchResponse;

import java.io.File;

public interface CreateGroupContracts {
    
    /**
     * Inside this interface, CreateGroupPresenter refers to the nested presenter interface below.
     */
    interface CreateGroupView extends BaseView<CreateGroupPresenter> {

        void showError();
        void startImageSelection();

        void startCameraActivity(File photoFile);

        void openGroupChat(Group group);

        void showSpinnerValues();

        /**
         * Receives both the raw reverse-search response and a separate town string.
         */
        void showLocation(ReverseSearchResponse reverseSearchResponse, String town);

        void showAvatar(String avatarId);

        Context getContext();

        void showProgressBar();

        void hideProgressBar();

        void enableCreateGroup();

        void showGroup(Group group);
    }

    interface CreateGroupPresenter extends BasePresenter {
        void saveGroup(Group group);
        void cameraRequest(Context context);
        void galleryRequest();
        void saveGroupLocally(Group group);
        void onCaptureImageResult(Intent savedActivityResultData);
        void onSelectFromGalleryResult(Intent savedActivityResultData);
        /**
         * The avatar id stored here is read back through getReadyAvatarId.
         */
        void saveReadyAvatarId(String avatarId);

        String getReadyAvatarId();

        /**
         * Coordinates of the group location, returned as plain doubles.
         */
        double getLat();
        double getLon();
    }

    interface SelectLocationView extends BaseView<SelectLocationPresenter> {
        void moveMapTo(Double mLat, Double mLon);

        void showNoResultsFound();
        void showConfirmDialog(ReverseSearchResponse reverseSearchResponse);
        void showNoAddressFoundError();
        /**
         * Takes only the response; the town string is added on the activity side.
         */
        void saveReverseSearchResponse(ReverseSearchResponse reverseSearchResponse);
    }

    interface SelectLocationPresenter extends BasePresenter {
        void searchByCoordinates(double lat, double lon);
        void searchByName(String name);
    }
}
