/*
 * Holds phone sign-in state and has no logic. Every field starts null and changes only through its
 * setter, so readers must expect null until a screen fills it in.
 */
package com.drarodor.chapp.gui.onboarding.phoneauth;

import com.drarodor.chapp.retrofit.chapp.models.Country;

import java.util.List;

/**
 * What the phone sign-in screens share: the downloaded countries, the chosen one and the number.
 */
public class InnerModel {

    private List<Country> countries;
    /**
     * Null until a country is chosen.
     */
    private Country selectedCountry;
    /**
     * Stored as the screen sets it; nothing here checks its format.
     */
    private String phoneNumber;

    public List<Country> getCountries() {
        return countries;
    }

    public void setCountries(List<Country> countries) {
        this.countries = countries;
    }

    public Country getSelectedCountry() {
        return selectedCountry;
    }

    public void setSelectedCountry(Country selectedCountry) {
        this.selectedCountry = selectedCountry;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
