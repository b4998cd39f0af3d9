/*
 * Switches between a list of groups, given by id with the current map camera position, and a group
 * map.
 */
package com.drarodor.chapp.interfaces;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;

public interface WhatsupInterface {
    void showGroupsList(ArrayList<String> groupIds, CameraPosition cameraPosition);
    void showGroupMap();
}
