package au.com.velrerex;

import android.os.Bundle;
import android.preference.PreferenceManager;

import au.com.velrerex.actionbar.ActionBarActivity;
import au.com.velrerex.fragments.HomeFragment;

/**
 * Home screen holding HomeFragment. Once it has been shown, MainActivity no longer hands over to it
 * on start.
 */
public class SplashActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putBoolean("isFirstStart", false).commit();
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new HomeFragment(), HomeFragment.TAG).commit();
		}
	}
}
