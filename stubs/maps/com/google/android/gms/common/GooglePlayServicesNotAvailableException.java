/*
 * Stand-in for Google Maps (Play services), which cannot be had here: only the members the app
 * calls, doing their work without map tiles.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
