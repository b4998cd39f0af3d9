package com.drarodor.chapp.retrofit.chapp.models;

/**
 * Request body asking which of these phone numbers belong to users.
 */
public class FindByPhonesRequest {
    private String[] phoneNumbers;

    public FindByPhonesRequest(String[] phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }
}
