/*
 * Presents the contacts screen: it sends the fragment's parsed numbers to the server, attaches
 * each returned user to the first contact whose number contains that user's mobile number, sorts
 * the contacts by name, caches them and hands them to the view. The cached list, whether passed in
 * at construction or built by a lookup, lets subscribe skip the device scan. Private chat creation
 * is requested here and reported back through startChat or showError.
 */
package com.drarodor.chapp.gui.search;

import com.drarodor.chapp.User;
import com.drarodor.chapp.retrofit.chapp.models.FindByPhonesRequest;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;
import com.drarodor.chapp.retrofit.chapp.operations.PrivateChatOperations;
import com.drarodor.chapp.retrofit.chapp.operations.ProfileOperations;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchContactPresenter implements SearchContracts.SearchContactPresenter {

    private final SearchContracts.SearchContactView view;
    private final ProfileOperations profileOperations;
    private final PrivateChatOperations privateChatOperations;
    private SearchContactInnerModelList innerModel;
    /**
     * Holds the lookup subscription, so unsubscribe can cancel a reply still in flight.
     */
    private CompositeDisposable disposables;

    public SearchContactPresenter(SearchContactFragment view, SearchContactInnerModelList innerModel) {
        this.view = view;
        this.profileOperations = new ProfileOperations();
        this.privateChatOperations = new PrivateChatOperations();
        this.innerModel = innerModel;
        this.disposables = new CompositeDisposable();
        // Registers itself with the view through setPresenter as part of construction.
        this.view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        // A cached, non-null list is shown as it is; otherwise the view rescans the device.
        if (innerModel != null && innerModel.getSearchContactInnerModels() != null) {
            view.showUsers(innerModel.getSearchContactInnerModels());
        } else {
            view.searchContacts();
        }
    }

    @Override
    public void unsubscribe() {
        disposables.clear();
    }

    @Override
    public void searchContacts(String[] phoneNumbers, final List<SearchContactInnerModel> contacts) {
        if (contacts != null) {
            disposables.add(profileOperations.findByPhones(new FindByPhonesRequest(phoneNumbers)).subscribeWith(new DisposableObserver<List<User>>() {
                @Override
                public void onNext(List<User> users) {
                    for (SearchContactInnerModel contact : contacts) {
                        for (User user : users) {
                            // Substring match: a contact number "1632960123" matches a user whose
                            // mobile number is "1632960123", and also one whose number is
                            // "960123"; the first match wins and later users are not checked.
                            if (contact.getPhoneNumber().contains(user.getMobileNumber())) {
                                contact.setUser(user);
                                break;
                            }
                        }
                    }

                    Collections.sort(contacts, new Comparator<SearchContactInnerModel>() {
                        @Override
                        public int compare(SearchContactInnerModel searchContactInnerModel, SearchContactInnerModel t1) {
                            // Case-sensitive order by name: a null name sorts as the text "null",
                            // and "Zoe" comes before "adam" because uppercase letters precede
                            // lowercase ones.
                            return String.valueOf(searchContactInnerModel.getContactName()).compareTo(String.valueOf(t1.getContactName()));
                        }
                    });

                    // The sorted list replaces any cached one, so getSearchContactInnerModel
                    // returns it from now on.
                    if (innerModel != null) {
                        innerModel.setSearchContactInnerModels(contacts);
                    } else {
                        innerModel = new SearchContactInnerModelList(contacts);
                    }

                    view.showUsers(contacts);
                }

                @Override
                public void onError(Throwable e) {
                    // A failed lookup shows the empty state; the contacts parsed for this request
                    // are dropped and the cache stays as it was.
                    view.setEmpty(true);
                }

                @Override
                public void onComplete() {

                }
            }));
        }
    }

    @Override
    public void addPrivateChat(final User user) {
        // The response carries the chat id that startChat passes on; any error becomes a toast in
        // the view.
        privateChatOperations.addPrivateChat(user.getId()).subscribeWith(new DisposableObserver<PrivateChatResponse>() {
            @Override
            public void onNext(PrivateChatResponse privateChatResponse) {
                view.startChat(user, privateChatResponse);
            }

            @Override
            public void onError(Throwable e) {
                view.showError();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public SearchContactInnerModelList getSearchContactInnerModel() {
        // Null until a lookup succeeds, when the constructor received null.
        return innerModel;
    }
}
