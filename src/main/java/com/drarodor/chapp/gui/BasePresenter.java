/*
 * Presenter contract made of two hooks that take no arguments and return nothing.
 */
package com.drarodor.chapp.gui;

public interface BasePresenter {
    void subscribe();
    void unsubscribe();
}
