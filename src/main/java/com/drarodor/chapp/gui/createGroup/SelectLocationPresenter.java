/*
 * Runs the location lookups for the select-location screen and reports results back to its view. A
 * name search moves the view's map to the first match or shows a no-results message; a coordinate
 * lookup opens the view's confirmation dialog when an address comes back or shows an error
 * otherwise. A response given at construction is pushed to the view when subscribe is called.
 */
package com.drarodor.chapp.gui.createGroup;

import com.drarodor.chapp.retrofit.nominatim.models.ReverseSearchResponse;
import com.drarodor.chapp.retrofit.nominatim.models.SearchByNameResponse;
import com.drarodor.chapp.retrofit.nominatim.operations.NominatimOperations;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import java.util.List;

public class SelectLocationPresenter implements CreateGroupContracts.SelectLocationPresenter {
    private final CreateGroupContracts.SelectLocationView view;
    /**
     * Disposed in unsubscribe, after which it can no longer hold subscriptions.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private ReverseSearchResponse reverseSearchResponse;

    private NominatimOperations nominatimOperations;

    public SelectLocationPresenter(CreateGroupContracts.SelectLocationView createGroupView, ReverseSearchResponse reverseSearchResponse) {
        this.view = createGroupView;

        this.reverseSearchResponse = reverseSearchResponse;

        nominatimOperations = new NominatimOperations();

        // Registering here means the view holds its presenter once construction ends.
        this.view.setPresenter(this);
    }


    @Override
    public void subscribe() {
        // A null response means no starting location, so the view keeps whatever it already has.
        if (reverseSearchResponse != null) {
            view.saveReverseSearchResponse(reverseSearchResponse);
        }
    }

    @Override
    public void unsubscribe() {
        disposables.dispose();
    }

    @Override
    public void searchByName(String name) {

        nominatimOperations.searchByName(name).subscribeWith(new DisposableObserver<List<SearchByNameResponse>>() {
            @Override
            public void onNext(List<SearchByNameResponse> searchByNameResponses) {

                if (searchByNameResponses != null && !searchByNameResponses.isEmpty()) {
                    // Only the first match is used; its latitude and longitude are strings parsed
                    // with Double.valueOf.
                    view.moveMapTo(Double.valueOf(searchByNameResponses.get(0).getLat()), Double.valueOf(searchByNameResponses.get(0).getLon()));
                } else {
                    view.showNoResultsFound();
                }
            }

            @Override
            public void onError(Throwable e) {

                // Any failure, such as a network or parsing error, is reported to the user as no
                // results.
                view.showNoResultsFound();
            }

            @Override
            public void onComplete() {

            }
        });

    }

    @Override
    public void searchByCoordinates(double latitude, double longitude) {

        nominatimOperations.reversSearch(latitude, longitude).subscribeWith(new DisposableObserver<ReverseSearchResponse>() {
            @Override
            public void onNext(ReverseSearchResponse reverseSearchResponse) {
                // A response without an address counts as not found, which keeps showConfirmDialog
                // from dereferencing a null address.
                if (reverseSearchResponse != null && reverseSearchResponse.getAddress() != null) {
                    view.showConfirmDialog(reverseSearchResponse);
                } else {
                    view.showNoAddressFoundError();
                }
            }

            @Override
            public void onError(Throwable e) {

                // Failed lookups show the same message as an empty answer.
                view.showNoAddressFoundError();
            }

            @Override
            public void onComplete() {

            }
        });

    }

}
