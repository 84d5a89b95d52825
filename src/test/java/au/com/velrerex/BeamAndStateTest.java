/*
 * Tests Android Beam in both directions, state kept across recreation, and the keyboard on page
 * change. Outgoing beams are read by calling the NDEF push callback that the activity registers
 * with the NFC adapter shadow. Incoming beams arrive as NDEF_DISCOVERED intents, either at launch
 * or to a running activity through newIntent(). The recreation tests save instance state from a
 * destroyed activity and build a new activity from it: once with background work held back, and
 * once with the server stopped, so restored screens can only come from the saved Bundle.
 */
package au.com.velrerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import au.com.velrerex.fragments.CategoryFragment;
import au.com.velrerex.fragments.OfferFragment;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.concurrent.Callable;

import offersservice.OffersServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Beam send and receive, saved state and page changes. */
public class BeamAndStateTest extends AppTestBase {

    static Intent beam(String uri) {
        // Wraps one URI record in an NdefMessage and places it in EXTRA_NDEF_MESSAGES, the form in
        // which the platform delivers a received beam.
        NdefMessage message = new NdefMessage(new NdefRecord[] { NdefRecord.createUri(uri) });
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(activityContext(), MainActivity.class)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message });
    }

    String beamSent() {
        // Calls the callback MainActivity registered, as the platform does when a peer comes in
        // range.
        NdefMessage message = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getNdefPushMessageCallback().createNdefMessage(null);
        // The message must hold two records; only the first, the URI, is checked.
        assertEquals(2, message.getRecords().length);
        return message.getRecords()[0].toUri().toString();
    }

    @Test
    public void beamSendsTheOpenOfferOrTheCurrentTab() throws Exception {
        // Both the feature flag and the adapter shadow report NFC before launch, so the activity
        // gets an adapter when it starts.
        shadowOf(activityContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        launch(launcherIntent());
        activity.setFilterValues(7, 201, 0);
        // On Browse, the beam carries the state and region just set.
        assertEquals("ats://browse?state=7&region=201", beamSent());

        activity.scrollToPage(1);
        settle();
        // Zoom 12.5 appears as zoom=12 in the URI, and coordinates are written with six decimals,
        // so -33.8688 becomes -33.868800.
        map().getMap().animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                new com.google.android.gms.maps.model.LatLng(-33.8688, 151.2093), 12.5f));
        list(page(1), R.id.CategoryList).performItemClick(null, 1, 1);
        // Items 1 and 3 of the category list are selected, and the URI lists them as
        // categories=1,3.
        list(page(1), R.id.CategoryList).performItemClick(null, 3, 3);
        assertEquals("ats://map?lat=-33.868800&long=151.209300&zoom=12&categories=1,3", beamSent());

        activity.scrollToPage(2);
        settle();
        search("hotel");
        waitForRows(list(page(2), R.id.list), "[0:Victoria, 7:Bayside Hotel]");
        // A search beam carries the query plus the state and region set on Browse earlier, so the
        // filter is shared between pages.
        assertEquals("ats://search?query=hotel&state=7&region=201&category=0", beamSent());

        openOffer(list(page(2), R.id.list), 7);
        // With an offer panel open, the beam names only the offer id, whatever page lies behind
        // it.
        assertEquals("ats://offer?offerId=7", beamSent());
    }

    @Test
    public void beamReceivedOpensBrowseWithItsFilter() throws Exception {
        launch(beam("ats://browse?state=7&region=201"));
        // State 7 with region 201 narrows Browse to five rows.
        waitForRows(list(page(0), R.id.list), "[Accommodation, Hotels, Dining, Cafes, Attractions]");
        assertEquals(7, activity.getStateFilter());
        assertEquals(201, activity.getRegionFilter());
        assertEquals("Filter: Victoria - Melbourne City", handle(page(0)));
        // The received message is cleared once it has been applied.
        assertFalse(activity.hasNfcMessage());
    }

    @Test
    public void beamReceivedByTheRunningAppMovesTheMapAndSelectsItsCategories() throws Exception {
        launch(launcherIntent());
        // Follows the order the platform uses to hand a new intent to a resumed activity: pause,
        // onNewIntent, resume.
        controller.pause().newIntent(beam("ats://map?lat=-37.816000&long=144.966000&zoom=12&categories=2")).resume();
        settle();
        // A map beam switches the pager to page 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        CameraPosition camera = map().getMap().getCameraPosition();
        assertEquals(-37.816, camera.target.latitude, 1e-6);
        assertEquals(12f, camera.zoom, 0);
        // categories=2 selects Dining, which the drawer handle then names.
        assertEquals("Filter: Dining", handle(page(1)));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return markers().contains("Laneway Cafe");
            }
        });

        // A location fix that comes later leaves the received position
        Location sydney = new Location(LocationManager.GPS_PROVIDER);
        sydney.setLatitude(-33.8688);
        sydney.setLongitude(151.2093);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, sydney);
        settle();
        // The camera stays on Melbourne's -37.816 rather than Sydney's -33.8688, so the received
        // position outlasts the later location reading.
        assertEquals(-37.816, map().getMap().getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void beamReceivedRunsTheSearch() throws Exception {
        // region=0 here, so only state 7 narrows the results to Victoria.
        launch(beam("ats://search?query=hotel&state=7&region=0&category=0"));
        waitForRows(list(page(2), R.id.list), "[0:Victoria, 7:Bayside Hotel]");
        assertEquals("hotel", ((TextView) page(2).getView().findViewById(R.id.SearchText)).getText().toString());
    }

    @Test
    public void beamReceivedOpensTheOffer() throws Exception {
        launch(beam("ats://offer?offerId=7"));
        final TextView title = (TextView) panel(OfferFragment.TAG).getView().findViewById(R.id.TitleText);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Bayside Hotel".equals(title.getText().toString());
            }
        });
    }

    @Test
    public void malformedBeamsAreClearedAndIgnored() throws Exception {
        // A non-numeric latitude makes the map beam unusable; the camera stays at latitude 0, and
        // the message is still cleared.
        launch(beam("ats://map?lat=south&long=144.9&zoom=12"));
        settle();
        assertFalse(activity.hasNfcMessage());
        assertEquals(0, map().getMap().getCameraPosition().target.latitude, 0);

        // A browse beam with a state but no region is dropped as a whole, so the state filter
        // stays 0.
        launch(beam("ats://browse?state=7"));
        settle();
        assertFalse(activity.hasNfcMessage());
        assertEquals(0, activity.getStateFilter());

        // An opaque URI without // has no query to read, so the pager stays on Browse.
        launch(beam("ats:browse"));
        settle();
        assertEquals(0, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void recreatedBeforeTheRegionsArriveFetchesThemAgain() throws Exception {
        // Background work runs only when asked, so the regions are still on their way
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        setFirstStart(false);
        controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        // Releases background tasks one at a time, idling the looper after each so its result is
        // delivered, and stops as soon as the categories have arrived.
        while (controller.get().getAllCategories().isEmpty()) {
            background.runNext();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bundle saved = new Bundle();
        // Full teardown, with state saved between pause and stop.
        controller.pause().saveInstanceState(saved).stop().destroy();
        // Restores the normal executor so the new activity's fetches run and the wait below can
        // end.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // setup(saved) hands the Bundle to onCreate and onRestoreInstanceState.
        controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup(saved);
        activity = controller.get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Passes only if the recreated activity fetched the regions again rather than
                // settling for the state it was given.
                return activity.getRegions().size() > 1;
            }
        });
    }

    @Test
    public void screensComeBackWithTheirDataAfterRecreation() throws Exception {
        launch(launcherIntent());
        waitForRows(list(page(0), R.id.list), ALL_CATEGORIES);
        activity.scrollToPage(2);
        settle();
        search("hotel");
        waitForRows(list(page(2), R.id.list), HOTELS);
        activity.scrollToPage(1);
        settle();
        // Selects Dining (item 2) in the map's category list; the restored handle is checked for
        // it later.
        list(page(1), R.id.CategoryList).performItemClick(null, 2, 2);
        ListView offers = openCategory("Hotels", HOTELS);
        openOffer(offers, 9);
        final android.view.View offer = panel(OfferFragment.TAG).getView();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return offer.findViewById(R.id.LongDescriptionWeb).getVisibility() == android.view.View.VISIBLE;
            }
        });

        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop().destroy();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Round-trips the Bundle through a Parcel, so everything saved must survive marshalling,
        // as it would after the process is killed.
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // With the server stopped, anything shown after recreation has to come from the saved
        // state.
        OffersServer.stopForApp();
        try {
            controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup(restored);
            activity = controller.get();
            settle();
            // No toast appeared, so no failure was reported after recreation.
            assertNull(ShadowToast.getTextOfLatestToast());
            assertEquals(ALL_CATEGORIES, rows(list(page(0), R.id.list).getAdapter()).toString());
            assertEquals(HOTELS,
                    rows(list(page(2), R.id.list).getAdapter()).toString());
            assertEquals("Filter: Dining", handle(page(1)));
            // The title is restored to the open category's name.
            assertEquals("Hotels", activity.getTitle().toString());
            // Six rows: the three state headers and three hotels of HOTELS.
            assertEquals(6, list(panel(CategoryFragment.TAG), R.id.list).getAdapter().getCount());
            android.view.View restoredOffer = panel(OfferFragment.TAG).getView();
            assertEquals("Broadbeach Hotel", ((TextView) restoredOffer.findViewById(R.id.TitleText)).getText().toString());
            // The long description shows again without a server to fetch it from.
            assertEquals(android.view.View.VISIBLE, restoredOffer.findViewById(R.id.LongDescriptionWeb).getVisibility());
        } finally {
            // Restarted in finally so the class's later tests find the server running.
            OffersServer.startForApp();
        }
    }

    @Test
    public void keyboardShowsOnEnteringSearchWithAnEmptyQuery() throws Exception {
        launch(launcherIntent());
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        activity.scrollToPage(2);
        settle();
        // Entering Search with an empty query shows the soft keyboard, and leaving for Browse
        // hides it again.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        activity.scrollToPage(0);
        settle();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
