/*
 * Presenter for the compass screen: it turns device locations into network calls and passes their
 * results to the view. Each public method reads latitude and longitude from a Location and
 * subscribes a DisposableObserver to one operations object. It adds that observer to the shared
 * CompositeDisposable. Results go back through the CompassView: nearby users to showUsers, a new
 * private chat to startChat, and a reverse-geocoded place to showCity and showCountry.
 */
package com.drarodor.chapp.gui.main.compass;

import android.location.Location;

import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.gui.main.MainContracts;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;
import com.drarodor.chapp.retrofit.chapp.models.RadiusSearchRequest;
import com.drarodor.chapp.retrofit.chapp.operations.PrivateChatOperations;
import com.drarodor.chapp.retrofit.chapp.operations.ProfileOperations;
import com.drarodor.chapp.retrofit.chapp.operations.RadiusSearchOperations;
import com.drarodor.chapp.retrofit.nominatim.models.ReverseSearchResponse;
import com.drarodor.chapp.retrofit.nominatim.operations.NominatimOperations;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import java.util.List;

import okhttp3.ResponseBody;

public class CompassPresenter implements MainContracts.CompassPresenter {
    private MainContracts.CompassView view;
    private RadiusSearchOperations radiusSearchOperations;
    private NominatimOperations nominatimOperations;
    private PrivateChatOperations privateChatOperations;
    private ProfileOperations profileOperations;
    /**
     * Holds every subscription started by the methods below, so they can all be disposed through
     * this one object.
     */
    private CompositeDisposable disposables = new CompositeDisposable();


    /**
     * Creates one instance of each operations class per presenter, then registers itself on the
     * view, so the view argument must be non-null.
     */
    public CompassPresenter(MainContracts.CompassView view) {
        this.view = view;
        this.radiusSearchOperations = new RadiusSearchOperations();
        this.nominatimOperations = new NominatimOperations();
        this.privateChatOperations = new PrivateChatOperations();
        this.profileOperations = new ProfileOperations();
        view.setPresenter(this);
    }

    @Override
    public void subscribe() {

    }

    @Override
    public void unsubscribe() {

    }


    @Override
    public void findUsers(Location location, Double radius) {
        // The request carries the location's coordinates and the radius as given; a null location
        // throws here, before any call is made.
        RadiusSearchRequest radiusSearchRequest = new RadiusSearchRequest(location.getLatitude(), location.getLongitude(), radius);
        disposables.add(radiusSearchOperations.searchUserInRadius(radiusSearchRequest).subscribeWith(new DisposableObserver<List<User>>() {
            @Override
            public void onNext(List<User> userList) {
                // The list is handed to the view unchanged; errors and completion produce no view
                // update.
                CompassPresenter.this.view.showUsers(userList);

            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {

            }
        }));
    }

    @Override
    public void addUser(final User user ) {
        // Only the user's id is sent to the server; the user is final so the observer can pair the
        // whole User with the chat response.
        disposables.add(privateChatOperations.addPrivateChat(user.getId()).subscribeWith(new DisposableObserver<PrivateChatResponse>() {
            @Override
            public void onNext(PrivateChatResponse privateChatResponse) {
                view.startChat(user, privateChatResponse);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        }));

    }


    @Override
    public void findAddress(Location location) {
        disposables.add( nominatimOperations.reversSearch(location.getLatitude(), location.getLongitude())
                .subscribeWith(new DisposableObserver<ReverseSearchResponse>() {
                    @Override
                    public void onNext(ReverseSearchResponse reverseSearchResponse) {
                        // A null response, or one without an address, goes to the else branch and
                        // shows the unavailable text as the city.
                        if (reverseSearchResponse != null && reverseSearchResponse.getAddress() != null) {
                            if ( reverseSearchResponse.getAddress().getTown() != null)
                            view.showCity(reverseSearchResponse.getAddress().getTown());
                            // When both town and city are present, showCity runs twice and the
                            // city, set second, is what stays displayed.
                            if (reverseSearchResponse.getAddress().getCity() != null)
                            view.showCity(reverseSearchResponse.getAddress().getCity());
                            if (reverseSearchResponse.getAddress().getCountry() != null)
                            view.showCountry(reverseSearchResponse.getAddress().getCountry());
                        } else {
                            view.showCity(view.getContext().getString(R.string.unavailable));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed lookup shows the same unavailable text as an empty response,
                        // and leaves the country as it was.
                        view.showCity(view.getContext().getString(R.string.unavailable));
                    }

                    @Override
                    public void onComplete() {
                    }
                }));

    }

    @Override
    public void updateLocation(Location location) {
        // The response body and any error are ignored, so a location upload never changes the
        // view.
        disposables.add(profileOperations.updateUserLocation(location.getLatitude(), location.getLongitude()).subscribeWith(new DisposableObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody registerResponse) {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        }));
    }
}
