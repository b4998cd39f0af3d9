/*
 * Holds no state and makes no requests: subscribe only tells the view to load its help page, and
 * unsubscribe does nothing.
 */
package com.drarodor.chapp.gui.main.settings;

import com.drarodor.chapp.gui.main.MainContracts;

public class InfoHelpPresenter implements MainContracts.InfoHelpPresenter {

    private final MainContracts.InfoHelpView view;

    public InfoHelpPresenter(MainContracts.InfoHelpView view) {
        this.view = view;
        view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        view.loadInfoHelp();
    }

    @Override
    public void unsubscribe() {

    }
}
