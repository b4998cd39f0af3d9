/*
 * Builds the contacts screen: it reads the device address book, parses each phone number with
 * libphonenumber and asks the presenter to look those numbers up, so matching app users appear in
 * an indexed, fast-scrolling list. The presenter sets itself on this fragment when it is
 * constructed and drives the order of calls. Its subscribe either replays a cached list through
 * showUsers or calls searchContacts here, and the lookup result comes back through showUsers or
 * setEmpty. Picking a user opens a profile dialog whose start button asks the presenter for a
 * private chat, which the host activity then opens. On pause, the presenter's current list is
 * handed to the host through saveContactSearchInnerModel.
 */
package com.drarodor.chapp.gui.search;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.DialogUtils;
import com.drarodor.chapp.Utils.Utils;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SearchContactFragment extends BaseFragment<SearchContracts.SearchContactPresenter> implements SearchContracts.SearchContactView, AdapterView.OnItemClickListener, SearchContactAdapter.ContactsInterface {

    /**
     * List with an alphabet index bar; the adapter attached to it receives the contact models.
     */
    private IndexFastScrollRecyclerView lstContacts;
    private SearchContactAdapter adapter;

    private Dialog profileDialog;
    /**
     * Host activity, set in onAttach; the title, state saving and chat start all go through it.
     */
    private SearchActivityInterface callback;
    /**
     * Rebuilt on every scan and handed to the presenter, which attaches users to it, sorts it and
     * keeps it.
     */
    private List<SearchContactInnerModel> contacts;
    /**
     * National numbers already added during the current scan; its array form is what gets sent for
     * lookup.
     */
    private HashSet<String> phoneNumbers;

    public SearchContactFragment() {

    }

    public static SearchContactFragment newInstance() {
        return new SearchContactFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a host that does not implement SearchActivityInterface throws here.
        if (!(context instanceof SearchActivityInterface)) {
            throw new IllegalArgumentException(context + " should implement " + SearchActivityInterface.class.getSimpleName());
        }

        callback = (SearchActivityInterface) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        lstContacts = (IndexFastScrollRecyclerView) view.findViewById(R.id.lst_contacts);
        lstContacts.setIndexBarTransparentValue((float) 0.1);
        lstContacts.setIndexBarTextColor("#FFD74B4B");
        // The fragment itself is passed to the adapter as its ContactsInterface callback.
        adapter = new SearchContactAdapter(this);
        lstContacts.setLayoutManager(new LinearLayoutManager(getContext()));
        lstContacts.setAdapter(adapter);
        callback.setTitle(getString(R.string.contacts));

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only the contacts request is handled; results for any other code are ignored.
            case Utils.REQUEST_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // Counts as granted only when every entry is PERMISSION_GRANTED; one denial
                    // leaves the list unloaded.
                    boolean all = true;

                    for (int permissionsStatus : grantResults) {
                        if (permissionsStatus != PackageManager.PERMISSION_GRANTED) {
                            all = false;
                        }
                    }

                    if (all) {
                        searchContacts();
                    }
                }
            }
        }
    }

    @Override
    public void showUserInfo(final User user) {
        // Same dialog as onItemClick; the start action asks for a private chat with this user, and
        // the presenter answers through startChat.
        DialogUtils.showProfile(user, profileDialog, getContext(), new DialogUtils.ProfileDialogInterface() {
            @Override
            public void onStartClick() {
                presenter.addPrivateChat(user);
            }
        });
    }

    @Override
    public void sendInviteSms(String phoneNumberFormatted) {
        // Opens an SMS composer through a view intent of the SMS/MMS type, prefilled with the
        // given number as address and the invite text as body.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("vnd.android-dir/mms-sms");
        intent.putExtra("address", phoneNumberFormatted);
        intent.putExtra("sms_body", getString(R.string.invite_sms));
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The adapter item at the clicked position is cast to User.
        final User user = (User) parent.getAdapter().getItem(position);

        DialogUtils.showProfile(user, profileDialog, getContext(), new DialogUtils.ProfileDialogInterface() {
            @Override
            public void onStartClick() {
                presenter.addPrivateChat(user);
            }
        });
    }

    @Override
    public void searchContacts() {
        // Fresh collections on each call, so a repeated scan carries over no numbers or contacts
        // from the previous one.
        phoneNumbers = new HashSet<>();
        contacts = new ArrayList<>();

        // When the check fails nothing is scanned; a later grant that reaches
        // onRequestPermissionsResult calls this method again.
        if (Utils.checkReadContactsPermission(this, getContext())) {
            Context c = getContext();
            ContentResolver cr = c.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            Integer contactsCount = cur.getCount();

            // With zero contacts no lookup request is sent, and the list shows it is empty.
            if ((contactsCount) > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String contactName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // HAS_PHONE_NUMBER is read as text and parsed; only a contact with a positive
                    // value gets a second query on the phone table, filtered by its _ID.
                    if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        while (pCur.moveToNext()) {
                            int phoneType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            // NORMALIZED_NUMBER holds the number in E.164 form when the provider
                            // has computed one.
                            String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                            String phoneTypeText = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            String phoneLabel = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                            try {
                                // With an empty default region, only numbers with a leading +
                                // parse; any other number throws NumberParseException and is
                                // skipped. For "+441632960123" the country code is 44 and the
                                // national number 1632960123.
                                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNo, "");
                                String countryCode = String.valueOf(numberProto.getCountryCode());
                                // Holds the national number without the country code; that string
                                // is both the dedup key and the value sent for lookup.
                                String phoneNumberWithCountryCode = String.valueOf(numberProto.getNationalNumber());

                                if (phoneNumberWithCountryCode != null) {
                                    // Duplicates are judged by national number alone: the first
                                    // contact seen with it keeps the entry, even when the country
                                    // codes differ.
                                    if (!phoneNumbers.contains(phoneNumberWithCountryCode)) {
                                        phoneNumbers.add(phoneNumberWithCountryCode);

                                        // The user is null here; the presenter fills it in when a
                                        // server user matches.
                                        SearchContactInnerModel contact = new SearchContactInnerModel(null, contactName,
                                                phoneNumberWithCountryCode, countryCode);

                                        contacts.add(contact);
                                    }
                                }
                            } catch (NumberParseException e) {
                                // Only this number is skipped; the contact's other numbers are
                                // still read.
                                e.printStackTrace();
                            }
                        }
                        pCur.close();
                    }
                }

                cur.close();

                // The array goes to the server, and the list is matched against the reply; both
                // come from the same scan.
                presenter.searchContacts(phoneNumbers.toArray(new String[phoneNumbers.size()]), contacts);
            } else {
                cur.close();
                setEmpty(true);
            }
        }
    }

    @Override
    public void showUsers(List<SearchContactInnerModel> users) {
        // Items reach the adapter through addItems, both for a replayed cached list and for a
        // fresh lookup result.
        adapter.addItems(users);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves whatever the presenter holds, which is null if no lookup has succeeded and none
        // was passed in at construction.
        callback.saveContactSearchInnerModel(presenter.getSearchContactInnerModel());
    }

    @Override
    public void startChat(User user, PrivateChatResponse privateChatResponse) {
        // The host opens the chat with the user's nickname and avatar and the id of the newly
        // created chat.
        callback.startPrivateChat(user.getNickname(), user.getAvatarUrl(), privateChatResponse.getChatId());
    }

    @Override
    public void setEmpty(boolean empty) {
        adapter.setEmpty(empty);
    }

    @Override
    public void showError() {
        // Any failure to create a private chat ends here as a short toast.
        Toast.makeText(getContext(), R.string.error_occured, Toast.LENGTH_SHORT).show();
    }
}
