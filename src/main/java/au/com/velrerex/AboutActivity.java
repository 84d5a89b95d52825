/*
 * Shows the about screen, whose one button opens the purchase page. onCreate inflates the layout
 * and makes the activity the button's click listener, and onClick sends ServiceURL.BUY_NOW_URL to
 * whatever app handles ACTION_VIEW.
 */
package au.com.velrerex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import au.com.velrerex.actionbar.ActionBarActivity;

public class AboutActivity extends ActionBarActivity implements View.OnClickListener {

	public static final String TAG = AboutActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		Button moreInfoButton = (Button)findViewById(R.id.more_info_button);
		moreInfoButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v){
		Intent buyNowIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(ServiceURL.BUY_NOW_URL));
		startActivity(buyNowIntent);
	}
}
