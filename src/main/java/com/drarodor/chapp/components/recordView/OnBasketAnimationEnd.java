/*
 * Single-method callback that takes no arguments and returns nothing.
 */
package com.drarodor.chapp.components.recordView;

public interface OnBasketAnimationEnd {
    void onAnimationEnd();
}
