/*
 * Shows a city picker. A background task reads a bundled JSON list of cities, and the result is
 * arranged into one parent row per state, followed by that state's cities in name order. While
 * scrolling, a floating title above the list shows the state of the group at the top. Tapping a
 * row passes that row's City to the registered CityClickListener, if any, and pops the back stack
 * to close the picker.
 */
package au.com.velrerex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.velrerex.MainActivity;
import au.com.velrerex.R;
import au.com.velrerex.adapters.CityAdapter;
import au.com.velrerex.entities.AsyncTask;
import au.com.velrerex.entities.City;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	public static final String TAG = CityFragment.class.getSimpleName();
	MainActivity activity;
	View mView;
	/**
	 * The load in progress; it is cleared when the load finishes and cancelled if another load
	 * starts.
	 */
	GetCities getCitiesTask;
	CityClickListener _listener;
	ArrayList<City> _cities;

	private TextView ParentTitleText;
	private ListView list;
	private CityAdapter listAdapter;

	public void setCityListener(CityClickListener listener) {
		this._listener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		this.mView = inflater.inflate(R.layout.cities, container, false);

		this.ParentTitleText = (TextView) this.mView.findViewById(R.id.ParentTitleText);
		this.list = (ListView) this.mView.findViewById(R.id.list);
		this.list.setOnItemClickListener(this);
		this.list.setOnScrollListener(this);

		getCities();

		return this.mView;
	}

	private void getCities() {
		if (this.getCitiesTask != null) {
			this.getCitiesTask.cancel(true);
		}

		this.getCitiesTask = new GetCities();
		this.getCitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View parent, int position, long id) {
		City city = this.listAdapter.getItem(position);
		if (this._listener != null)
			this._listener.OnCityClicked(city);
		// The fragment closes itself after every tap, whether or not a listener is set.
		this.getActivity().getSupportFragmentManager().popBackStack();
	}

	private void setCities(ArrayList<City> cities) {
		this._cities = cities;
		this.listAdapter = new CityAdapter(this.activity, R.layout.category_item, cities);
		this.list.setAdapter(this.listAdapter);
	}

	class GetCities extends AsyncTask<Void, Void, ArrayList<City>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<City> doInBackground(final Void... params) {
			ArrayList<City> cities = new ArrayList<City>();

			try {
				// The whole raw resource is read into memory and parsed as one JSON array. Any
				// failure is logged and leaves only the cities parsed so far.
				InputStream in_s = getResources().openRawResource(R.raw.cities);

				byte[] b = new byte[in_s.available()];
				in_s.read(b);
				in_s.close();
				String rawResponse = new String(b);

				final JSONArray jCities = new JSONArray(rawResponse);
				for (int i = 0; i < jCities.length(); i++) {
					final JSONObject jObject = jCities.getJSONObject(i);
					City city = new City(jObject);
					cities.add(city);
				}
			} catch (final Exception ex) {
				Log.e(TAG, "Error Reading City Data:  " + ex.getMessage());
			}

			return cities;

		}

		@Override
		public void onPostExecute(ArrayList<City> cities) {
			getCitiesTask = null;

			// use cities to produce a list of states
			ArrayList<City> parentCities = new ArrayList<City>();
			for (City c : cities) {
				boolean exists = false;
				for (City parentCity : parentCities) {
					if (parentCity.getName().equals(c.getState()))
						exists = true;
				}
				if (!exists) {
					City parentCity = new City();
					parentCity.setState(c.getState());
					parentCity.setName(c.getState());
					parentCities.add(parentCity);
				}
			}

			// Starting from the parents alone, each city is placed after its parent: before the
			// first row of another state, before the first same-state city whose name sorts after
			// it, or at the end. For example, parents A, B and cities b1, a2, a1 give A, B, b1,
			// then A, a2, B, b1, then A, a1, a2, B, b1.
			ArrayList<City> allCities = (ArrayList<City>) parentCities.clone();
			for (City city : cities) {
				for (City parentCity : parentCities) {
					if (parentCity.getState().equals(city.getState())) {
						boolean added = false;
						for (int i = allCities.indexOf(parentCity) + 1; i < allCities.size(); i++) {
							City c = allCities.get(i);
							if (!c.getState().equals(city.getState())) {
								allCities.add(i, city);
								added = true;
								break;
							} else {
								if (c.getName().compareTo(city.getName()) > 0) {
									allCities.add(i, city);
									added = true;
									break;
								} else if (i == allCities.size() - 1) {
									allCities.add(city);
									added = true;
									break;
								}
							}
						}
						// Covers a parent that is the last row, where the scan loop does not run.
						if (!added)
							allCities.add(city);
						break;
					}
				}
			}

			setCities(allCities);
		}
	}

	/**
	 * Moving the title needs setTranslationY, available from Honeycomb, so the title is hidden on
	 * older devices and for empty lists.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (this.listAdapter == null || this.listAdapter.getCount() == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			this.ParentTitleText.setVisibility(View.GONE);
			return;
		}

		this.ParentTitleText.setVisibility(View.VISIBLE);

		final City firstCity = this.listAdapter.getItem(firstVisibleItem);

		if (!firstCity.isParent()) {
			// Scans from the top for the first row with this state, which is the parent row
			// because parents precede their cities.
			for (int i = 0; i < this.listAdapter.getCount(); i++) {
				City city = this.listAdapter.getItem(i);
				if (city.getState().equals(firstCity.getState())) {
					this.ParentTitleText.setText(city.getName());
					break;
				}
			}

			final City secondCity = this.listAdapter.getItem(firstVisibleItem + 1);

			// As in the offer list, the title slides up with the next parent row and switches to
			// that row's name once pushed past its own height.
			if (secondCity.isParent()) {
				final View firstChild = this.list.getChildAt(0);
				final int[] location = new int[2];
				firstChild.getLocationOnScreen(location);

				final int[] listLocation = new int[2];
				this.list.getLocationOnScreen(listLocation);

				int y = (location[1] - listLocation[1]) + (firstChild.getHeight() - ParentTitleText.getHeight());
				if (y > 0)
					y = 0;
				else if ((y * -1) > ParentTitleText.getHeight()) {
					y = 0;
					this.ParentTitleText.setText(secondCity.getName());
				}

				this.ParentTitleText.setTranslationY(y);

			} else {
				this.ParentTitleText.setTranslationY(0);
			}
		} else {
			if (firstVisibleItem == 0) {
				final View firstChild = this.list.getChildAt(0);
				if (firstChild != null) {
					final int[] location = new int[2];
					firstChild.getLocationOnScreen(location);

					final int[] listLocation = new int[2];
					this.list.getLocationOnScreen(listLocation);

					int y = (location[1] - listLocation[1])
							+ (firstChild.getHeight() - this.ParentTitleText.getHeight());
					if (y >= 0) {
						// Hides the title while the real header row is fully visible.
						this.ParentTitleText.setTranslationY(-this.ParentTitleText.getHeight());
					} else
						this.ParentTitleText.setTranslationY(0);
				}
			} else
				this.ParentTitleText.setTranslationY(0);

			this.ParentTitleText.setText(firstCity.getName());
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Receives the chosen city; it is called before the fragment pops the back stack.
	 */
	public interface CityClickListener {
		void OnCityClicked(City city);
	}
}
