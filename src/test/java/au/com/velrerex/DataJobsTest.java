/*
 * Exercises the data screens end to end against the server run by OffersServer. It covers the
 * Browse list and its state and region filter, a category's offers, offer details with contact
 * buttons and back navigation, and the map with its city picker, device location and category
 * filter. It also covers search, behaviour with the server stopped, and Offer.parse on JSON. Most
 * tests start through launch() and reach screens with the base helpers, waiting on list contents
 * because fetches finish on background threads.
 */
package au.com.velrerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import au.com.velrerex.entities.Offer;
import au.com.velrerex.fragments.CategoryFragment;
import au.com.velrerex.fragments.CityFragment;
import au.com.velrerex.fragments.OfferFragment;

import com.google.android.gms.maps.model.CameraPosition;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import offersservice.OffersServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Browse, category offers, offer details, map, city picker and search, against the offers web service stand-in. */
public class DataJobsTest extends AppTestBase {

    @Test
    public void startListsParentsWithTheirSortedSubCategories() throws Exception {
        launch(launcherIntent());
        waitForRows(list(page(0), R.id.list), ALL_CATEGORIES);
        // The region list opens with All Regions.
        assertEquals("All Regions", activity.getRegions().get(0).getRegionName());
        // Parent categories get pins in order: aqua for the first, brown for the second.
        assertEquals(R.drawable.map_pin_aqua, activity.getParentCategories().get(0).getPinResId());
        assertEquals(R.drawable.map_pin_brown, activity.getParentCategories().get(1).getPinResId());
    }

    @Test
    public void browseFilterRefetchesNamesAndStoresIt() throws Exception {
        launch(launcherIntent());
        // The filter spinners sit in the sliding drawer, so it is opened first.
        openDrawer(page(0));
        // Position 7 of the state spinner is the state stored as 7 and named Victoria on the
        // handle.
        select(page(0), R.id.StateSpinner, 7);
        waitForRows(list(page(0), R.id.list), "[Accommodation, Hotels, Dining, Cafes, Attractions, Tours]");
        // Region position 1 under Victoria stores region id 201, named Melbourne City on the
        // handle.
        select(page(0), R.id.RegionSpinner, 1);
        waitForRows(list(page(0), R.id.list), "[Accommodation, Hotels, Dining, Cafes, Attractions]");
        assertEquals("Filter: Victoria - Melbourne City", handle(page(0)));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The chosen filter persists in default preferences under "state" and "regionID".
        assertEquals(7, prefs.getInt("state", 0));
        assertEquals(201, prefs.getInt("regionID", 0));
    }

    @Test
    public void categoryListsOffersUnderStateHeadersAndToastsWhenEmpty() throws Exception {
        launch(launcherIntent());
        ListView offers = openCategory("Hotels", HOTELS);
        // The activity title becomes the category name while its panel is open.
        assertEquals("Hotels", activity.getTitle().toString());

        openDrawer(panel(CategoryFragment.TAG));
        // State position 6 has no hotels, so the list empties and the no-offers toast shows.
        select(panel(CategoryFragment.TAG), R.id.StateSpinner, 6);
        waitForRows(offers, "[]");
        assertEquals(activity.getString(R.string.toast_no_offers), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offerShowsItsDetailsAndContactButtons() throws Exception {
        launch(launcherIntent());
        ListView offers = openCategory("Hotels", HOTELS);
        openOffer(offers, 1);
        final View offer = panel(OfferFragment.TAG).getView();
        assertEquals("Harbour View Hotel", ((TextView) offer.findViewById(R.id.TitleText)).getText().toString());
        assertEquals("Sydney NSW 2000", ((TextView) offer.findViewById(R.id.AddressTwoText)).getText().toString());
        // The long description view becomes visible once the offer detail has loaded, and the
        // checks below rely on that.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return offer.findViewById(R.id.LongDescriptionWeb).getVisibility() == View.VISIBLE;
            }
        });
        // The HTML loaded into the web view holds the fetched long description.
        assertTrue(shadowOf((android.webkit.WebView) offer.findViewById(R.id.LongDescriptionWeb)).getLastLoadData().data.contains("rooftop"));

