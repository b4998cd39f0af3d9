/*
 * Host-activity callbacks the filter fragment uses to set its title and close.
 */
package com.drarodor.chapp.gui.main.compass;

public interface CompassFilterActivityInterface {
    void setTitle(String s);

    void finish();
}
