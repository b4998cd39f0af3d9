/*
 * Serves fake phone contacts from the static CONTACTS list through the ContentProvider query
 * method. The Contacts URI returns one row per entry; every other URI returns the phone rows of
 * the contact whose id is the first selection argument. Entries are added with add, and the other
 * provider methods change nothing.
 */
package com.drarodor.chapp.gui.search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** The phone's contacts for the tests: the two tables of ContactsContract the app reads. */
public class ContactsOnPhone extends ContentProvider {

    /**
     * Each entry is id, display name and number; the list is static, so every provider instance
     * and every add see the same rows.
     */
    static final List<String[]> CONTACTS = new ArrayList<>();

    /** Adds a contact with one number in international form ("+421…"). */
    static void add(String name, String number) {
        // Ids are one-based strings taken from the list size: the first contact gets 1, the second
        // 2.
        CONTACTS.add(new String[]{String.valueOf(CONTACTS.size() + 1), name, number});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (String[] contact : CONTACTS) {
                // HAS_PHONE_NUMBER is always 1, since every entry carries one number.
                contacts.addRow(new Object[]{contact[0], contact[1], "1"});
            }
            return contacts;
        }
        MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.LABEL});
        for (String[] contact : CONTACTS) {
            // Projection, selection and sort order are ignored, and only selectionArgs[0] is
            // matched against the contact id, so a caller must pass the id there. A match yields
            // one mobile row with no label.
            if (contact[0].equals(selectionArgs[0])) {
                phones.addRow(new Object[]{contact[0], ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, contact[2], null});
            }
        }
        return phones;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
