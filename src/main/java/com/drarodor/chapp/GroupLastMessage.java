/*
 * Pairs one group with the message shown as its latest, so a list of groups can be handled as
 * single items. Its nested comparator sorts such pairs newest first. Pairs whose message is
 * missing go to the end.
 */
package com.drarodor.chapp;

import java.util.Comparator;

public class GroupLastMessage {

    private GroupMessage message;
    private Group group;

    public GroupLastMessage(GroupMessage message, Group group){
        this.message = message;
        this.group = group;

    }

    public GroupLastMessage() {
    }

    public GroupMessage getMessage() {
        return message;
    }

    public void setMessage(GroupMessage message) {
        this.message = message;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    /**
     * Orders by descending message timestamp. For example, timestamps 200 and 100 give
     * Long(100).compareTo(200) = -1, so the 200 entry comes first. Pairs with no message sort
     * after every pair that has one, and two such pairs compare as equal.
     */
    public static class TimeStampComparator implements Comparator<GroupLastMessage>
    {
        @Override
        public int compare(GroupLastMessage o1, GroupLastMessage o2) {

            Long o1Timestamp = null;
            Long o2Timestamp = null;

            // A null message leaves that timestamp null instead of throwing.
            try{
                o1Timestamp = o1.getMessage().getTimestamp();
            }
            catch (NullPointerException e){}
            try{
                o2Timestamp = o2.getMessage().getTimestamp();
            }
            catch (NullPointerException e){}

            // The last branch reads the timestamps again through the messages. It is reached only
            // when both lookups above succeeded, so those reads cannot hit a null message.
            return o1Timestamp == null && o2Timestamp == null ? 0 :
                    o1Timestamp != null && o2Timestamp == null ? -1 :
                            o1Timestamp == null && o2Timestamp != null ? 1 :
                                    Long.valueOf(o2.getMessage().getTimestamp()).compareTo(o1.getMessage().getTimestamp());

        }
    }


}
