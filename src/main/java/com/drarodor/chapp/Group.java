/*
 * Holds one group's data behind getters and setters, and turns it into a Parcel and back. A Parcel
 * stores values without names, so writeToParcel and the Parcel constructor must list the same
 * fields in the same order and with the same types. Android uses CREATOR to rebuild a Group, or an
 * array of them, from a Parcel. TimestampComparator orders groups by their timestamp field alone.
 */
package com.drarodor.chapp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * A group as the backend sends it (Gson) and as passed between components in a Parcel.
 */
public class Group implements Parcelable {

    /**
     * Android finds this public static field named CREATOR when it rebuilds a Group from a Parcel;
     * without it, reading a Group back fails at run time.
     */
    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            // Returns an array of nulls of the requested length, which the framework then fills.
            return new Group[size];
        }
    };
    private String id;
    private String name;
    private String databaseName;
    /**
     * Index into R.array.create_group_categories (R.array.category at categoryId + 1).
     */
    private int categoryId;
    private String category;
    private String displayLocation;
    /**
     * "public", "public_read_only" or "private".
     */
    private String type;
    private double lat;
    private double lon;
    private String avatarUrl;
    private String creatorId;
    /**
     * Seconds since the epoch.
     */
    private long timestamp;

    /**
     * Leaves every String null and every number 0 until setters or the JSON mapping fill them.
     */
    public Group() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected Group(Parcel in) {
        // readString gives back null where writeString was given null, so missing strings stay
        // null after a round trip.
        id = in.readString();
        name = in.readString();
        databaseName = in.readString();
        // The int categoryId sits between two strings here because writeToParcel writes it there;
        // reading it in any other position shifts every later field.
        categoryId = in.readInt();
        category = in.readString();
        displayLocation = in.readString();
        type = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
        avatarUrl = in.readString();
        creatorId = in.readString();
        // The long timestamp is read last, just as it is written last.
        timestamp = in.readLong();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDisplayLocation() {
        return displayLocation;
    }

    public void setDisplayLocation(String displayLocation) {
        this.displayLocation = displayLocation;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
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
        // writeString accepts null, so a group with unset strings can still be parceled.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(databaseName);
        dest.writeInt(categoryId);
        dest.writeString(category);
        dest.writeString(displayLocation);
        dest.writeString(type);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeString(avatarUrl);
        dest.writeString(creatorId);
        dest.writeLong(timestamp);
    }

    /**
     * Ascending order, oldest group first.
     */
    public static class TimestampComparator implements Comparator<Group> {
        @Override
        public int compare(Group o1, Group o2) {
            // Long.compare avoids the overflow a subtraction could hit; for timestamps 100 and 50
            // it returns a positive number, so the group at 50 sorts first. A null group throws a
            // NullPointerException.
            return Long.compare(o1.getTimestamp(), o2.getTimestamp());
        }
    }
}
