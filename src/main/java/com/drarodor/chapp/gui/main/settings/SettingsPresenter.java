/*
 * Presenter for the settings menu that registers itself with its view on construction; subscribe
 * and unsubscribe do nothing.
 */
package com.drarodor.chapp.gui.main.settings;

import com.drarodor.chapp.gui.main.MainContracts;

public class SettingsPresenter implements MainContracts.SettingsPresenter {
    private final MainContracts.SettingsView view;

    public SettingsPresenter(MainContracts.SettingsView settingsView) {
        this.view = settingsView;
        // The view gets its presenter here, so building this object is enough to wire the two.
        this.view.setPresenter(this);
    }

    @Override
    public void subscribe() {
    }

    @Override
    public void unsubscribe() {
    }
}
