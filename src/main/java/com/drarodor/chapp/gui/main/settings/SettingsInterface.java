/*
 * Callbacks the settings host gives its fragments: set title, keep user.
 */
package com.drarodor.chapp.gui.main.settings;

import com.drarodor.chapp.User;

public interface SettingsInterface {
    void setTitle(String title);

    void saveUser(User model);
}
