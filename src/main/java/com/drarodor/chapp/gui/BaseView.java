/*
 * View contract typed by its presenter, which is handed over through setPresenter.
 */
package com.drarodor.chapp.gui;

public interface BaseView <T extends BasePresenter> {
    void setPresenter(T presenter);
}
