/*
 * Lets the hosting activity set the screen title and play a video.
 */
package com.drarodor.chapp.gui.reports;

import android.net.Uri;

public interface ReportsActivityInterface {

    void setTitle(String title);

    void startVideoPlayer(Uri videoUri);
}
