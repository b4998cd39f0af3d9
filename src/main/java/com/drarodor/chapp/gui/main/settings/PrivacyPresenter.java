/*
 * Reads and updates the user's online-visibility flags. subscribe renders the user cached in
 * shared preferences under "USER". setUserVisibility sets the two flags on that cached user and
 * sends it through updateProfile. On success it stores the user returned by the server back under
 * the same key and redraws from it.
 */
package com.drarodor.chapp.gui.main.settings;

import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.gui.main.MainContracts;
import com.drarodor.chapp.retrofit.chapp.operations.ProfileOperations;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

public class PrivacyPresenter implements MainContracts.PrivacyPresenter {

    private final MainContracts.PrivacyView view;
    private ProfileOperations profileOperations;
    private CompositeDisposable disposables = new CompositeDisposable();

    public PrivacyPresenter(MainContracts.PrivacyView privacyFragment) {
        view = privacyFragment;
        profileOperations = new ProfileOperations();
        view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        view.showVisibility(SharedPrefUtil.getObject("USER", User.class, view.getContext()));
    }

    @Override
    public void unsubscribe() {

    }

    @Override
    public void setUserVisibility(boolean globalVisibility, boolean friendsVisibility) {
        view.showProgressBar();
        // The object read here is the one sent to the server; the local store is written only in
        // onNext, from the server's returned user.
        User user = SharedPrefUtil.getObject("USER", User.class, view.getContext());
        user.setVisibilityGlobal(globalVisibility);
        user.setVisibilityFriends(friendsVisibility);

        disposables.add(profileOperations.updateProfile(user).subscribeWith(new DisposableObserver<User>() {
            @Override
            public void onNext(User user) {
                // Saves the server's version before redrawing, so later reads, such as the next
                // subscribe, see the new flags.
                SharedPrefUtil.putObject("USER", user, view.getContext());
                view.showVisibility(user);
                view.hideProgressBar();
            }

            @Override
            public void onError(Throwable e) {
                // On failure nothing is written locally, and the view shows its error toast.
                view.hideProgressBar();
                view.showError();
            }

            @Override
            public void onComplete() {

            }
        }));
    }
}
