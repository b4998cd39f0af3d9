/*
 * Pairs a private chat response with one message, which may be null, and provides a comparator
 * that orders such pairs by that message's timestamp, newest first.
 */
package com.drarodor.chapp.retrofit.chapp.models;

import com.drarodor.chapp.PrivateMessage2;

import java.util.Comparator;

public class PrivateChatItem {
    private PrivateChatResponse privateChatResponse;
    private PrivateMessage2 message;

    public PrivateChatItem(PrivateChatResponse privateChatResponse, PrivateMessage2 message) {
        this.privateChatResponse = privateChatResponse;
        this.message = message;
    }

    public PrivateChatResponse getPrivateChatResponse() {
        return privateChatResponse;
    }

    public void setPrivateChatResponse(PrivateChatResponse privateChatResponse) {
        this.privateChatResponse = privateChatResponse;
    }

    public PrivateMessage2 getMessage() {
        return message;
    }

    public void setMessage(PrivateMessage2 message) {
        this.message = message;
    }

    /**
     * Items without a message sort after all items that have one, and two items without a message
     * are equal.
     */
    public static class PrivateChatItemComparator implements Comparator<PrivateChatItem> {

        @Override
        public int compare(PrivateChatItem o1, PrivateChatItem o2) {
            // The comparison runs o2 against o1 to get descending order, so timestamps 12 and 30
            // put the item at 30 first.
            if (o1.getMessage() != null && o2.getMessage() != null)
                return Long.valueOf(o2.getMessage().getTimestamp()).compareTo(o1.getMessage().getTimestamp());
            else if (o1.getMessage() == null) {
                return o2.getMessage() == null ? 0 : 1;
            } else if (o2.getMessage() == null) {
                return -1;
            } else
                return 0;
        }
    }
}
