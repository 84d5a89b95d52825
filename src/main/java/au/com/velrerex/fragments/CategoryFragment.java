/*
 * Lists a category's offers grouped under state header rows, filtered by state and region spinners
 * in a sliding drawer whose values are shared with the hosting MainActivity. Picking a state
 * rebuilds the region spinner from the activity's regions, which marks the fragment loaded and
 * starts a fetch. updateFilter pushes spinner changes to the activity, and onFilterUpdated pulls
 * the activity's values back. The GetOffers task fetches, sorts by state, adds headers and records
 * the filter it fetched, so an unchanged filter is not fetched again. setCategory, or saved state,
 * must supply the category before the view is created.
 */
package au.com.velrerex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velrerex.MainActivity;
import au.com.velrerex.R;
import au.com.velrerex.ServiceURL;
import au.com.velrerex.adapters.OfferAdapter;
import au.com.velrerex.entities.AsyncTask;
import au.com.velrerex.entities.Category;
import au.com.velrerex.entities.Offer;
import au.com.velrerex.entities.Region;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.ContentEncodingHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	public static final String TAG = CategoryFragment.class.getSimpleName();
	MainActivity activity;
	View mView;

	private Category category;
	private ArrayList<Offer> offers;
	private TextView stateTitleText;
	private ListView list;
	private OfferAdapter listAdapter;
	private View loadingPanel;
	private SlidingDrawer filterDrawer;
	private Button drawerHandle;
	private Spinner stateSpinner;
	private Spinner regionSpinner;
	/**
	 * State value and region id of the last fetch that finished without error or cancellation.
	 * beginGetOffers compares the spinners against them to skip a refetch, and they are saved with
	 * the instance state.
	 */
	private String lastState;
	private int lastRegionID;
	/**
	 * Set once updateDisplayedRegions has filled the region spinner from a non-empty region list.
	 * Until then updateFilter writes nothing to the activity unless the drawer is open, and
	 * beginGetOffers only fetches while the fragment is not visible.
	 */
	private boolean hasLoaded;
	/**
	 * The running fetch, kept so that a newer fetch can cancel it.
	 */
	private GetOffers getOffersTask;
	
	View.OnClickListener onClickListener;
	public void setOnButtonClickListener(View.OnClickListener onClickListener)
	{
		this.onClickListener = onClickListener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = (MainActivity) activity;
	}

	/**
	 * Parallel arrays loaded from resources: stateNames[i] is the display name of stateValues[i],
	 * and getStateName depends on this pairing.
	 */
	String[] stateValues;
	String[] stateNames;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		this.mView = inflater.inflate(R.layout.category_list, container, false);

		stateValues = getResources().getStringArray(R.array.state_values);
		stateNames = getResources().getStringArray(R.array.state_names);

		this.stateTitleText = (TextView) this.mView.findViewById(R.id.StateTitleText);
		this.list = (ListView) this.mView.findViewById(R.id.list);
		this.list.setOnItemClickListener(this);
		this.list.setOnScrollListener(this);
		this.loadingPanel = this.mView.findViewById(R.id.LoadingPanel);
		this.filterDrawer = (SlidingDrawer) this.mView.findViewById(R.id.FilterDrawer);
		this.drawerHandle = (Button) this.mView.findViewById(R.id.DrawerHandle);

		this.stateSpinner = (Spinner) mView.findViewById(R.id.StateSpinner);
		// The activity keeps the state filter as a spinner position, not as a state value.
		this.stateSpinner.setSelection(activity.getStateFilter());
		this.stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View parent, int position, long id) {
				// The region list is rebuilt first, so updateFilter sends the region selected from
				// the list for the newly chosen state.
				updateDisplayedRegions();
				updateFilter();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}

		});
		regionSpinner = (Spinner) mView.findViewById(R.id.RegionSpinner);
		regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View parent, int position, long id) {
				updateFilter();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});

		// Saved state is used only when it holds the offer list. Restoring lastState and
		// lastRegionID with it keeps a later beginGetOffers from fetching the same filter again,
		// so the restored list stays.
		if (savedInstanceState != null && savedInstanceState.containsKey(Offer.TAG)) {
			lastState = savedInstanceState.getString("lastState");
			lastRegionID = savedInstanceState.getInt("lastRegionID", lastRegionID);
			this.category = savedInstanceState.getParcelable(Category.TAG);
			ArrayList<Offer> offers = savedInstanceState.getParcelableArrayList(Offer.TAG);
			this.setOffers(offers);
		} else {
			loadFilter();
		}

		// category must be non-null here, because the title is read from it.
		this.activity.setTitle(this.category.getName());

		return this.mView;
	}

	private void updateFilter() {
		// A spinner change reaches the activity only once regions are loaded or while the drawer
		// is open. Otherwise, selections made during setup leave the activity's filter alone.
		if (hasLoaded || filterDrawer.isOpened())
			activity.setFilterValues(this.stateSpinner.getSelectedItemPosition(), this.getSelectedRegionID(), -1);
	}

	/**
	 * Copies the activity's filter into the spinners where they differ, then fetches if that
	 * filter has not been fetched yet. The region is matched by id against the spinner's current
	 * list, and with no match the selection stays as it is. Exceptions from starting the fetch are
	 * swallowed.
	 */
	public void onFilterUpdated() {
		int state = this.stateSpinner.getSelectedItemPosition();
		if (activity.getStateFilter() != state) {
			this.stateSpinner.setSelection(activity.getStateFilter());
		}

		int region = this.getSelectedRegionID();
		if (activity.getRegionFilter() != region) {
			for (int i = 0; i < this.regionSpinner.getCount(); i++) {
				Region thisRegion = (Region) this.regionSpinner.getItemAtPosition(i);
				if (thisRegion.getID() == activity.getRegionFilter()) {
					this.regionSpinner.setSelection(i);
					break;
				}
			}
		}

		try {
			beginGetOffers();
		} catch (Exception ignore) {
		}
	}

	private void beginGetOffers() {
		// A visible fragment does not fetch until its regions are loaded.
		if (hasLoaded || !isVisible()) {
			this._regionId = getSelectedRegionID();
			String state = this.getSelectedState();
			int region = this.getSelectedRegionID();

			// Guarded because getSelectedItem returns null when a spinner has nothing selected,
			// for example before regions load, and toString would then throw.
			try {
				String handleText = "Filter: " + this.stateSpinner.getSelectedItem().toString() + " - "
						+ this.regionSpinner.getSelectedItem().toString();
				drawerHandle.setText(handleText);
				Drawable upArrow = getResources().getDrawable(R.drawable.up_arrow);
				drawerHandle.setCompoundDrawablesWithIntrinsicBounds(upArrow, null, upArrow, null);
			} catch (Exception ignore) {
			}

			// A null lastState means no fetch has succeeded yet. Any fetch still running is
			// cancelled first.
			if (lastState == null || !state.equals(lastState) || region != lastRegionID) {
				if (getOffersTask != null)
					getOffersTask.cancel(true);
				getOffersTask = new GetOffers();
				getOffersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Returns true when the press was used to close an open filter drawer; false leaves the press
	 * to the caller.
	 */
	public boolean handleBackPress() {
		if (this.filterDrawer.isOpened()) {
			this.filterDrawer.animateClose();
			return true;
		} else
			return false;
	}

	String _stateFilter;
	int _regionId;

	/**
	 * Selects the state whose value equals _stateFilter. With no match the spinner keeps the
	 * position set in onCreateView; with several matches the last one wins.
	 */
	private void loadFilter() {
		String[] states = getResources().getStringArray(R.array.state_values);
		for (int i = 0; i < states.length; i++) {
			if (states[i].equals(_stateFilter)) {
				this.stateSpinner.setSelection(i);
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// The offers and the last fetched filter are saved together so that a recreated view can
		// show the same list without a new request.
		outState.putParcelable(Category.TAG, this.category);
		outState.putParcelableArrayList(Offer.TAG, this.offers);
		outState.putString("lastState", this.lastState);
		outState.putInt("lastRegionID", this.lastRegionID);

		super.onSaveInstanceState(outState);
	}

	public void setCategory(final Category category) {
		this.category = category;
	}

	/**
	 * A new adapter is built for every list, so no old rows remain. Header rows are ordinary Offer
	 * items in the same list.
	 */
	private void setOffers(ArrayList<Offer> offers) {
		this.offers = offers;
		this.listAdapter = new OfferAdapter(this.activity, R.layout.offer_item, offers);
		this.list.setAdapter(this.listAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View parent, int position, long id) {
		Offer offer = this.listAdapter.getItem(position);
		this.activity.showOffer(offer);
	}

	/**
	 * Loads the offers for the category and the current spinner filter off the main thread,
	 * showing the loading panel meanwhile, then replaces the list with them.
	 */
	class GetOffers extends AsyncTask<Void, Void, ArrayList<Offer>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			loadingPanel.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}

		@Override
		protected ArrayList<Offer> doInBackground(final Void... params) {
			ArrayList<Offer> offers = new ArrayList<Offer>();

			try {
				String queryString = "";
				String state = getSelectedState();
				// "ALL" adds no state parameter and region 0 adds no region parameter. For
				// example, state "X" with region 5 gives "state=X&regionId=5", and "ALL" with 0
				// gives an empty query.
				if (!state.equals("ALL"))
					queryString = "state=" + state;

				int region = getSelectedRegionID();
				if (region != 0) {
					if (queryString.length() > 0)
						queryString += "&";
					queryString += "regionId=" + region;
				}

				// The format string takes the category id first, then the query string.
				String url = String
						.format(ServiceURL.GET_OFFERS_BY_CATEGORY_URL,
								category.getId(), queryString);
				final HttpGet getMethod = new HttpGet(url);
				getMethod.addHeader("Accept", "application/json");
				getMethod.addHeader("Accept-Encoding", "gzip,deflate");
				// ContentEncodingHttpClient decompresses gzip or deflate bodies, which matches the
				// Accept-Encoding header above.
				final HttpClient httpClient = new ContentEncodingHttpClient();

				final ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as a string and throws for status codes of
				// 300 and above, which sends control to the catch below.
				final String response = httpClient.execute(getMethod, responseHandler);

				final JSONArray jOffers = new JSONArray(response);
				for (int i = 0; i < jOffers.length(); i++) {
					final JSONObject jOffer = jOffers.getJSONObject(i);

					Offer offer = Offer.parse(jOffer);
					// Insertion sort by state: each offer goes before the first one whose state
					// sorts after it, so offers with the same state keep the server's order. For
					// example, states A, C, then B give A, B, C.
					boolean inserted = false;
					for (int x = 0; x < offers.size(); x++) {
						if (offers.get(x).getState().compareTo(offer.getState()) > 0) {
							offers.add(x, offer);
							inserted = true;
							break;
						}
					}
					if (!inserted)
						offers.add(offer);
				}

				// Insert state headers
				String currentState = "";
				String[] states = getResources().getStringArray(R.array.state_values);
				String[] stateNames = getResources().getStringArray(R.array.state_names);
				// A header row is inserted wherever the state changes. The loop then reaches the
				// shifted offer, whose state now equals currentState, so each group gets exactly
				// one header. For example, A, A, B becomes header A, A, A, header B, B. A state
				// missing from state_values gets a header with no title set.
				for (int i = 0; i < offers.size(); i++) {
					if (!offers.get(i).getState().equals(currentState)) {
						currentState = offers.get(i).getState();

						Offer stateTitle = new Offer();
						for (int x = 0; x < states.length; x++) {
							if (states[x].equalsIgnoreCase(currentState)) {
								stateTitle.setTitle(stateNames[x]);
								break;
							}
						}
						offers.add(i, stateTitle);
					}
				}

				// These are recorded only after a fully successful fetch that was not cancelled.
				// After a failure, the next filter update fetches again.
				if (!isCancelled()) {
					lastState = state;
					lastRegionID = region;
				}
			} catch (final Exception ex) {
				// On any error the list built so far is returned, which may be empty or lack
				// headers.
				Log.e(TAG, "Error Reading Offer Data:  " + ex.getMessage());
			}

			return offers;

		}

		@Override
		public void onPostExecute(ArrayList<Offer> offers) {
			loadingPanel.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);

			// An empty result, including one left by a failed request, shows this toast together
			// with an empty list.
			if (offers.size() == 0)
				Toast.makeText(activity, R.string.toast_no_offers, Toast.LENGTH_LONG).show();

			setOffers(offers);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@SuppressLint("NewApi")
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The floating title moves with setTranslationY, which needs Honeycomb, so it is hidden on
		// older devices and for empty lists.
		if (this.listAdapter == null || this.listAdapter.getCount() == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			this.stateTitleText.setVisibility(View.GONE);
			return;
		}

		this.stateTitleText.setVisibility(View.VISIBLE);

		Offer firstOffer = this.listAdapter.getItem(firstVisibleItem);

		// State header rows have an id of 0
		if (firstOffer.getId() == 0) {
			if (firstVisibleItem == 0) {
				View firstChild = this.list.getChildAt(0);
				if (firstChild != null) {
					int[] location = new int[2];
					firstChild.getLocationOnScreen(location);

					int[] listLocation = new int[2];
					this.list.getLocationOnScreen(listLocation);

					// y is the first row's bottom edge, measured from the list's top, minus the
					// title's height. A header at position 0 that is fully on screen gives y >= 0.
					int y = (location[1] - listLocation[1]) + (firstChild.getHeight() - stateTitleText.getHeight());
					if (y >= 0) {
						// Moves the title fully out of view while the real header row is on screen.
						this.stateTitleText.setTranslationY(-this.stateTitleText.getHeight());
					} else
						this.stateTitleText.setTranslationY(0);
				}
			} else
				this.stateTitleText.setTranslationY(0);

			this.stateTitleText.setText(firstOffer.getTitle());
		} else {
			// Inside a group the title shows the group's state name, matching its header row.
			this.stateTitleText.setText(getStateName(firstOffer.getState()));

			Offer secondOffer = this.listAdapter.getItem(firstVisibleItem + 1);

			// When the next row is a header, the title is pushed up with it. With 100px rows and a
			// 40px title, a row top at -50 gives y = 10, clamped to 0. A top at -80 gives y = -20,
			// so the title shifts up 20px. A top at -150 gives y = -90, past the title height, so
			// y resets to 0 and the next state's name is shown.
			if (secondOffer.getId() == 0) {
				View firstChild = this.list.getChildAt(0);
				int[] location = new int[2];
				firstChild.getLocationOnScreen(location);

				int[] listLocation = new int[2];
				this.list.getLocationOnScreen(listLocation);

				int y = (location[1] - listLocation[1]) + (firstChild.getHeight() - stateTitleText.getHeight());
				if (y > 0)
					y = 0;
				else if ((y * -1) > this.stateTitleText.getHeight()) {
					y = 0;
					this.stateTitleText.setText(getStateName(secondOffer.getState()));
				}

				this.stateTitleText.setTranslationY(y);
			} else
				this.stateTitleText.setTranslationY(0);
		}
	}

	/**
	 * Maps a state value to its display name, or returns an empty string for an unknown value.
	 */
	private String getStateName(String state) {
		for (int i = 0; i < this.stateValues.length; i++) {
			if (this.stateValues[i].equals(state))
				return this.stateNames[i];
		}
		return "";
	}

	/**
	 * Fills the region spinner with the regions for the selected state and selects the activity's
	 * region filter if it is listed. With "ALL" every region is listed; otherwise regions with a
	 * null state are kept for every state, alongside those matching it.
	 */
	private void updateDisplayedRegions() {
		ArrayList<Region> allRegions = activity.getRegions();

		String selectedState = getSelectedState();

		ArrayList<Region> displayedRegions = new ArrayList<Region>();
		int index = 0;
		if (selectedState.equals("ALL")) {
			displayedRegions = allRegions;
			for (final Region region : allRegions) {
				if (region.getID() == activity.getRegionFilter())
					index = allRegions.indexOf(region);
			}
		} else {
			for (final Region region : allRegions) {
				if (region.getState() == null || region.getState().equals(selectedState)) {
					displayedRegions.add(region);

					if (region.getID() == activity.getRegionFilter())
						index = displayedRegions.size() - 1;
				}
			}
		}

		// An empty region list leaves the spinner and hasLoaded untouched, so no fetch starts from
		// here until regions exist.
		if (allRegions.size() > 0) {
			hasLoaded = true;
			ArrayAdapter<Region> adapter = new ArrayAdapter<Region>(activity, android.R.layout.simple_spinner_item,
					displayedRegions);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			this.regionSpinner.setAdapter(adapter);
			// Index 0 is already a new adapter's selection, so the selection is set only when the
			// filtered region sits elsewhere. A filter that is not in the list also leaves index
			// 0.
			if (index != 0)
				this.regionSpinner.setSelection(index);

			beginGetOffers();
		}
	}

	/**
	 * The spinner position indexes state_values directly, so the spinner's entries must follow the
	 * same order as that array.
	 */
	public String getSelectedState() {
		int index = this.stateSpinner.getSelectedItemPosition();
		String[] states = getResources().getStringArray(R.array.state_values);
		return states[index];
	}

	/**
	 * Returns 0 when nothing is selected, and the fetch treats 0 as no region filter.
	 */
	public int getSelectedRegionID() {
		Region region = (Region) this.regionSpinner.getSelectedItem();
		return region != null ? region.getID() : 0;
	}
}
