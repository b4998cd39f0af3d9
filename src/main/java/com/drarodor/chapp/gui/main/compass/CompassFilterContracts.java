/*
 * Pairs the compass filter screen's view and presenter. The presenter loads the filter when
 * subscribed and saves edited settings. The view shows the loaded filter, a progress state and
 * errors, and it finishes once a save succeeds.
 */
package com.drarodor.chapp.gui.main.compass;

import android.content.Context;

import com.drarodor.chapp.gui.BasePresenter;
import com.drarodor.chapp.gui.BaseView;
import com.drarodor.chapp.retrofit.chapp.models.CompassFilter;

public interface CompassFilterContracts {


    interface CompassFilterView extends BaseView<CompassFilterPresenter> {


        void showFilter(CompassFilter compassSettings);

        void showProgressBar();

        void hideProgressBar();

        void showError();

        Context getContext();

        void finishFilter();
    }

    interface CompassFilterPresenter extends BasePresenter {

        /**
         * Receives the fragment's edited settings object, read when the save is built.
         */
        void saveCompassFilter(CompassFilterFragment.CompassSettings compassSettings);
     }
}
