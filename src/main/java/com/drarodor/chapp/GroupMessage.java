/*
 * A group chat message that can be passed between Android components as a Parcelable. It carries
 * sender name and id, text, timestamp, an admin-deletion flag, a type code and media id and size.
 * The Parcel constructor and writeToParcel must read and write the fields in the same order.
 * Equality is decided by timestamp plus either media id or text. The nested comparator sorts
 * messages oldest first.
 */
package com.drarodor.chapp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class GroupMessage implements Parcelable {

    /**
     * The Parcelable framework uses this to rebuild messages, one at a time or as arrays.
     */
    public static final Creator<GroupMessage> CREATOR = new Creator<GroupMessage>() {
        @Override
        public GroupMessage createFromParcel(Parcel in) {
            return new GroupMessage(in);
        }

        @Override
        public GroupMessage[] newArray(int size) {
            return new GroupMessage[size];
        }
    };
    /**
     * Candidate values for typeId. The class stores typeId as given and never checks it against
     * these.
     */
    public static final int TEXT = 0, AUDIO = 1, VIDEO = 2, IMAGE = 3;
    private String name;
    private int mediaHeight;
    private String mediaId;
    private int mediaWidth;
    private String text;
    /**
     * Starts at 0 rather than null. That way writeToParcel can unbox it on a message that never
     * had a timestamp set.
     */
    private Long timestamp = 0L;
    private String userId;
    private boolean deletedByAdmin;
    private int typeId;
    private String id;

    public GroupMessage() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them: name, text, timestamp, userId,
     * flag byte, mediaHeight, mediaId, typeId, mediaWidth, id. Reordering either side alone would
     * shift every later value into the wrong field.
     */
    protected GroupMessage(Parcel in) {
        name = in.readString();
        text = in.readString();
        timestamp = in.readLong();
        userId = in.readString();
        deletedByAdmin = in.readByte() != 0;
        mediaHeight = in.readInt();
        mediaId = in.readString();
        typeId = in.readInt();
        mediaWidth = in.readInt();
        id = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMediaHeight() {
        return mediaHeight;
    }

    public void setMediaHeight(int mediaHeight) {
        this.mediaHeight = mediaHeight;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public int getMediaWidth() {
        return mediaWidth;
    }

    public void setMediaWidth(int mediaWidth) {
        this.mediaWidth = mediaWidth;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isDeletedByAdmin() {
        return deletedByAdmin;
    }

    public void setDeletedByAdmin(boolean deletedByAdmin) {
        this.deletedByAdmin = deletedByAdmin;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Two media messages are equal when both timestamp and mediaId match. A media message never
     * equals a message without media. Two messages without media are equal when both timestamp and
     * text match. For example, two text messages with timestamp 5 and text "hi" are equal whatever
     * their ids or senders. The argument is cast to GroupMessage without a type check.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result;
        GroupMessage message = (GroupMessage) obj;

        // A message counts as media whenever mediaId is non-null; typeId plays no part here.
        boolean thisIsMedia = this.getMediaId() != null;
        boolean objIsMedia = message.getMediaId() != null;

        if (thisIsMedia && objIsMedia) {
            result = this.getTimestamp().equals(message.getTimestamp()) &&
                    this.getMediaId().equals(message.getMediaId());
        } else if ((thisIsMedia && !objIsMedia) || (!thisIsMedia && objIsMedia)) {
            result = false;
        } else {
            result = this.getTimestamp().equals(message.getTimestamp()) &&
                    this.getText().equals(message.getText());
        }


        return result;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here defines the Parcel layout that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(text);
        dest.writeLong(timestamp);
        dest.writeString(userId);
        // A Parcel has no boolean write here, so the flag is stored as a byte, 1 or 0. Any nonzero
        // byte reads back as true.
        dest.writeByte((byte) (deletedByAdmin ? 1 : 0));
        dest.writeInt(mediaHeight);
        dest.writeString(mediaId);
        dest.writeInt(typeId);
        dest.writeInt(mediaWidth);
        dest.writeString(id);
    }

    /**
     * Sorts ascending by timestamp, the reverse of GroupLastMessage's comparator. For example, 100
     * comes before 200.
     */
    public static class TimeStampComparator implements Comparator<GroupMessage> {
        @Override
        public int compare(GroupMessage o1, GroupMessage o2) {
            return Long.valueOf(o1.getTimestamp()).compareTo(o2.getTimestamp());
        }
    }


}
