/*
 * Stand-in for Google Maps (Play services), which cannot be had here: only the members the app
 * calls, doing their work without map tiles.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Web Mercator: the world is 256 * 2^zoom pixels wide and high, with the camera target at the
 * centre of the view.
 */
public final class Projection {
    private final double worldSize, centreX, centreY;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.width = width;
        this.height = height;
        worldSize = 256 * Math.pow(2, camera.zoom);
        centreX = worldX(camera.target.longitude);
        centreY = worldY(camera.target.latitude);
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centreX + point.x - width / 2.0;
        double y = centreY + point.y - height / 2.0;
        double longitude = x / worldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }

    Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location.longitude) - centreX + width / 2.0),
                (int) Math.round(worldY(location.latitude) - centreY + height / 2.0));
    }
}
