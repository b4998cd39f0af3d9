package com.charbgr.BlurNavigationDrawer.v7;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in for BlurNavigationDrawer's toggle (not served): the support library's drawer toggle;
 * the blurred background is rendering, left out, so radius and scale are only kept.
 */
public class BlurActionBarDrawerToggle extends ActionBarDrawerToggle {

    private int radius;
    private float downScaleFactor;

    public BlurActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                     int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setDownScaleFactor(float downScaleFactor) {
        this.downScaleFactor = downScaleFactor;
    }
}
