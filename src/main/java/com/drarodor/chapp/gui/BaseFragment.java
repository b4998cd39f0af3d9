package com.drarodor.chapp.gui;

import android.support.v4.app.Fragment;

/**
 * Base of every screen fragment. Its presenter arrives through setPresenter (each presenter's
 * constructor calls it) and works while the fragment is resumed: subscribe in onResume,
 * unsubscribe in onPause. A fragment restored by the system has no presenter until its host
 * creates one.
 */
public class BaseFragment<P extends BasePresenter> extends Fragment implements BaseView<P> {

    protected P presenter;

    @Override
    public void setPresenter(P presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.subscribe();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.unsubscribe();
        }
    }
}
