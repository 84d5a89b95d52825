/*
 * Tests start-up routing, the home screen, the options menu and Up. On a first start, MainActivity
 * finishes and starts SplashActivity, which clears the first-start flag, so the next MainActivity
 * stays and shows the Browse, Map and Search tabs. The home buttons send intents that open
 * MainActivity on the matching page, while the store buttons and menu items open
 * ServiceURL.BUY_NOW_URL.
 */
package au.com.velrerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Start, home screen, options menu and Up. */
public class HomeTest extends AppTestBase {

    /**
     * A store link is an ACTION_VIEW intent whose data is ServiceURL.BUY_NOW_URL.
     */
    private static void assertOpensStore(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(ServiceURL.BUY_NOW_URL, intent.getDataString());
    }

    @Test
    public void firstStartShowsHomeScreenThenLaterStartsShowTheTabs() throws Exception {
        // With no setFirstStart call, the unset flag counts as a first start.
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        assertTrue(first.isFinishing());
        Intent home = shadowOf(first).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), home.getComponent().getClassName());
        // Building SplashActivity writes isFirstStart as false, which is why the next MainActivity
        // does not finish.
        Robolectric.buildActivity(SplashActivity.class, home).setup();

        MainActivity later = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        assertFalse(later.isFinishing());
        // The tabs are the children of the first child of the titles view.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) later.findViewById(R.id.titles)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals("Browse", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Map", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("Search", ((TextView) tabs.getChildAt(2)).getText().toString());
    }

    @Test
    public void homeButtonsOpenTheirPagesAndTheStore() throws Exception {
        int[] buttons = { R.id.BrowseButton, R.id.MapButton, R.id.SearchButton };
        for (int page = 0; page < buttons.length; page++) {
            // A fresh home screen is built each round, and each click records one started intent.
            SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
            home.findViewById(buttons[page]).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            // launch() clears the flag and waits for regions; the pager must then be on the page
            // whose index matches the button's.
            MainActivity main = launch(intent);
            assertEquals(page, ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        }

        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        home.findViewById(R.id.buy_now_button).performClick();
        assertOpensStore(shadowOf(home).getNextStartedActivity());
        home.findViewById(R.id.subscribe_button).performClick();
        assertOpensStore(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void menuOpensAboutAndStoreAndUpGoesHome() throws Exception {
        launch(launcherIntent());
        assertEquals("About", shadowOf(activity).getOptionsMenu().findItem(R.id.menu_about).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        aboutActivity.findViewById(R.id.more_info_button).performClick();
        assertOpensStore(shadowOf(aboutActivity).getNextStartedActivity());

        shadowOf(activity).clickMenuItem(R.id.menu_buynow);
        assertOpensStore(shadowOf(activity).getNextStartedActivity());

        // android.R.id.home is the Up item: it starts the home screen and finishes MainActivity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
