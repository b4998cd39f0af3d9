/*
 * Callbacks a host screen implements to show the compass, open a group category by id and label,
 * or open a private or group chat from a notification.
 */
package com.drarodor.chapp.interfaces;

public interface MainActivityInterface {
    void showCompass();
    void startGroupCategory(int categoryId, String categoryString);
    void runChatFromNotification(String friendId, String friendFullName, String friendImgeUrl);
    void runGroupChatFromNotification(String friendId, String friendFullName);
}
