/*
 * Backs a tabbed pager with fragments held in the order addFragment is called, while the titles
 * are fixed at two strings. getCount follows the fragment list, but getPageTitle indexes the
 * two-entry title array, so each page position must be 0 or 1.
 */
package com.drarodor.chapp.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.drarodor.chapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The chats and groups tabs, in the order their fragments are added.
 */
public class MainFragmentPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final String[] titles;

    public MainFragmentPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        titles = new String[]{context.getString(R.string.chats), context.getString(R.string.groups)};
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        // Position i returns the i-th fragment added.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
