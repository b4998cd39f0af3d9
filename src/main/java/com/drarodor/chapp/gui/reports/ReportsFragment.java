/*
 * Hosts the reports list. It builds the RecyclerView with a ReportsAdapter, and acts both as that
 * adapter's callback and as the view for the presenter it inherits from BaseFragment. Row actions
 * go straight to the presenter. The presenter's results come back through the ReportsView methods,
 * as a new list, a video to play or a toast. Title changes and video playback are passed on to the
 * host activity, which onAttach requires to implement ReportsActivityInterface.
 */
package com.drarodor.chapp.gui.reports;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.R;
import com.drarodor.chapp.gui.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class ReportsFragment extends BaseFragment<ReportsContracts.ReportsPresenter> implements
        ReportsContracts.ReportsView, ReportsAdapter.ReportsAdapterInterface {

    private RecyclerView lstReports;
    private LinearLayoutManager mLinearLayoutManager;
    private ProgressBar progressBar;
    private ReportsActivityInterface callback;

    private ReportsAdapter reportsAdapter;

    public static ReportsFragment newInstance() {
        return new ReportsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, before onCreateView uses callback to set the title.
        if (!(context instanceof ReportsActivityInterface)) {
            throw new IllegalArgumentException(context + " should implement " + ReportsActivityInterface.class.getSimpleName());
        }
        this.callback = (ReportsActivityInterface) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reports, container, false);
        lstReports = (RecyclerView) view.findViewById(R.id.messageRecyclerView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        mLinearLayoutManager = new LinearLayoutManager(getContext());
        mLinearLayoutManager.setSmoothScrollbarEnabled(true);
        lstReports.setLayoutManager(mLinearLayoutManager);

        // The fragment is both the owner of the list and the adapter's callback.
        reportsAdapter = new ReportsAdapter(getActivity().getLayoutInflater(), this);
        lstReports.setAdapter(reportsAdapter);

        callback.setTitle(getString(R.string.reports));

        return view;
    }

    @Override
    public void removeReportAndBlockUser(GroupMessage message) {
        // The list is not changed here. The adapter's rows change only through showReports.
        presenter.blockUser(message);
    }

    @Override
    public void removeReport(GroupMessage message) {
        presenter.deleteReport(message);
    }

    @Override
    public void downloadVideo(GroupMessage message) {
        presenter.downloadVideo(message.getMediaId());
    }

    @Override
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void startVideoPlayer(Uri videoUri) {
        // Playback happens in the host activity, not in this fragment.
        callback.startVideoPlayer(videoUri);
    }

    @Override
    public void showReports(List<GroupMessage> reports) {
        // A copy is handed over, and the adapter then replaces its whole list with it.
        reportsAdapter.addMessages(new ArrayList<>(reports));
    }

    @Override
    public void showVideoDownloadError() {
        Toast.makeText(getContext(), R.string.error_occurred_during_downloading_video, Toast
                .LENGTH_SHORT).show();
    }

    @Override
    public void showError() {
        Toast.makeText(getContext(), R.string.error_occured, Toast.LENGTH_SHORT).show();
    }

    /**
     * Taking the adapter away recycles every row, which stops an audio row that is still playing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lstReports.setAdapter(null);
    }
}
