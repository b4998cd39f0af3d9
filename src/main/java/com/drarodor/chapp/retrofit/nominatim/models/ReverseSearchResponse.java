/*
 * Holds a reverse-geocoding answer: Gson fills the fields from JSON, including the nested address
 * object. The Parcelable implementation lets an instance be written to a Parcel and rebuilt from
 * it. The Parcel constructors must read fields in exactly the order writeToParcel writes them. The
 * outer object writes lat, lon, then the Address, which parcels its eight strings itself. There
 * are no setters, so values come only from Gson or from a Parcel.
 */
package com.drarodor.chapp.retrofit.nominatim.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The address found at a point (Nominatim reverse); coordinates come as strings. Passed between
 * screens in a Parcel.
 */
public class ReverseSearchResponse implements Parcelable {

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel; without it,
     * readParcelable and intent extras of this type fail at runtime.
     */
    public static final Creator<ReverseSearchResponse> CREATOR = new Creator<ReverseSearchResponse>() {
        @Override
        public ReverseSearchResponse createFromParcel(Parcel in) {
            return new ReverseSearchResponse(in);
        }

        @Override
        public ReverseSearchResponse[] newArray(int size) {
            return new ReverseSearchResponse[size];
        }
    };
    private String lat;
    private String lon;
    private Address address;

    /**
     * Reads lat, lon, address in the same order writeToParcel writes them; reordering either side
     * would shift values into the wrong fields.
     */
    protected ReverseSearchResponse(Parcel in) {
        lat = in.readString();
        lon = in.readString();
        // Address's class loader lets the nested Parcelable be found; a null address written by
        // writeParcelable reads back as null.
        address = in.readParcelable(Address.class.getClassLoader());
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public Address getAddress() {
        return address;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lat);
        dest.writeString(lon);
        // flags are passed through so the nested Address is written under the same write
        // conditions as its parent.
        dest.writeParcelable(address, flags);
    }

    /**
     * The address parts Nominatim gives; any of them may be absent (null).
     */
    public static class Address implements Parcelable {

        public static final Creator<Address> CREATOR = new Creator<Address>() {
            @Override
            public Address createFromParcel(Parcel in) {
                return new Address(in);
            }

            @Override
            public Address[] newArray(int size) {
                return new Address[size];
            }
        };
        private String road;
        private String suburb;
        private String village;
        private String town;
        /**
         * The JSON key city_district maps to this field; the other fields match their JSON keys by
         * name, so renaming them breaks Gson parsing.
         */
        @SerializedName("city_district")
        private String cityDistrict;
        private String city;
        private String state;
        private String country;

        /**
         * Eight strings read in the same order writeToParcel writes them, from road to country;
         * readString restores a null written by writeString.
         */
        protected Address(Parcel in) {
            road = in.readString();
            suburb = in.readString();
            village = in.readString();
            town = in.readString();
            cityDistrict = in.readString();
            city = in.readString();
            state = in.readString();
            country = in.readString();
        }

        public String getRoad() {
            return road;
        }

        public String getSuburb() {
            return suburb;
        }

        public String getVillage() {
            return village;
        }

        public String getTown() {
            return town;
        }

        public String getCityDistrict() {
            return cityDistrict;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getCountry() {
            return country;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Adding an address field means adding it here and in the Parcel constructor at the
            // same position.
            dest.writeString(road);
            dest.writeString(suburb);
            dest.writeString(village);
            dest.writeString(town);
            dest.writeString(cityDistrict);
            dest.writeString(city);
            dest.writeString(state);
            dest.writeString(country);
        }
    }
}
