/*
 * Shared base for Robolectric tests that drive MainActivity on a 360 by 640 dp screen. The
 * OffersServer is started once per test class. launch() then clears the first-start flag, builds
 * MainActivity through an ActivityController kept in controller, and waits until the regions have
 * loaded. From then on, activity holds the running instance that page(), panel(), map() and the
 * other helpers read. Background results reach the UI only while waitUntil() or settle() spin the
 * main looper, so the helpers that click or select end in settle(). List rows are flattened into
 * strings so tests can compare a whole list against literal text.
 */
package au.com.velrerex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.velrerex.entities.Offer;
import au.com.velrerex.fragments.CategoryFragment;

import com.google.android.gms.maps.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import offersservice.OffersServer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Runs the app against the offers web service stand-in, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTestBase {
    /**
     * Browse list with no filter, as rows() renders it for plain items.
     */
    static final String ALL_CATEGORIES = "[Accommodation, Hotels, Motels, Dining, Cafes, Restaurants, Attractions, Theme Parks, Tours]";
    /**
     * Offer list as rows() renders it: each entry is id:title, and the entries with id 0 carry a
     * state name and head the offers after them.
     */
    static final String HOTELS = "[0:New South Wales, 1:Harbour View Hotel, 0:Queensland, 9:Broadbeach Hotel, 0:Victoria, 7:Bayside Hotel]";

    /**
     * Set by launch() and by tests that build the activity themselves; tests use it to pause,
     * save, stop and destroy the activity.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Runs once before any test of the class, so all tests of a subclass share one running server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        OffersServer.startForApp();
    }

    /**
     * An explicit MAIN/LAUNCHER intent for MainActivity, matching what the home screen launcher
     * sends.
     */
    protected static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /**
     * Writes the flag that SplashActivity clears and that MainActivity reads on start; commit()
     * writes synchronously, so the next activity build sees the value.
     */
    protected static void setFirstStart(boolean firstStart) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isFirstStart", firstStart).commit();
    }

    /** Starts MainActivity with the intent, after the first start, and waits for its lists. */
    protected MainActivity launch(Intent intent) throws Exception {
        // With the flag unset, MainActivity finishes and starts SplashActivity instead of showing
        // the tabs (see HomeTest).
        setFirstStart(false);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Regions start with an All Regions entry (see DataJobsTest), so a size above one
                // means the fetched regions have arrived.
                return activity.getRegions().size() > 1;
            }
        });
        return activity;
    }

    /** Lets the main looper and the background tasks run until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Makes up to 500 rounds before failing: 10 s of looper time and at least 5 s of real
        // sleep in all.
        for (int i = 0; i < 500; i++) {
            // Runs the main-looper tasks due within the next 20 ms of simulated time, which
            // delivers results that background tasks posted.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            // The real sleep gives background threads time to make progress, since they do not
            // advance with the looper clock.
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Lets the main looper and the background tasks run for a while. */
    protected static void settle() throws Exception {
        // Makes a fixed 30 rounds (600 ms of looper time, 300 ms of sleep) with no early exit; it
        // is used after actions whose effects are checked right away.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<String>();
        // A null adapter yields an empty list, which renders as "[]".
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Offers render as id:title; any other item uses toString(), so categories and cities
            // compare by their own text.
            rows.add(item instanceof Offer ? ((Offer) item).getId() + ":" + ((Offer) item).getTitle() : item.toString());
        }
        return rows;
    }

    static ListView list(Fragment fragment, int id) {
        // Casts without a check; the fragment must already have created its view.
        return (ListView) fragment.getView().findViewById(id);
    }

    Fragment page(int position) {
        // Position 0 is Browse, 1 is Map and 2 is Search, matching the tab titles checked in
        // HomeTest.
        return activity.pagerAdapter.getItem(position);
    }

    Fragment panel(String tag) {
        // Finds a fragment added under a tag such as CategoryFragment.TAG; returns null once that
        // fragment has been removed.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    void pressBack() throws Exception {
        // As the window does with a key that no view takes
        KeyEvent.DispatcherState state = activity.getWindow().getDecorView().getKeyDispatcherState();
        // Sends a DOWN and then an UP of the back key through one dispatcher state, so the
        // activity sees a tracked press and runs its back handling on the UP.
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
        // Lets the back-stack pop and any resulting work finish.
        settle();
    }

    /** Waits until the list shows the rows. */
    static void waitForRows(final ListView list, final String rows) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Compares the whole rendered list, so extra or reordered rows keep the wait going
                // until it times out.
                return rows(list.getAdapter()).toString().equals(rows);
            }
        });
    }

    static void select(Fragment fragment, int spinner, int position) throws Exception {
        ((Spinner) fragment.getView().findViewById(spinner)).setSelection(position);
        settle();
    }

    static void openDrawer(Fragment fragment) throws Exception {
        ((SlidingDrawer) fragment.getView().findViewById(R.id.FilterDrawer)).open();
        settle();
    }

    static String handle(Fragment fragment) {
        // The drawer handle's text reports the current filter, for example "Filter: Victoria".
        return ((Button) fragment.getView().findViewById(R.id.DrawerHandle)).getText().toString();
    }

    /** Opens the sub-category from Browse once it lists all categories; waits for its offers. */
    ListView openCategory(String name, String offers) throws Exception {
        ListView browse = list(page(0), R.id.list);
        // Waits for the full unfiltered list so that indexOf finds the name; an unknown name gives
        // -1.
        waitForRows(browse, ALL_CATEGORIES);
        int position = rows(browse.getAdapter()).indexOf(name);
        // Passes the position as both the position and the row id.
        browse.performItemClick(null, position, position);
        settle();
        // The category's offers open in a panel tagged CategoryFragment.TAG.
        ListView list = list(panel(CategoryFragment.TAG), R.id.list);
        waitForRows(list, offers);
        return list;
    }

    void openOffer(ListView offers, int offerId) throws Exception {
        int position = 0;
        // Scans from the top for the offer id; the id must be in the list and every row up to it
        // must be an Offer.
        while (((Offer) offers.getAdapter().getItem(position)).getId() != offerId) {
            position++;
        }
        offers.performItemClick(null, position, position);
        settle();
    }

    MapView map() {
        // The map view sits on page 1.
        return (MapView) page(1).getView().findViewById(R.id.event_map);
    }

    /** The titles of the markers that show. */
    List<String> markers() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < map().getChildCount(); i++) {
            View marker = map().getChildAt(i);
            // Each child of the map view is read as a marker TextView whose text is its title;
            // only visible ones count, so markers hidden by the category filter drop out.
            if (marker.getVisibility() == View.VISIBLE) {
                titles.add(((TextView) marker).getText().toString());
            }
        }
        return titles;
    }

    void search(String text) throws Exception {
        ((EditText) page(2).getView().findViewById(R.id.SearchText)).setText(text);
        // Page 2 is Search; the text is set before the button is clicked.
        page(2).getView().findViewById(R.id.SearchButton).performClick();
        settle();
    }

    static Context activityContext() {
        // Returns the application context, which is usable before any activity exists.
        return RuntimeEnvironment.getApplication();
    }

}
