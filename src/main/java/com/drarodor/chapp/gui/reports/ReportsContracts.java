/*
 * Pairs the view and the presenter of the reports screen. The presenter blocks message authors,
 * deletes reports and fetches videos, and the view shows the resulting list, a video, progress or
 * an error.
 */
package com.drarodor.chapp.gui.reports;

import android.net.Uri;

import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.gui.BasePresenter;
import com.drarodor.chapp.gui.BaseView;

import java.util.List;

public interface ReportsContracts {

    interface ReportsView extends BaseView<ReportsPresenter> {

        void showError();

        void showProgressBar();

        void hideProgressBar();

        void startVideoPlayer(Uri videoUri);

        void showReports(List<GroupMessage> reports);

        void showVideoDownloadError();

    }

    public interface ReportsPresenter extends BasePresenter {

        void blockUser(GroupMessage report);

        void deleteReport(GroupMessage reportId);

        /**
         * Takes a media id, which is what ReportsFragment passes.
         */
        void downloadVideo(String videoId);

    }

}
