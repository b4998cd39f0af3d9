/*
 * Holds one user's profile behind getters and setters, and turns it into a Parcel and back. The
 * Parcel constructor reads fields in the exact order and with the exact types that writeToParcel
 * writes them. Booleans travel as single bytes, the nullable latitude and longitude go through
 * writeValue and readValue so null survives, and chatRooms travels as a string list. Android uses
 * CREATOR to rebuild User objects and arrays of them.
 */
package com.drarodor.chapp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A profile as the backend sends it (Gson), as cached under "USER" and as passed between
 * components in a Parcel. The id is the Firebase uid.
 */
public class User implements Parcelable {

    /**
     * Android finds this public static CREATOR field when it rebuilds a User from a Parcel;
     * removing or renaming it breaks unparceling.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
    private String id;
    private String firstname;
    private String databaseFirstname;
    private String surname;
    private String databaseSurname;
    private String nickname;
    private String databaseNick;
    private String mobileNumber;
    /**
     * Storage id of the avatar, loaded from BaseClient.getStorageUrl() + avatarUrl.
     */
    private String avatarUrl;
    /**
     * "m" or "f".
     */
    private String gender;
    /**
     * dd/MM/yyyy.
     */
    private String birthDate;
    private String status;
    /**
     * Seconds since the epoch.
     */
    private long updatedAt;
    private String gcmToken;
    private boolean visibilityFriends;
    private boolean visibilityGlobal;
    private boolean connected;
    /**
     * Boxed Double, unlike Group's primitive lat and lon, so a user without a known position keeps
     * null instead of 0.0.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Ids of the users this user has a private chat with.
     */
    private List<String> chatRooms;

    /**
     * Leaves strings, the coordinates and chatRooms null, booleans false and updatedAt 0 until
     * they are filled.
     */
    public User() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected User(Parcel in) {
        id = in.readString();
        firstname = in.readString();
        databaseFirstname = in.readString();
        surname = in.readString();
        databaseSurname = in.readString();
        nickname = in.readString();
        databaseNick = in.readString();
        mobileNumber = in.readString();
        avatarUrl = in.readString();
        gender = in.readString();
        birthDate = in.readString();
        status = in.readString();
        // The long updatedAt is read between status and gcmToken, matching the write side; any
        // other order shifts every later field.
        updatedAt = in.readLong();
        gcmToken = in.readString();
        // Any nonzero byte counts as true, and writeToParcel writes 1 for true and 0 for false.
        visibilityFriends = in.readByte() != 0;
        visibilityGlobal = in.readByte() != 0;
        connected = in.readByte() != 0;
        // readValue reads the type tag that writeValue stored, so a null coordinate comes back as
        // null rather than a number.
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        // The writer never writes a null list, so after a round trip this is never null; a user
        // whose chatRooms was null comes back with an empty list.
        chatRooms = in.createStringArrayList();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getDatabaseFirstname() {
        return databaseFirstname;
    }

    public void setDatabaseFirstname(String databaseFirstname) {
        this.databaseFirstname = databaseFirstname;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getDatabaseSurname() {
        return databaseSurname;
    }

    public void setDatabaseSurname(String databaseSurname) {
        this.databaseSurname = databaseSurname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getDatabaseNick() {
        return databaseNick;
    }

    public void setDatabaseNick(String databaseNick) {
        this.databaseNick = databaseNick;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getGcmToken() {
        return gcmToken;
    }

    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }

    public boolean isVisibilityFriends() {
        return visibilityFriends;
    }

    public void setVisibilityFriends(boolean visibilityFriends) {
        this.visibilityFriends = visibilityFriends;
    }

    public boolean isVisibilityGlobal() {
        return visibilityGlobal;
    }

    public void setVisibilityGlobal(boolean visibilityGlobal) {
        this.visibilityGlobal = visibilityGlobal;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it change this user.
     */
    public List<String> getChatRooms() {
        return chatRooms;
    }

    public void setChatRooms(List<String> chatRooms) {
        this.chatRooms = chatRooms;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * The write order here is the read order in the Parcel constructor; change both together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(firstname);
        dest.writeString(databaseFirstname);
        dest.writeString(surname);
        dest.writeString(databaseSurname);
        dest.writeString(nickname);
        dest.writeString(databaseNick);
        dest.writeString(mobileNumber);
        dest.writeString(avatarUrl);
        dest.writeString(gender);
        dest.writeString(birthDate);
        dest.writeString(status);
        dest.writeLong(updatedAt);
        dest.writeString(gcmToken);
        // Booleans go out as one byte each, 1 for true and 0 for false, and are read back in the
        // same order.
        dest.writeByte((byte) (visibilityFriends ? 1 : 0));
        dest.writeByte((byte) (visibilityGlobal ? 1 : 0));
        dest.writeByte((byte) (connected ? 1 : 0));
        // writeValue stores a type tag before the value and also accepts null, which is why the
        // boxed coordinates use it instead of writeDouble.
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        // A null list is written as an empty one, so the reader's createStringArrayList always
        // finds a list.
        dest.writeStringList(chatRooms != null ? chatRooms : new ArrayList<String>());
    }
}