        offer.findViewById(R.id.CallButton).performClick();
        // getNextStartedActivity returns the recorded intents one at a time, so each button is
        // checked in turn.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel", call.getScheme());
        assertEquals("02 9000 1111", call.getData().getSchemeSpecificPart().trim());
        offer.findViewById(R.id.EmailButton).performClick();
        // Email starts a chooser, whose EXTRA_INTENT is the ACTION_SEND intent.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("stay@harbourview.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        offer.findViewById(R.id.WebsiteButton).performClick();
        assertEquals("http://www.harbourview.example", shadowOf(activity).getNextStartedActivity().getDataString());
        offer.findViewById(R.id.BookButton).performClick();
        // Book opens the offer's page, whose path is built from the id and from the title with
        // spaces turned into hyphens.
        assertEquals("http://www.offers.example/offer/1/Harbour-View-Hotel", shadowOf(activity).getNextStartedActivity().getDataString());

        // The first Back pops only the offer panel; the second pops the category panel, and the
        // title returns to the app name.
        pressBack();
        assertNull(panel(OfferFragment.TAG));
        assertNotNull(panel(CategoryFragment.TAG));
        pressBack();
        assertNull(panel(CategoryFragment.TAG));
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    }

    @Test
    public void offerWithoutPhoneHidesCall() throws Exception {
        launch(launcherIntent());
        ListView offers = openCategory("Cafes", "[0:New South Wales, 10:Opera Cafe, 0:Victoria, 3:Laneway Cafe]");
        openOffer(offers, 3);
        View offer = panel(OfferFragment.TAG).getView();
        // An offer with no phone gets Call set to GONE, while Email still shows.
        assertEquals(View.GONE, offer.findViewById(R.id.CallButton).getVisibility());
        assertEquals(View.VISIBLE, offer.findViewById(R.id.EmailButton).getVisibility());
    }

    @Test
    public void contactButtonsShowWhenOnlyTheFetchedDetailHasThem() throws Exception {
        launch(launcherIntent());
        ListView offers = openCategory("Hotels", HOTELS);
        // A list entry without contact details; the detail fetched for it has them
        Offer summary = (Offer) offers.getAdapter().getItem(5);
        summary.setPhoneNumber(null);
        summary.setEmail(null);
        summary.setWebsite(null);
        openOffer(offers, 7);
        final View offer = panel(OfferFragment.TAG).getView();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return offer.findViewById(R.id.LongDescriptionWeb).getVisibility() == View.VISIBLE;
            }
        });
        // The buttons follow the fetched detail, not the emptied list entry.
        assertEquals(View.VISIBLE, offer.findViewById(R.id.CallButton).getVisibility());
        assertEquals(View.VISIBLE, offer.findViewById(R.id.EmailButton).getVisibility());
        assertEquals(View.VISIBLE, offer.findViewById(R.id.WebsiteButton).getVisibility());
    }

    @Test
    public void mapShowsOffersOfTheVisibleAreaFilteredByCategory() throws Exception {
        // getIntentForActivity with 1 opens MainActivity on the Map page.
        launch(MainActivity.getIntentForActivity(activityContext(), 1));
        page(1).getView().findViewById(R.id.city_button).performClick();
        settle();
        final ListView cities = list(panel(CityFragment.TAG), R.id.list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return cities.getAdapter() != null;
            }
        });
        List<String> names = rows(cities.getAdapter());
        // Cities are grouped under state abbreviations and sorted within each group; only the
        // first nine rows are checked.
        assertEquals("[ACT, Canberra, NSW, Newcastle, Sydney, Wollongong, NT, Alice Springs, Darwin]", names.subList(0, 9).toString());
        // The id argument is 0; the position alone selects Sydney.
        cities.performItemClick(null, names.indexOf("Sydney"), 0);
        settle();
        // Picking a city closes the picker and centres the camera on the city at zoom 12.
        assertNull(panel(CityFragment.TAG));
        CameraPosition camera = map().getMap().getCameraPosition();
        assertEquals(-33.8688, camera.target.latitude, 1e-6);
        assertEquals(12.0f, camera.zoom, 0);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return markers().size() == 3;
            }
        });
        assertEquals("[Harbour View Hotel, Darling Harbour Restaurant, Opera Cafe]", markers().toString());

        // Moving the camera to the same place again leaves three children, so the markers are not
        // added twice.
        map().getMap().animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(camera.target, 12.0f));
        settle();
        assertEquals(3, map().getChildCount());

        ListView categories = list(page(1), R.id.CategoryList);
        // After All, only the categories of the area's offers are listed.
        assertEquals("[All, Accommodation, Dining, Attractions]", rows(categories.getAdapter()).toString());
        categories.performItemClick(null, 1, 1);
        // The filter applies at once, hiding the dining markers with no wait in between.
        assertEquals("[Harbour View Hotel]", markers().toString());
        assertEquals("Filter: Accommodation", handle(page(1)));
        categories.performItemClick(null, 0, 0);
        assertEquals(3, markers().size());
        assertEquals("Filter: All Categories", handle(page(1)));

        // Clicking a marker opens its offer panel.
        map().getChildAt(0).performClick();
        settle();
        assertEquals("Harbour View Hotel", ((TextView) panel(OfferFragment.TAG).getView().findViewById(R.id.TitleText)).getText().toString());
    }

    @Test
    public void mapZoomsToTheDeviceLocation() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-37.8136);
        here.setLongitude(144.9631);
        LocationManager locations = (LocationManager) activityContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        launch(MainActivity.getIntentForActivity(activityContext(), 1));
        settle();
        CameraPosition camera = map().getMap().getCameraPosition();
        assertEquals(-37.8136, camera.target.latitude, 1e-6);
        // A device location centres the map on it at zoom 16, closer than a city's zoom of 12.
        assertEquals(16.0f, camera.zoom, 0);
    }

    @Test
    public void mapStopsWaitingForALocationWhenDestroyed() throws Exception {
        launch(MainActivity.getIntentForActivity(activityContext(), 1));
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // ZERO means nothing is left queued on the main looper after a second of looper time, so
        // the destroyed map scheduled no further work.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void searchGroupsResultsByStateAndOpensThem() throws Exception {
        launch(MainActivity.getIntentForActivity(activityContext(), 2));
        search("");
        // An empty query leaves the results list without an adapter.
        assertNull(list(page(2), R.id.list).getAdapter());
        search("hotel");
        ListView results = list(page(2), R.id.list);
        waitForRows(results, HOTELS);

        openDrawer(page(2));
        select(page(2), R.id.StateSpinner, 7);
        // The state filter reruns the search and narrows it to Victoria.
        waitForRows(results, "[0:Victoria, 7:Bayside Hotel]");
        assertEquals("Filter: Victoria", handle(page(2)));

        openOffer(results, 7);
        assertEquals("Bayside Hotel", ((TextView) panel(OfferFragment.TAG).getView().findViewById(R.id.TitleText)).getText().toString());
    }

    @Test
    public void serverDownReportsFailureOnBrowseAndNoOffersOnSearch() throws Exception {
        // The server is stopped before the activity is built, so the activity's first fetches
        // fail.
        OffersServer.stopForApp();
        try {
            setFirstStart(false);
            // Built without launch(), whose wait for regions could never end here.
            activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return "Connection to server failed".equals(ShadowToast.getTextOfLatestToast());
                }
            });
            activity.scrollToPage(2);
            settle();
            search("hotel");
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return activity.getString(R.string.toast_no_offers).equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } finally {
            // Restarted so later tests find the server running.
            OffersServer.startForApp();
        }
    }

    @Test
    public void offerParseReadsContactDetails() throws Exception {
        // org.json accepts unquoted names and values, so the literal parses as written.
        JSONObject json = new JSONObject("{ID: 5, CategoryId: 1, Title: T, DiscountBenefit: D, ShortDescription: S,"
                + " LongDescription: null, Address: A, SuburbTown: B, State: VIC, Postcode: '3000', InclusionsExclusions: I,"
                + " ContactDetails: 'Phone: 03 9000 1234\\nEmail: a@b.example Website: site.example', Latitude: -37.5, Longitude: 144.5}");
        Offer offer = Offer.parse(json);
        assertEquals("03 9000 1234", offer.getPhoneNumber().trim());
        assertEquals("a@b.example", offer.getEmail());
        assertEquals("http://site.example", offer.getWebsite());
        assertEquals(-37.5, offer.getPoint().latitude, 0);

        json.put("ContactDetails", "Website: https://secure.example");
        offer = Offer.parse(json);
        // When ContactDetails holds only a website, phone and email are null, and an https address
        // is kept as given.
        assertNull(offer.getPhoneNumber());
        assertNull(offer.getEmail());
        assertEquals("https://secure.example", offer.getWebsite());
    }
}
