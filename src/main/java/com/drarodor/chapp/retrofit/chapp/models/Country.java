package com.drarodor.chapp.retrofit.chapp.models;

/**
 * A country as the backend lists it: its name in the requested language, its phone code (digits, without "+") and its two-letter ISO code.
 */
public class Country {
    private String name;
    private String phoneCode;
    private String alpha1;

    public String getName() {
        return name;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public String getAlpha1() {
        return alpha1;
    }
}
