/*
 * Loads the saved compass filter when subscribed and sends an edited one back, driving the view's
 * progress and outcome. subscribe shows progress, then fetches the filter through
 * ProfileOperations. A result is handed to the view's showFilter, and a failure shows an error.
 * saveCompassFilter copies the fragment's settings into a new CompassFilter, adds the stored
 * user's id and sends the update. Success closes the screen, and failure leaves it open with an
 * error.
 */
package com.drarodor.chapp.gui.main.compass;

import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.retrofit.chapp.models.CompassFilter;
import com.drarodor.chapp.retrofit.chapp.operations.ProfileOperations;

import io.reactivex.observers.DisposableObserver;

import okhttp3.ResponseBody;

public class CompassFilterPresenter implements CompassFilterContracts.CompassFilterPresenter {

    /**
     * Created here, so each presenter has its own operations object.
     */
    private final ProfileOperations profileOperations;
    private CompassFilterContracts.CompassFilterView view;

    public CompassFilterPresenter(CompassFilterContracts.CompassFilterView compassFilterView) {
        this.view = compassFilterView;
        this.profileOperations = new ProfileOperations();

        // Hands itself to the view through setPresenter, which the fragment needs before it can
        // call saveCompassFilter.
        this.view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        // Progress is shown first; both the result and the error path hide it again.
        view.showProgressBar();
        loadCompassSettings();
    }

    private void loadCompassSettings() {
        profileOperations.getCompassFilter().subscribeWith(new DisposableObserver<CompassFilter>() {
            @Override
            public void onNext(CompassFilter compassFilter) {
                view.hideProgressBar();
                // The fetched filter goes to showFilter as it is; the view sets out-of-range ages
                // to defaults.
                view.showFilter(compassFilter);
            }

            @Override
            public void onError(Throwable e) {
                view.hideProgressBar();
                view.showError();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void unsubscribe() {

    }

    @Override
    public void saveCompassFilter(CompassFilterFragment.CompassSettings compassSettings) {
        view.showProgressBar();
        // Built field by field from the edited settings. The user id comes from the User object
        // stored under "USER" in shared preferences.
        CompassFilter filter = new CompassFilter();
        filter.setVisibleFriends(compassSettings.isFriendsVis());
        filter.setMaxAge(compassSettings.getAgeMax());
        filter.setMinAge(compassSettings.getAgeMin());
        filter.setUserId(SharedPrefUtil.getObject("USER", User.class, view.getContext()).getId());
        filter.setVisibleMen(compassSettings.isMenVis());
        filter.setVisibleWomen(compassSettings.isWomenVis());

        // Success hides progress and closes the screen. Failure hides progress and shows the
        // error, leaving the edits on screen so Save can be tapped again.
        profileOperations.updateCompassFilter(filter).subscribeWith(new DisposableObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody filter) {
                view.hideProgressBar();
                view.finishFilter();
            }

            @Override
            public void onError(Throwable e) {
                view.hideProgressBar();
                view.showError();
            }

            @Override
            public void onComplete() {

            }
        });
    }
}
