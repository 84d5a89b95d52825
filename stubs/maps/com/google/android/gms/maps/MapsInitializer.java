/*
 * Stand-in for Google Maps (Play services), which cannot be had here: only the members the app
 * calls, doing their work without map tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {
    /** The stand-in needs no set-up; the real one throws when Play services are missing. */
    public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
    }
}
