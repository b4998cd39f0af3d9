/*
 * Each moveCamera clamps the zoom to the minimum and posts the idle callback to the main looper
 * instead of calling it directly. Each marker is a tappable text view added to the frame, and the
 * projection never reads the frame's real size. getUiSettings hands out a new object on each call,
 * and setMapStyle reports success for any non-null style.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Part of the Google Maps stand-in: keeps the camera and the markers. The visible region follows
 * from the target and the zoom (Web Mercator tiles of 256 dp on a 360 x 640 dp view); every camera
 * move ends with the idle listener, as the real map's does.
 */
public class GoogleMap {

    private static final double VIEW_WIDTH_DP = 360;
    private static final double VIEW_HEIGHT_DP = 640;

    private final FrameLayout frame;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private float minZoom = 2;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(FrameLayout frame) {
        this.frame = frame;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        return style != null;
    }

    public UiSettings getUiSettings() {
        return new UiSettings();
    }

    public void setMinZoomPreference(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition moved = update.apply(cameraPosition);
        cameraPosition = new CameraPosition(moved.target, Math.max(minZoom, moved.zoom));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        double scale = Math.pow(2, cameraPosition.zoom);
        double halfLon = 360 * VIEW_WIDTH_DP / 256 / scale / 2;
        double halfLat = 360 * VIEW_HEIGHT_DP / 256 / scale / 2 * Math.cos(Math.toRadians(cameraPosition.target.latitude));
        LatLng target = cameraPosition.target;
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(Math.max(-90, target.latitude - halfLat), target.longitude - halfLon),
                new LatLng(Math.min(90, target.latitude + halfLat), target.longitude + halfLon))));
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options.getPosition());
        TextView view = new TextView(frame.getContext());
        view.setText("\u25BC");
        view.setTextColor(0xFFD32F2F);
        view.setContentDescription("marker " + options.getPosition().latitude + "," + options.getPosition().longitude);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMarkerClickListener != null) onMarkerClickListener.onMarkerClick(marker);
            }
        });
        frame.addView(view);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        frame.removeAllViews();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
