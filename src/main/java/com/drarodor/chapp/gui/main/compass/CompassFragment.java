/*
 * Shows nearby users as dots on a compass that turns with the device. Accelerometer and
 * magnetometer readings are smoothed and turned into a heading, which rotates both the compass
 * image and the layer of user dots. The newer of the last GPS and network fixes goes to the
 * presenter together with the radius chosen on the circular seek bar. The presenter answers
 * through showUsers, showCity, showCountry and setUsersCount. Each dot is placed by its bearing
 * and scaled distance from actualLocation. The radius is saved in shared preferences and read back
 * in onResume, and the sensors are registered in onResume and unregistered in onPause.
 */
package com.drarodor.chapp.gui.main.compass;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.Utils.DialogUtils;
import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.Utils.Utils;
import com.drarodor.chapp.adapter.CompassUsersAdapter;
import com.drarodor.chapp.components.CircleView;
import com.drarodor.chapp.components.CircularSeekBar;
import com.drarodor.chapp.gui.BaseFragment;
import com.drarodor.chapp.gui.main.MainActivityInterface;
import com.drarodor.chapp.gui.main.MainContracts;
import com.drarodor.chapp.retrofit.chapp.BaseClient;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatResponse;
import com.google.android.gms.maps.LocationSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Receives the seek bar, list, click, adapter, sensor and location callbacks itself, so every user
 * action on this screen ends up in one of the methods below.
 */
