package com.drarodor.chapp.gui.search;

import com.drarodor.chapp.User;

/**
 * One phone contact: its name, national number and country code, and the app user it belongs to
 * (null when it is nobody's).
 */
public class SearchContactInnerModel {

    private User user;
    private String contactName;
    private String phoneNumber;
    private String countryCode;

    public SearchContactInnerModel(User user, String contactName, String phoneNumber, String countryCode) {
        this.user = user;
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
        this.countryCode = countryCode;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getContactName() {
        return contactName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
