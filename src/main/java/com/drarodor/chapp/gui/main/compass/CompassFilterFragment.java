/*
 * Shows and edits the compass filter: three group toggles (friends, women, men) and an age range.
 * The presenter loads a CompassFilter and calls showFilter. showFilter builds a CompassSettings
 * with bounded ages and defaults, and updateUi pushes it into the views. Taps on the toggle rows
 * and drags on the range bar change that shared compassSettings object. The Save menu item passes
 * the object to presenter.saveCompassFilter. The host activity must implement
 * CompassFilterActivityInterface, which the fragment uses to set the title and to close after the
 * presenter reports success.
 */
package com.drarodor.chapp.gui.main.compass;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.drarodor.chapp.R;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.retrofit.chapp.models.CompassFilter;

public class CompassFilterFragment extends BaseFragment<CompassFilterContracts.CompassFilterPresenter> implements CompassFilterContracts.CompassFilterView {

    /**
     * Host activity, set in onAttach; used for the title and to close the screen after a save.
     */
    private CompassFilterActivityInterface callback;

    private ImageView imgFriends;
    private ImageView imgWomen;
    private ImageView imgMen;
    private CrystalRangeSeekbar rangeSeekBar;
    /**
     * The editable copy of the filter. It is null until showFilter runs, and every listener and
     * Save check for that.
     */
    private CompassSettings compassSettings;
    private TextView txtAge;
    private LinearLayout layoutFilter;
    private LinearLayout layoutProgressBar;

    public static CompassFilterFragment newInstance() {
        return new CompassFilterFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that does not implement CompassFilterActivityInterface fails here at attach
        // time, rather than later when the title or finish is called.
        if (!(context instanceof CompassFilterActivityInterface))
            throw new IllegalArgumentException(context + " should implement " + CompassFilterActivityInterface.class.getSimpleName());
        callback = (CompassFilterActivityInterface) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_compass_filter, container, false);

        imgFriends = (ImageView) view.findViewById(R.id.img_friends);
        imgWomen = (ImageView) view.findViewById(R.id.img_women);
        imgMen = (ImageView) view.findViewById(R.id.img_men);

        RelativeLayout layoutFriends = (RelativeLayout) view.findViewById(R.id.layout_filter_friends);
        RelativeLayout layoutWomen = (RelativeLayout) view.findViewById(R.id.layout_filter_women);
        RelativeLayout layoutMen = (RelativeLayout) view.findViewById(R.id.layout_filter_men);

        rangeSeekBar = (CrystalRangeSeekbar) view.findViewById(R.id.rangeseekbar);

        txtAge = (TextView) view.findViewById(R.id.txt_age);

        layoutFilter = (LinearLayout) view.findViewById(R.id.layout_filter);
        layoutProgressBar = (LinearLayout) view.findViewById(R.id.layout_progressBar);

