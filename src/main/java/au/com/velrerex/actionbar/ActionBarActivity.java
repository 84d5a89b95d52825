package au.com.velrerex.actionbar;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens: a support FragmentActivity, whose action bar is the platform's.
 */
public class ActionBarActivity extends FragmentActivity {
}
