/*
 * Pairs a user with the last private message exchanged, a count of new messages and a stored
 * timestamp of the local user's own latest activity. Its nested comparator sorts these entries
 * oldest first. Entries with no message come first, ordered by the user's database nick.
 */
package com.drarodor.chapp;

import java.util.Comparator;

public class LastMessage {

    private User user;
    private PrivateMessage2 message;
    private int newMessages;
    private long myLastTimestamp;

    public long getMyLastTimestamp() {
        return myLastTimestamp;
    }

    public void setMyLastTimestamp(long myLastTimestamp) {
        this.myLastTimestamp = myLastTimestamp;
    }

    public PrivateMessage2 getMessage() {
        return message;
    }

    public void setMessage(PrivateMessage2 message) {
        this.message = message;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getNewMessages() {
        return newMessages;
    }

    public void setNewMessages(int newMessages) {
        this.newMessages = newMessages;
    }

    /**
     * Sorts ascending by message timestamp: 100 comes before 200. An entry without a message sorts
     * before one with a message. Two entries without messages fall back to alphabetical order of
     * getUser().getDatabaseNick(), so both users must be non-null in that case.
     */
    public static class TimeStampComparator implements Comparator<LastMessage> {

        @Override
        public int compare(LastMessage o1, LastMessage o2) {

            Long o1Timestamp = null;
            Long o2Timestamp = null;

            // A null message makes getMessage().getTimestamp() throw NPE. The exception is
            // swallowed, which leaves the timestamp null for the checks below.
            try {
                o1Timestamp = o1.getMessage().getTimestamp();
            } catch (NullPointerException e) {
            }
            try {
                o2Timestamp = o2.getMessage().getTimestamp();
            } catch (NullPointerException e) {
            }

            return o1Timestamp == null && o2Timestamp == null ? o1.getUser().getDatabaseNick().compareTo(o2.getUser().getDatabaseNick()) :
                    o1Timestamp != null && o2Timestamp == null ? 1 :
                            o1Timestamp == null && o2Timestamp != null ? -1 :
                                    Long.valueOf(o1.getMessage().getTimestamp()).compareTo(o2.getMessage().getTimestamp());


        }
    }


}