        // The friends, women and men rows share one pattern. The icon is set from the current
        // value before that value is flipped, so a visible group with the green check turns to the
        // empty circle and becomes hidden, and the other way round.
        layoutFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before showFilter has created compassSettings are ignored.
                if (compassSettings == null) {
                    return;
                }
                if (compassSettings.isFriendsVis())
                    imgFriends.setBackground(getResources().getDrawable(R.drawable.bkg_circle_empty_with_stroke));
                else
                    imgFriends.setBackground(getResources().getDrawable(R.drawable.ic_check_circle_green));
                compassSettings.setFriendsVis(!compassSettings.isFriendsVis());
            }
        });
        layoutWomen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before showFilter has created compassSettings are ignored.
                if (compassSettings == null) {
                    return;
                }
                if (compassSettings.isWomenVis()) {
                    imgWomen.setBackground(getResources().getDrawable(R.drawable.bkg_circle_empty_with_stroke));

                } else
                    imgWomen.setBackground(getResources().getDrawable(R.drawable.ic_check_circle_green));
                compassSettings.setWomenVis(!compassSettings.isWomenVis());
            }
        });
        layoutMen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before showFilter has created compassSettings are ignored.
                if (compassSettings == null) {
                    return;
                }
                if (compassSettings.isMenVis()) {
                    imgMen.setBackground(getResources().getDrawable(R.drawable.bkg_circle_empty_with_stroke));

                } else
                    imgMen.setBackground(getResources().getDrawable(R.drawable.ic_check_circle_green));
                compassSettings.setMenVis(!compassSettings.isMenVis());
            }
        });

        // Dragging writes both bounds and the "min-max" label. Before the filter has loaded, the
        // change is ignored.
        rangeSeekBar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                if (compassSettings != null) {
                    compassSettings.setAgeMin(minValue.intValue());
                    compassSettings.setAgeMax(maxValue.intValue());
                    txtAge.setText(minValue + "-" + maxValue);
                }

            }
        });

        // This lets onCreateOptionsMenu run so the Save item appears.
        setHasOptionsMenu(true);
        callback.setTitle(getString(R.string.filter));
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_compass_filter, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {

            case R.id.save:
                // Save before the filter has loaded sends nothing, but the item is still reported
                // as handled.
                if (compassSettings != null) {
                    presenter.saveCompassFilter(compassSettings);
                }

                // Only the save item is consumed; any other item returns false so other handlers
                // can take it.
                ret = true;
        }
        return ret;
    }

    @Override
    public void showFilter(CompassFilter compassSettings) {

        // A fresh object replaces any edits made so far. A null filter gives every group visible
        // and ages 13-100.
        this.compassSettings = new CompassSettings();
        // A maximum outside 13..100 is replaced by 100 (for example, 150 becomes 100).
        if (compassSettings != null && 13<=compassSettings.getMaxAge() && compassSettings.getMaxAge() <= 100)
            this.compassSettings.setAgeMax(compassSettings.getMaxAge());
        else
            this.compassSettings.setAgeMax(100);

        // The minimum falls back to 13 the same way, so 5 becomes 13. Each bound is checked on its
        // own, so a stored minimum above the maximum is kept as it is.
        if (compassSettings != null && 13<=compassSettings.getMinAge() && compassSettings.getMinAge() <= 100)
            this.compassSettings.setAgeMin(compassSettings.getMinAge());
        else
            this.compassSettings.setAgeMin(13);

        if (compassSettings != null)
            this.compassSettings.setFriendsVis(compassSettings.isVisibleFriends());
        else
            this.compassSettings.setFriendsVis(true);

        if (compassSettings != null)
            this.compassSettings.setMenVis(compassSettings.isVisibleMen());
        else
            this.compassSettings.setMenVis(true);

        if (compassSettings != null)
            this.compassSettings.setWomenVis(compassSettings.isVisibleWomen());
        else
            this.compassSettings.setWomenVis(true);


        // updateUi writes into the views, so this relies on onCreateView having already run.
        updateUi();

    }

    @Override
    public void showProgressBar() {
        // Loading and saving swap the whole filter layout for the progress layout; hideProgressBar
        // swaps them back.
        layoutFilter.setVisibility(View.GONE);
        layoutProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        layoutFilter.setVisibility(View.VISIBLE);
        layoutProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void showError() {
        Toast.makeText(getContext(), R.string.error_occured, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void finishFilter() {
        // Closing is handed to the host activity.
        callback.finish();
    }

    /**
     * Copies compassSettings into the views: a green check for each visible group and an empty
     * circle otherwise, then the range bar and its label.
     */
    private void updateUi() {

        if (compassSettings.isFriendsVis())
            imgFriends.setBackground(getResources().getDrawable(R.drawable.ic_check_circle_green));
        else
            imgFriends.setBackground(getResources().getDrawable(R.drawable.bkg_circle_empty_with_stroke));

        if (compassSettings.isMenVis())
            imgMen.setBackground(getResources().getDrawable(R.drawable.ic_check_circle_green));
        else
            imgMen.setBackground(getResources().getDrawable(R.drawable.bkg_circle_empty_with_stroke));


        if (compassSettings.isWomenVis())
            imgWomen.setBackground(getResources().getDrawable(R.drawable.ic_check_circle_green));
        else
            imgWomen.setBackground(getResources().getDrawable(R.drawable.bkg_circle_empty_with_stroke));

        // Both start values are set before apply() so the bar is redrawn with the loaded range.
        // Example: 18 and 40 put the thumbs there and the label reads "18-40".
        rangeSeekBar.setMinStartValue(compassSettings.getAgeMin());
        rangeSeekBar.setMaxStartValue(compassSettings.getAgeMax());
        rangeSeekBar.apply();
        txtAge.setText(String.valueOf(compassSettings.getAgeMin()) + "-" + String.valueOf(compassSettings.getAgeMax()));
    }

    @Override
    public void onPause() {
        // Only forwards to the base class. Edits reach the presenter only through Save.
        super.onPause();
    }


    /**
     * The screen's mutable filter state, read by the presenter when saving. As a non-static inner
     * class, each instance keeps a reference to its fragment. The no-argument constructor leaves
     * every group hidden and both ages at 0 until showFilter fills them.
     */
    public class CompassSettings {

        private boolean friendsVis;
        private boolean womenVis;
        private boolean menVis;

        public CompassSettings() {
        }

        public CompassSettings(boolean friendsVis, boolean womenVis, boolean menVis, int ageMin, int ageMax) {
            this.friendsVis = friendsVis;
            this.womenVis = womenVis;
            this.menVis = menVis;
            this.ageMin = ageMin;
            this.ageMax = ageMax;
        }

        public boolean isFriendsVis() {
            return friendsVis;
        }

        public void setFriendsVis(boolean friendsVis) {
            this.friendsVis = friendsVis;
        }

        public boolean isWomenVis() {
            return womenVis;
        }

        public void setWomenVis(boolean womenVis) {
            this.womenVis = womenVis;
        }

        public boolean isMenVis() {
            return menVis;
        }

        public void setMenVis(boolean menVis) {
            this.menVis = menVis;
        }

        public int getAgeMin() {
            return ageMin;
        }

        public void setAgeMin(int ageMin) {
            this.ageMin = ageMin;
        }

        public int getAgeMax() {
            return ageMax;
        }

        public void setAgeMax(int ageMax) {
            this.ageMax = ageMax;
        }

        private int ageMin;
        private int ageMax;
    }
}