public class CompassFragment extends BaseFragment<MainContracts.CompassPresenter> implements MainContracts.CompassView,
        LocationSource.OnLocationChangedListener,
        CircularSeekBar.OnCircularSeekBarChangeListener,
        AdapterView.OnItemClickListener,
        View.OnClickListener,
        CompassUsersAdapter.CompassUsersInterface,
        SensorEventListener {

    //layout
    private FrameLayout layoutUsers;
    private ListView lstUsers;
    private TextView txtProgress;
    private ImageView imgAvatar;
    private ImageView imgCompass;
    private TextView txtCity;
    private TextView txtCountry;
    private ImageButton btnList;
    private CircularSeekBar circularSeekBar;
    private TextView txtCount;
    private RelativeLayout layoutCircles;

    private MainActivityInterface callback;
    /**
     * Last rotation applied to the compass and user layers, stored negated (a heading of 270° is
     * stored as -270), so each new animation starts where the previous one ended.
     */
    private double currentDegree;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    /**
     * Smoothed accelerometer and magnetometer vectors. Each stays null until its first reading
     * arrives, and a heading is computed only once both are non-null.
     */
    private float[] mGravity;
    private float[] mGeomagnetic;
    /**
     * Weight of each new sensor sample in lowPass: 0.15 keeps 85% of the previous value, which
     * damps needle jitter at the cost of a slower response.
     */
    private final float lowPassFilterAlpha = 0.15f;
    private static final int azimuthsHistory = 5;
    private double[] azimuths;

    /**
     * Position last sent to the presenter; setUsersMargins measures every dot's bearing and
     * distance from it.
     */
    private Location actualLocation;
    /**
     * Search radius in kilometres, always the seek bar progress divided by 10, so progress 25
     * means 2.5 km.
     */
    private double radius;
    private LocationManager locationManager;
    private CompassUsersAdapter usersAdapter;

    private Dialog profilDialog;

    public static CompassFragment newInstance() {
        return new CompassFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MainActivityInterface; callback is used for the title,
        // the list screen and starting chats.
        if (!(context instanceof MainActivityInterface)) {
            throw new IllegalArgumentException(context + " should implement " + MainActivityInterface.class.getSimpleName());
        }
        callback = (MainActivityInterface) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compas, container, false);

        circularSeekBar = (CircularSeekBar) view.findViewById(R.id.circularSeekBar);
        txtProgress = (TextView) view.findViewById(R.id.txt_progress);
        imgCompass = (ImageView) view.findViewById(R.id.img_compass);
        layoutUsers = (FrameLayout) view.findViewById(R.id.layout_users);
        imgAvatar = (ImageView) view.findViewById(R.id.img_user);
        lstUsers = (ListView) view.findViewById(R.id.lst_users);
        txtCountry = (TextView) view.findViewById(R.id.txt_country);
        txtCity = (TextView) view.findViewById(R.id.txt_city);
        txtCount = (TextView) view.findViewById(R.id.txt_users_count);
        btnList = (ImageButton) view.findViewById(R.id.btn_list);
        layoutCircles = (RelativeLayout) view.findViewById(R.id.layout_circles);

        // Starts at zero until the presenter reports a count through setUsersCount.
        txtCount.setText("0");

        // Only the manager and the rotation start point are prepared here; the sensors themselves
        // are looked up and registered in onResume.
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        currentDegree = 0f;
        azimuths = new double[azimuthsHistory];

        circularSeekBar.setOnSeekBarChangeListener(this);
        lstUsers.setOnItemClickListener(this);
        btnList.setOnClickListener(this);

        // The adapter keeps the user list that both the list button and the dot clicks read from.
        usersAdapter = new CompassUsersAdapter(getContext(), getActivity().getLayoutInflater(), this);
        lstUsers.setAdapter(usersAdapter);

        //gps
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only warns: with GPS off the dialog appears, but tryToGetLocation can still fall back to
        // the network fix.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.d(this.getClass().getName(), "GPS is Enabled in your device");
        } else {
            DialogUtils.showGPSDisabledAlertToUser(getContext());
        }

        callback.setTitle(getString(R.string.compass));
        setHasOptionsMenu(true);
        loadMyUserAvatar();
        return view;
    }

    /**
     * Loads the signed-in user's avatar into the centre image, and only while the fragment is
     * attached.
     */
    private void loadMyUserAvatar() {
        if (isAdded()) {
            // Registering the OkHttp loader makes Glide fetch GlideUrl requests through a client
            // built from BaseClient's builder.
            Glide.get(imgAvatar.getContext())
                    .register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));
            // The URL is the storage base URL plus the avatar path of the user saved under "USER";
            // the image is circle-cropped, and the transformed result is what gets disk-cached.
            Glide.with(getContext())
                    .load(BaseClient.getStorageUrl() + SharedPrefUtil.getObject("USER", User.class, getContext()).getAvatarUrl())
                    .placeholder(R.drawable.avatar_user_small)
                    .dontAnimate()
                    .bitmapTransform(new CropCircleTransformation(Glide.get(getContext()).getBitmapPool()))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imgAvatar);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both sensors are registered again on every resume because onPause unregisters the
        // listener for both.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        // The radius is restored from the stored progress before tryToGetLocation, so the search
        // uses the saved range; a stored 50 gives 5.0 km.
        radius = SharedPrefUtil.getCompassRadius(getContext()) / 10.0;
        circularSeekBar.setProgress(SharedPrefUtil.getCompassRadius(getContext()));
        tryToGetLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case Utils.REQUEST_GPS: {
                // An empty result array means the request was interrupted, so nothing is retried.
                if (grantResults.length > 0) {
                    // 'allowed' tells whether every permission was granted
                    boolean allowed = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            // if user denies any permission allowed is false
                            allowed = false;
                        }
                    }

                    //if all permissions are granted: look up the location again
                    if (allowed) {
                        tryToGetLocation();
                    }
                }
                break;
            }
        }
    }

    /**
     * Picks the fresher of the last known GPS and network fixes and sends it to the presenter for
     * the user search, the address lookup and a location update, then keeps it as actualLocation.
     */
    private void tryToGetLocation() {
        // Does nothing without location permission; onRequestPermissionsResult calls this method
        // again once all requested permissions are granted.
        if (Utils.checkGpsPermission(this, getContext())) {
            Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // A missing fix counts as time 0, so any existing fix is newer than a missing one.
            long GPSLocationTime = 0;
            if (null != locationGPS) {
                GPSLocationTime = locationGPS.getTime();
            }
            long NetLocationTime = 0;
            if (null != locationNet) {
                NetLocationTime = locationNet.getTime();
            }
            // GPS wins only when strictly newer: GPS at 1000 ms and network at 900 ms gives 100 >
            // 0 and uses GPS. Equal times, or no GPS fix, fall to the network fix.
            if (0 < GPSLocationTime - NetLocationTime) {
                try {
                    presenter.findUsers(locationGPS, radius);
                    presenter.findAddress(locationGPS);
                    presenter.updateLocation(locationGPS);
                    actualLocation = locationGPS;
                } catch (Exception c) {

                }
            } else {
                try {
                    presenter.findUsers(locationNet, radius);
                    presenter.findAddress(locationNet);
                    presenter.updateLocation(locationNet);
                    actualLocation = locationNet;
                } catch (Exception c) {
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_groups_around, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.filter:
                Intent intent = new Intent(getContext(), CompassFilterActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Makes the same three presenter calls as tryToGetLocation, for a location pushed to this
        // listener.
        presenter.findUsers(location, radius);
        presenter.findAddress(location);
        presenter.updateLocation(location);
        actualLocation = location;
    }

    @Override
    public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
        SharedPrefUtil.setCompassRadius(progress, getContext());
        radius = progress / 10.0;
        txtProgress.setText(radius + " " + getString(R.string.km));
        addCircle(progress);
    }

    /**
     * Redraws the concentric distance rings. The first ring's size grows with progress and each
     * later ring is 50 dp larger, and only rings under 330 dp are attached.
     */
    private void addCircle(int progress) {
        layoutCircles.removeAllViews();
        final ArrayList<ImageView> imgPlacemarks = new ArrayList<>();
        int diff = 50;
        // Maps progress 0..1000 linearly onto 0..70 dp, so progress 500 gives 35.
        final int scaledDistance = (int) scaledDistance(progress, 70, 0, 0, 1000.0);
        // With an offset of 35 dp the sizes are 35, 85, …, 285 dp, which is six rings; i = 6 gives
        // 335, and it and every later ring fail the check below.
        for (int i = 0; i < 20; i++) {
            try {
                final CircleView img = new CircleView(getContext());
                int imageWidth = Utils.convertDpToPixel(diff * i + scaledDistance, getContext());
                int imageHeight = Utils.convertDpToPixel(diff * i + scaledDistance, getContext());
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
                // -1 is RelativeLayout.TRUE, which centres every ring on the same point.
                params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                final int finalI = i;
                // The size check runs inside the posted runnable, so rings of 330 dp or more are
                // created but never added to the layout.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ((finalI * diff + scaledDistance) < 330) {
                            layoutCircles.addView(img, params);
                            layoutCircles.invalidate();
                        }
                    }
                });

            } catch (Exception v) {
                v.printStackTrace();
            }
        }
    }

    @Override
    public void onStopTrackingTouch(CircularSeekBar seekBar) {
        tryToGetLocation();
    }

    @Override
    public void onStartTrackingTouch(CircularSeekBar seekBar) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        presenter.addUser((User) parent.getAdapter().getItem(position));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_list:
                // Hands the adapter's users and the displayed city and country to the host for the
                // list screen.
                callback.showCompassList(
                        usersAdapter.getUsers(),
                        txtCity.getText().toString(),
                        txtCountry.getText().toString());
                break;
            default:
                // A user's dot carries the user's id as its tag.
                for (User user : usersAdapter.getUsers()) {
                    if (user.getId().equals(v.getTag())) {
                        showProfile(user);
                    }
                }
                break;
        }
    }

    @Override
    public void onUserAvatarClick(User user) {
        showProfile(user);
    }

    @Override
    public void onUserStartChatClick(User user) {
        presenter.addUser(user);
    }

    @Override
    public void setUsersCount(int count) {
        txtCount.setText(String.valueOf(count));
    }

    /**
     * profilDialog is passed through to DialogUtils; the dialog's start button asks the presenter
     * to add the user, the same action as a list tap.
     */
    public void showProfile(final User user) {
        DialogUtils.showProfile(user, profilDialog, getContext(), new DialogUtils.ProfileDialogInterface() {
            @Override
            public void onStartClick() {
                presenter.addUser(user);
            }
        });
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each event updates only its own smoothed vector.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The values are cloned because the first clone becomes the filter's state and is
            // changed in place afterwards.
            mGravity = lowPass(event.values.clone(), mGravity);
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = lowPass(event.values.clone(), mGeomagnetic);
        }

        if ((mGravity != null) && (mGeomagnetic != null)) {
            float[] R = new float[9];
            float[] I = new float[9];

            // getRotationMatrix returns false when the vectors give no usable rotation, for
            // example in free fall, and that reading is then skipped.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(R, orientation);

                // at this point orientation contains the azimuth(direction), pitch and roll values.
                float azimuth = orientation[0]; // azimuth
                // The azimuth is in radians from -π to π; adding 360 and taking the remainder maps
                // -90° to 270°, so degree lies in 0..360.
                double degree = (Math.toDegrees(azimuth) + 360) % 360;
                degree = Math.round(degree);

                // Rotating to -degree turns the rose against the heading so its north keeps
                // pointing north. The users layer gets an identical animation so the dots keep
                // their bearing relative to the rose.
                RotateAnimation compassAnimation = new RotateAnimation(
                        (float) currentDegree,
                        (float) -degree,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f);
                RotateAnimation usersAnimation = new RotateAnimation(
                        (float) currentDegree,
                        (float) -degree,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f);
                // fillAfter keeps each view at its end angle after the 120 ms run, and that angle
                // is where the next animation begins through currentDegree.
                compassAnimation.setDuration(120);
                compassAnimation.setFillAfter(true);
                usersAnimation.setDuration(120);
                usersAnimation.setFillAfter(true);
                imgCompass.startAnimation(compassAnimation);
                layoutUsers.startAnimation(usersAnimation);
                currentDegree = -degree;
            }
        }
    }

    /**
     * Exponential smoothing. On the first call output is null and the input array itself becomes
     * the state; after that each element moves 15% toward the new sample, so 10 with input 20
     * becomes 11.5, and the same array is returned.
     */
    private float[] lowPass(float[] input, float[] output) {
        if (output == null) return input;
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + lowPassFilterAlpha * (input[i] - output[i]);
        }
        return output;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void showUsers(final List<User> users) {
        // Skipped once the fragment is detached, since the presenter may answer after it has left.
        // Otherwise the adapter gets the users and all dots are rebuilt from this list.
        if (isAdded()) {
            usersAdapter.addUsers(users);
            layoutUsers.removeAllViews();
            for (User user : users) {
                addCompassUser(user);
            }
        }
    }

    @Override
    public void showCity(String town) {
        txtCity.setText(town);
    }

    @Override
    public void showCountry(String country) {
        txtCountry.setText(country);
    }

    @Override
    public void startChat(User user, PrivateChatResponse privateChatResponse) {
        callback.startPrivateChat(user.getNickname(), user.getAvatarUrl(), privateChatResponse.getChatId());
    }

    /**
     * Builds a clickable 20 dp dot tagged with the user's id so onClick can find the user again.
     * Yellow marks users whose id is in the saved own user's chat rooms; otherwise the dot is blue
     * for gender "m" and red for anything else. Any exception while building is printed and that
     * dot is skipped.
     */
    private void addCompassUser(final User user) {
        try {
            final ImageView img = new ImageView(getContext());
            img.setTag(user.getId());
            img.setOnClickListener(this);
            img.setClickable(true);
            User myUser = SharedPrefUtil.getObject("USER", User.class, getContext());
            if (myUser.getChatRooms() != null && myUser.getChatRooms().contains(user.getId())) {
                img.setBackgroundResource(R.drawable.bkg_circle_yellow);
            } else {
                if (user.getGender().equals("m")) {
                    img.setBackgroundResource(R.drawable.bkg_circle_blue);
                } else {
                    img.setBackgroundResource(R.drawable.bkg_circle_red);
                }
            }
            final FrameLayout.LayoutParams params = setUsersMargins(user.getLatitude(), user.getLongitude());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layoutUsers.addView(img, params);
                    layoutUsers.invalidate();
                }
            });

        } catch (Exception v) {
            v.printStackTrace();
        }
    }

    /**
     * Places a dot by polar coordinates. The bearing from actualLocation gives the direction, with
     * 0 pointing up, and the scaled distance gives how far the dot sits from the frame centre. The
     * returned margins put the dot's centre at that point.
     */
    private FrameLayout.LayoutParams setUsersMargins(Double lat, Double lon) {
        int imageWidth = Utils.convertDpToPixel(20, getContext());
        int imageHeight = Utils.convertDpToPixel(20, getContext());
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageWidth, imageHeight);
        int frameWidth = layoutUsers.getWidth();
        int frameHeight = layoutUsers.getHeight();
        int frameCenterWidth = frameWidth / 2;
        int frameCenterHeight = frameHeight / 2;
        Location targetLocation = new Location("");
        targetLocation
                .setLongitude(lon);
        targetLocation
                .setLatitude(lat);

        float bearing = actualLocation.bearingTo(targetLocation);
        float distance = actualLocation.distanceTo(targetLocation);
        Log.d("latitude", String.valueOf(lat));
        Log.d("longitude", String.valueOf(lon));
        Log.d("bearing", String.valueOf(bearing));
        Log.d("distance", String.valueOf(distance));
        Log.d("frameWidth", String.valueOf(frameWidth));
        Log.d("frameHalfWidth", String.valueOf(frameCenterWidth));
        // Maps 0..radius in metres onto the pixel range from the compass image's edge to 10 dp
        // inside the frame's half width. With a 2.5 km radius, a compass half-width of 100 px and
        // an outer limit of 200 px, a user 1250 m away lands 150 px from the centre.
        distance = scaledDistance(distance,
                frameCenterWidth - Utils.convertDpToPixel(10, getContext()),
                imgCompass.getWidth() / 2,
                0,
                radius * 1000);
        Log.d("scaledDistance", String.valueOf(distance));
        int leftMargin = 0;
        int topMargin = 0;
        float newBearing;

        // bearingTo returns -180..180 degrees east of north. Each quadrant is reduced to an angle
        // under 90 so sin and cos stay positive and the signs are applied by hand; this south-west
        // branch moves the dot left and down.
        if (-180 <= bearing && bearing <= -90) {
            Log.d("sector", "3");
            newBearing = Math.abs(bearing) - 90;
            leftMargin = (int) (frameCenterWidth - ((Math.cos(Math.toRadians(newBearing))) * distance));
            topMargin = (int) (frameCenterHeight + ((Math.sin(Math.toRadians(newBearing))) * distance));

        } else if (-90 < bearing && bearing <= 0) {
            // North-west: left and up. A bearing of exactly 0 lands here, and sin 0 = 0 puts the
            // dot straight above the centre.
            Log.d("sector", "4");
            newBearing = Math.abs(bearing);
            leftMargin = (int) (frameCenterWidth - ((Math.sin(Math.toRadians(newBearing))) * distance));
            topMargin = (int) (frameCenterHeight - ((Math.cos(Math.toRadians(newBearing))) * distance));

        } else if (180 >= bearing && bearing >= 90) {
            // South-east: right and down. A bearing of exactly 90 gives newBearing 0 and a dot
            // straight to the right.
            Log.d("sector", "2");
            newBearing = bearing - 90;
            leftMargin = (int) (frameCenterWidth + ((Math.cos(Math.toRadians(newBearing))) * distance));
            topMargin = (int) (frameCenterHeight + ((Math.sin(Math.toRadians(newBearing))) * distance));

        } else if (90 > bearing && bearing > 0) {
            // North-east: bearing 30 and distance 100 px give leftMargin = centre + 50 and
            // topMargin = centre − 86 after truncation.
            Log.d("sector", "1");
            newBearing = bearing;
            leftMargin = (int) (frameCenterWidth + ((Math.sin(Math.toRadians(newBearing))) * distance));
            topMargin = (int) (frameCenterHeight - ((Math.cos(Math.toRadians(newBearing))) * distance));
        }
        Log.d("leftMargin", String.valueOf(leftMargin));
        Log.d("topMargin", String.valueOf(topMargin));
        // Shifts from the dot's centre to its top-left corner, because margins position the
        // top-left edge.
        leftMargin = leftMargin - imageWidth / 2;
        topMargin = topMargin - imageHeight / 2;

        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        return params;
    }

    /**
     * Linear map of distance from [oldMin, oldMax] onto [newMin, newMax]; values outside the old
     * range are not clamped.
     */
    private float scaledDistance(float distance, int newMax, int newMin, int oldMin, double oldMax) {
        return ((newMax - newMin) * (distance - oldMin) / (float) (oldMax - oldMin)) + newMin;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dots are dropped on pause and rebuilt by the next showUsers; one unregister call covers
        // both sensors.
        try {
            layoutUsers.removeAllViews();
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
