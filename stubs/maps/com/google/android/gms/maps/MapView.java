/*
 * Stand-in for Google Maps (Play services), which cannot be had here: only the members the app
 * calls, doing their work without map tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A plain area holding the marker labels; it keeps its camera across saved state. */
public class MapView extends FrameLayout {
    private static final String CAMERA = "MapView.camera";
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFD8E8D0);
    }

    public GoogleMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA)) {
            double[] camera = savedInstanceState.getDoubleArray(CAMERA);
            map.camera = new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2]);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.camera;
        outState.putDoubleArray(CAMERA, new double[] { camera.target.latitude, camera.target.longitude, camera.zoom });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.placeMarkers();
    }
}
