/*
 * Stand-in for Google Maps (Play services), which cannot be had here: only the members the app
 * calls, doing their work without map tiles.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
