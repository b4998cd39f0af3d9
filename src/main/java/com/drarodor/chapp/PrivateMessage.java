/*
 * A private message bean: sender and receiver, a group id, text, a timestamp, and media width,
 * height and URL. It has a no-argument constructor next to the full one, so it can be built field
 * by field. The static containsId treats the timestamp as the message's identity when searching a
 * list.
 */
package com.drarodor.chapp;

import java.util.List;

public class PrivateMessage {

    private String from;
    private String groupId;
    private String text;
    private long timestamp;
    private String to;

    private int mediaHeight;
    private int mediaWidth;
    private String mediaUrl;

    /**
     * The parameters come in the order mediaHeight, mediaUrl, mediaWidth, which differs from the
     * field declarations. Callers must pass the two ints on either side of the URL.
     */
    public PrivateMessage(String from, String groupId, String text, long timestamp, String to, int mediaHeight, String mediaUrl, int mediaWidth){
        this.from = from;
        this.groupId = groupId;
        this.text = text;
        this.timestamp = timestamp;
        this.to = to;

        this.mediaHeight = mediaHeight;
        this.mediaUrl = mediaUrl;
        this.mediaWidth = mediaWidth;
    }

    public PrivateMessage() {
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public int getMediaHeight() {
        return mediaHeight;
    }

    public void setMediaHeight(int mediaHeight) {
        this.mediaHeight = mediaHeight;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public int getMediaWidth() {
        return mediaWidth;
    }

    public void setMediaWidth(int mediaWidth) {
        this.mediaWidth = mediaWidth;
    }

    /**
     * A linear scan that returns true at the first message with an equal timestamp. It returns
     * false for an empty list, and it throws if the list is null. For example, a list with
     * timestamps 10 and 20 gives true for 20 and false for 15. Two different messages sharing a
     * timestamp cannot be told apart here.
     */
    public static boolean containsId(List<PrivateMessage> list, long timestamp) {
        for (PrivateMessage object : list) {
            if (object.getTimestamp() == timestamp) {
                return true;
            }
        }
        return false;
    }
}
