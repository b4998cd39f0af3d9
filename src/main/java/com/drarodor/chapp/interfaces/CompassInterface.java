/*
 * Lets a screen switch between a titled user list for a group and a compass view.
 */
package com.drarodor.chapp.interfaces;

import com.drarodor.chapp.User;

import java.util.ArrayList;

public interface CompassInterface {
    void showList(ArrayList<User> users, String actionBarText, String groupId);
    void showCompass();
}
