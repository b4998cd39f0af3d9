/*
 * Pairs a group with its last message, which may be null, and provides a comparator for sorting
 * such pairs newest first.
 */
package com.drarodor.chapp.retrofit.chapp.models;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.GroupMessage;

import java.util.Comparator;

public class GroupChatItem {
    private Group group;
    private GroupMessage lastMessage;

    public GroupChatItem(Group group, GroupMessage lastMessage) {
        this.group = group;
        this.lastMessage = lastMessage;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public GroupMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(GroupMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * Sorts by descending last-message timestamp and puts items without a message after every item
     * that has one.
     */
    public static class GroupChatItemComparator implements Comparator<GroupChatItem> {

        @Override
        public int compare(GroupChatItem o1, GroupChatItem o2) {
            // Comparing o2 against o1 reverses the order: timestamps 5 and 9 compare 9 to 5, which
            // is positive, so the item at 9 sorts first.
            if (o1.getLastMessage() != null && o2.getLastMessage() != null)
                return Long.valueOf(o2.getLastMessage().getTimestamp()).compareTo(o1.getLastMessage().getTimestamp());
            else if (o1.getLastMessage() == null) {
                // Two missing messages count as equal, while o1 alone missing returns 1, which
                // pushes it later.
                return o2.getLastMessage() == null ? 0 : 1;
            } else if (o2.getLastMessage() == null) {
                return -1;
            } else
                return 0;
        }
    }
}
