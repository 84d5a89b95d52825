/*
 * Start screen whose buttons either open the main activity at a fixed page index (0, 1 or 2)
 * through showPage or open the purchase web address with a view intent. The host activity is kept
 * from onAttach and used to build the page intent.
 */
package au.com.velrerex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import au.com.velrerex.MainActivity;
import au.com.velrerex.R;
import au.com.velrerex.ServiceURL;
import au.com.velrerex.SplashActivity;

public class HomeFragment extends Fragment
{
	public static final String TAG = HomeFragment.class.getSimpleName();

	/**
	 * Set in onAttach; the cast throws ClassCastException if the fragment is attached to any
	 * activity other than SplashActivity.
	 */
	SplashActivity activity;

	View mView;
	Button mBrowseButton;
	Button mMapButton;
	Button mSearchButton;
	Button buyNowButton;

	public HomeFragment()
	{

	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = (SplashActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.home, container, false);

		mBrowseButton = (Button) mView.findViewById(R.id.BrowseButton);
		mBrowseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPage(0);
			}
		});

		mMapButton = (Button) mView.findViewById(R.id.MapButton);
		mMapButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPage(1);
			}
		});

		mSearchButton = (Button) mView.findViewById(R.id.SearchButton);
		mSearchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPage(2);
			}
		});

		buyNowButton = (Button) mView.findViewById(R.id.buy_now_button);
		// The buy-now button may be absent from the inflated layout, so its listener is only
		// attached when findViewById finds it.
		if (buyNowButton != null)
		{
			buyNowButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent buyNowIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ServiceURL.BUY_NOW_URL));
					startActivity(buyNowIntent);
				}
			});
		}

		ImageButton subscribeButton = (ImageButton) mView.findViewById(R.id.subscribe_button);
		subscribeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent buyNowIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ServiceURL.BUY_NOW_URL));
				startActivity(buyNowIntent);
			}
		});

		return mView;
	}

	/**
	 * Asks MainActivity for an intent that opens the given page and starts it; relies on onAttach
	 * having stored the activity first.
	 */
	public void showPage(int pageIndex)
	{
		Intent intent = MainActivity.getIntentForActivity(activity, pageIndex);
		startActivity(intent);
	}
}
