/*
 * Shows offers as markers on a Google map, filtered by a list of categories in a sliding drawer.
 * Each camera move starts a background GetOffers request for the visible area, and its results
 * become markers, skipping offers at coordinates already shown. mOffers and mMarkers are kept as
 * parallel lists so a marker's index finds its offer. Category taps, saved state and NFC messages
 * all set the selection that updateMarkers applies. On start the map zooms once to the device
 * location unless an NFC map message sets the view first.
 */
package au.com.velrerex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import au.com.velrerex.MainActivity;
import au.com.velrerex.R;
import au.com.velrerex.ServiceURL;
import au.com.velrerex.adapters.MapCategoryAdapter;
import au.com.velrerex.entities.AsyncTask;
import au.com.velrerex.entities.Category;
import au.com.velrerex.entities.City;
import au.com.velrerex.entities.Offer;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.ContentEncodingHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MapFragment extends Fragment implements View.OnTouchListener, AdapterView.OnItemClickListener, SlidingDrawer.OnDrawerOpenListener,
		SlidingDrawer.OnDrawerCloseListener, GoogleMap.OnCameraChangeListener, View.OnClickListener, CityFragment.CityClickListener
{
	public static final String NDEF_URI = "map?lat=%f&long=%f&zoom=%d&categories=%s";
	private static final String TAG = MapFragment.class.getSimpleName();

	private static final String MAP_CATEGORIES = "CILTravelSaver.MapCategories";
	private MainActivity activity;
	private MapView itemMap;
	private GoogleMap mMap;
	private Handler mHandler = new Handler();
	/**
	 * Parallel with mMarkers: the offer at index i belongs to the marker at index i, and both
	 * lists only grow, together, in addOffer.
	 */
	private ArrayList<Offer> mOffers = new ArrayList<Offer>();
	private ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	private ListView categoryList;
	private MapCategoryAdapter categoryListAdapter;
	private SlidingDrawer filterDrawer;
	private Button drawerHandle;
	private ImageButton cityButton;

	ArrayList<Category> _categories;
	GetOffers _getOffers;

	/**
	 * True until an NFC message with host map is processed; while true, mCheckLocation keeps
	 * trying to centre on the device.
	 */
	boolean firstUpdate;

	/**
	 * Encodes the current view for sharing: the camera centre, the zoom truncated to an int (14.7
	 * becomes 14) and the selected category ids joined by commas, so ids 3 and 7 give
	 * categories=3,7. Needs both the map and the category adapter to exist.
	 */
	public String getNdefUri()
	{
		LatLng center = mMap.getCameraPosition().target;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < categoryListAdapter.getCount(); i++)
		{
			if (categoryListAdapter.getItem(i).isSelected())
			{
				if (text.length() > 0) text.append(",");
				text.append(categoryListAdapter.getItem(i).getId());
			}
		}

		// Coordinates are written as decimals so processNfcMessage can read them back
		return String.format(Locale.US, NDEF_URI, center.latitude, center.longitude, (int) mMap.getCameraPosition().zoom, text.toString());
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		firstUpdate = true;

		View contentView = inflater.inflate(R.layout.map_container, container, false);

		cityButton = (ImageButton) contentView.findViewById(R.id.city_button);
		cityButton.setOnClickListener(this);

		categoryList = (ListView) contentView.findViewById(R.id.CategoryList);
		categoryList.setOnItemClickListener(this);

		filterDrawer = (SlidingDrawer) contentView.findViewById(R.id.FilterDrawer);
		if (filterDrawer != null)
		{
			filterDrawer.setOnDrawerCloseListener(this);
			filterDrawer.setOnDrawerOpenListener(this);
		}

		drawerHandle = (Button) contentView.findViewById(R.id.DrawerHandle);

		// If Play Services are missing, initialize throws before itemMap is set, so itemMap stays
		// null, the lifecycle forwarding below is skipped and no categories or location polling
		// are set up.
		try
		{
			MapsInitializer.initialize(getActivity());
			itemMap = (MapView) contentView.findViewById(R.id.event_map);
			itemMap.onCreate(savedInstanceState);

			setUpMapIfNeeded();
			updateCategories(savedInstanceState);

			// Polls every 500 ms until a location fix exists, then zooms to it once at level 16,
			// unless a position came by NFC first.
			mHandler.postDelayed(mCheckLocation, 500);
		} catch (GooglePlayServicesNotAvailableException e)
		{
			Toast.makeText(getActivity(), "Maps not available. Please visit the Play Store to update", Toast.LENGTH_LONG).show();
		}

		return contentView;
	}

	private void setUpMapIfNeeded()
	{
		if (mMap == null)
		{
			mMap = itemMap.getMap();
			setUpMap();
		}
	}

	private void setUpMap()
	{
		if (mMap == null || getActivity() == null) return;
		mMap.setMyLocationEnabled(true);

		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
		{
			@Override
			public void onInfoWindowClick(Marker marker)
			{
				// Finds the offer by the marker's position in mMarkers, which relies on both lists
				// staying in step.
				int index = mMarkers.indexOf(marker);
				final Offer offer = mOffers.get(index);
				activity.showOffer(offer);
			}
		});

		mMap.setOnCameraChangeListener(this);
	}

	public void setCategoryPins(ArrayList<Category> categories)
	{
		_categories = categories;

		if (itemMap != null)
		{
			for (Category category : _categories)
			{
				BitmapDescriptor pinImage = BitmapDescriptorFactory.fromResource(category.getPinResId());
				category.setPinImage(pinImage);
			}
		}
	}

	/**
	 * Adds one marker per distinct location: an offer whose latitude and longitude exactly equal
	 * an existing offer's is dropped, so refetching an overlapping area adds nothing twice.
	 */
	public void addOffer(Offer offer)
	{
		for (Offer existing : mOffers)
		{
			if (offer.getPoint().latitude == existing.getPoint().latitude && offer.getPoint().longitude == existing.getPoint().longitude)
			{
				return;
			}
		}

		BitmapDescriptor pinImage = null;
		// The icon comes from the first category with the offer's id; with no match pinImage stays
		// null.
		for (Category category : _categories)
		{
			if (category.getId() == offer.getCategoryId())
			{
				pinImage = category.getPinImage();
				break;
			}
		}

		mOffers.add(offer);
		Marker marker = mMap.addMarker(new MarkerOptions()
				.position(offer.getPoint())
				.title(offer.getTitle())
				.snippet(offer.getDiscountBenefit())
				.icon(pinImage));

		mMarkers.add(marker);

		// Categories are scanned in list order and the first rule that fits decides: the id 0
		// entry selected shows everything, the offer's own category selected shows it, that
		// category unselected hides it. For example, with id 0 unselected and the offer's category
		// 5 unselected the marker is hidden; if no category has id 5 the marker stays visible.
		boolean visible = true;
		for (Category category : _categories)
		{
			if (category.getId() == 0 && category.isSelected())
			{
				break;
			}
			else if (category.getId() == offer.getCategoryId() && category.isSelected())
			{
				break;
			}
			else if (category.getId() == offer.getCategoryId() && !category.isSelected())
			{
				visible = false;
				break;
			}
		}

		marker.setVisible(visible);
	}

	/**
	 * Reapplies addOffer's visibility rule to every marker after the selection changes, pairing
	 * offers and markers by index.
	 */
	private void updateMarkers()
	{
		for (int i = 0; i < mOffers.size(); i++)
		{
			Offer offer = mOffers.get(i);
			Marker marker = mMarkers.get(i);

			boolean visible = true;
			for (Category category : _categories)
			{
				if (category.getId() == 0 && category.isSelected())
				{
					break;
				}
				else if (category.getId() == offer.getCategoryId() && category.isSelected())
				{
					break;
				}
				else if (category.getId() == offer.getCategoryId() && !category.isSelected())
				{
					visible = false;
					break;
				}
			}

			marker.setVisible(visible);
		}
	}

	@Override
	public void onPause()
	{
		// MapView needs the host's lifecycle calls forwarded; itemMap is null when Maps could not
		// initialise.
		if (itemMap != null)
		{
			itemMap.onPause();
		}

		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Stops the location polling so the runnable cannot touch the map after destruction.
		mHandler.removeCallbacks(mCheckLocation);
		if (itemMap != null)
		{
			itemMap.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

		if (itemMap != null)
		{
			itemMap.onLowMemory();
		}
	}

	/**
	 * Returns true only when it closed an open filter drawer, telling the caller the back press
	 * was used.
	 */
	public boolean handleBackPress()
	{
		boolean consumed = false;

		if (filterDrawer != null && filterDrawer.isOpened())
		{
			filterDrawer.animateClose();
			consumed = true;
		}

		return consumed;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (itemMap != null)
		{
			itemMap.onSaveInstanceState(outState);
		}

		// Saves the whole category list with its selection flags under MAP_CATEGORIES; nothing is
		// stored while the adapter is null or empty, so updateCategories then rebuilds from the
		// activity.
		ArrayList<Category> mapCategories = new ArrayList<Category>();
		for (int i = 0; categoryListAdapter != null && i < categoryListAdapter.getCount(); i++)
		{
			mapCategories.add(categoryListAdapter.getItem(i));
		}

		if (mapCategories.size() > 0)
		{
			outState.putParcelableArrayList(MAP_CATEGORIES, mapCategories);
		}
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition)
	{
		beginGetOffers();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (itemMap != null)
		{
			itemMap.onResume();
			setUpMapIfNeeded();

			// A pending NFC message takes priority; otherwise a ShowPage extra of 1 on the
			// activity's intent is reset to -1 so later reads of that intent no longer find it.
			if (activity.hasNfcMessage())
			{
				processNfcMessage();
			}
			else
			{
				Intent intent = activity.getIntent();
				int page = intent.getIntExtra("ShowPage", -1);
				if (page == 1)
				{
					intent.putExtra("ShowPage", -1);
					activity.setIntent(intent);
				}
			}
		}
	}

	private void processNfcMessage()
	{
		Uri nfcUri = activity.getNfcUri();
		// Only messages whose host is map are handled; others are left pending. firstUpdate is
		// cleared before validation, so even a message rejected below stops the device-location
		// zoom.
		if (nfcUri == null || !"map".equals(nfcUri.getHost())) return;
		firstUpdate = false;

		String latParam = nfcUri.getQueryParameter("lat");
		String longParam = nfcUri.getQueryParameter("long");
		String zoomParam = nfcUri.getQueryParameter("zoom");
		if (latParam == null || longParam == null || zoomParam == null)
		{
			activity.clearNfcMessage();
			return;
		}

		double latitude;
		double longitude;
		int zoomLevel;
		int[] categoryIds = null;
		// Example: lat=10.5, long=20.25, zoom=14, categories=3, 7 gives centre (10.5, 20.25), zoom
		// 14 and ids {3, 7}; trim tolerates spaces after commas. An absent or empty categories
		// value leaves categoryIds null, so the current selection is kept. Any unparsable number
		// discards the whole message.
		try
		{
			latitude = Double.parseDouble(latParam);
			longitude = Double.parseDouble(longParam);
			zoomLevel = Integer.parseInt(zoomParam);

			String categoriesParam = nfcUri.getQueryParameter("categories");
			if (categoriesParam != null && categoriesParam.length() > 0)
			{
				String[] categories = categoriesParam.split(",");
				categoryIds = new int[categories.length];

				for (int i = 0; i < categories.length; i++)
				{
					categoryIds[i] = Integer.parseInt(categories[i].trim());
				}
			}
		} catch (NumberFormatException e)
		{
			Log.e(TAG, "Invalid map NFC message: " + e.getMessage());
			activity.clearNfcMessage();
			return;
		}

		// parseDouble accepts text such as NaN and Infinity, so non-finite coordinates are
		// rejected here.
		if (Double.isNaN(latitude) || Double.isInfinite(latitude) || Double.isNaN(longitude) || Double.isInfinite(longitude))
		{
			activity.clearNfcMessage();
			return;
		}

		LatLng centerPoint = new LatLng(latitude, longitude);

		// Consumed and reset to null by updateCategories: now when the categories are in place,
		// else when they arrive.
		selectedCategoryIds = categoryIds;
		if (activity.getParentCategories().size() > 0) updateCategories(null);

		activity.clearNfcMessage();
		CameraUpdate update = CameraUpdateFactory.newLatLngZoom(centerPoint, zoomLevel);
		mMap.animateCamera(update);
		categoryListAdapter.notifyDataSetChanged();
		updateDrawerHandle();
	}

	/**
	 * Called when the activity's categories change; rebuilds the list with no saved state, so a
	 * new All entry is added and selected.
	 */
	public void onCategoriesUpdated()
	{
		updateCategories(null);
	}

	/**
	 * Builds the category list, applies any pending NFC selection, then installs it in the adapter
	 * and refreshes pins, drawer text and marker visibility. Saved state wins over the activity's
	 * categories.
	 */
	private void updateCategories(Bundle savedInstanceState)
	{
		ArrayList<Category> mapCategories;

		if (savedInstanceState != null && savedInstanceState.containsKey(MAP_CATEGORIES))
		{
			mapCategories = savedInstanceState.getParcelableArrayList(MAP_CATEGORIES);
		}
		else
		{
			// The list is a shallow clone, so the Category objects and their selection flags are
			// shared with the activity; only the added All entry is new, placed first and
			// selected.
			mapCategories = (ArrayList<Category>) activity.getParentCategories().clone();
			Category category = new Category();
			category.setName("All");
			category.setPinResId(R.drawable.map_pin_all);
			category.setSelected(true);
			mapCategories.add(0, category);
		}

		// Each category ends selected only if its id is in the NFC list: ids {3, 7} select 3 and 7
		// and deselect everything else, including the id 0 entry unless 0 is listed.
		if (selectedCategoryIds != null)
		{
			for (int j = 0; j < mapCategories.size(); j++)
			{
				Category category = mapCategories.get(j);

				category.setSelected(false);

				for (int i = 0; i < selectedCategoryIds.length; i++)
				{
					if (selectedCategoryIds[i] == category.getId())
					{
						category.setSelected(true);
						break;
					}
				}
			}

			selectedCategoryIds = null;
		}

		categoryListAdapter = new MapCategoryAdapter(activity, R.layout.map_category_item, mapCategories);
		categoryList.setAdapter(categoryListAdapter);
		setCategoryPins(mapCategories);
		updateDrawerHandle();
		updateMarkers();
	}

	private void beginGetOffers()
	{
		// The requested area is twice the distance from the centre to the top-left screen corner.
		// Example: centre (10, 20) and corner (10.5, 19.4) give spans 1.0 in latitude and 1.2 in
		// longitude.
		LatLng position = mMap.getCameraPosition().target;

		Projection projection = mMap.getProjection();
		LatLng topLeft = projection.fromScreenLocation(new Point(0, 0));

		double latitudeD = 2 * (topLeft.latitude - position.latitude);
		double longitudeD = 2 * (position.longitude - topLeft.longitude);

		// A still-running earlier request is cancelled before a new one starts for the latest
		// view.
		if (_getOffers != null && _getOffers.getStatus() == AsyncTask.Status.RUNNING) _getOffers.cancel(true);
		_getOffers = new GetOffers();
		_getOffers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position.latitude, position.longitude, latitudeD, longitudeD);
	}

	/**
	 * Only cityButton uses this click listener: it slides a CityFragment over the content on the
	 * back stack, so Back removes it; the chosen city returns through OnCityClicked.
	 */
	@Override
	public void onClick(View view)
	{
		CityFragment fragment = new CityFragment();
		fragment.setCityListener(this);

		getActivity().getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom)
				.add(android.R.id.content, fragment, CityFragment.TAG)
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void OnCityClicked(City city)
	{
		LatLng location = new LatLng(city.getLatitude(), city.getLongitude());
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 12.0f));
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View parent, int position, long id)
	{
		Category category = categoryListAdapter.getItem(position);

		// The id 0 entry is assumed to sit at index 0: tapping it selects it (it cannot be toggled
		// off) and clears every other entry, while tapping another category toggles it and clears
		// the id 0 entry. Toggling the last category off leaves nothing selected, so offers in
		// listed categories are hidden.
		if (category.getId() == 0)
		{
			category.setSelected(true);
			for (int i = 1; i < categoryListAdapter.getCount(); i++)
			{
				categoryListAdapter.getItem(i).setSelected(false);
			}
		}
		else
		{
			Category allCategory = categoryListAdapter.getItem(0);
			allCategory.setSelected(false);
			category.setSelected(!category.isSelected());
		}

		categoryListAdapter.notifyDataSetChanged();
		updateDrawerHandle();
		updateMarkers();
	}

	int[] selectedCategoryIds;

	private void updateDrawerHandle()
	{
		try
		{
			if (drawerHandle == null) return;

			// Builds the label: a selected id 0 entry gives Filter: All Categories; otherwise
			// selected names are joined, so Food and Bars give Filter: Food, Bars, and none gives
			// Filter: alone.
			StringBuilder handleButtonText = new StringBuilder();
			for (int i = 0; i < categoryListAdapter.getCount(); i++)
			{
				Category category = categoryListAdapter.getItem(i);

				if (category.getId() == 0 && category.isSelected())
				{
					handleButtonText.append("All Categories");
					break;
				}

				if (category.isSelected())
				{
					if (handleButtonText.length() > 0)
					{
						handleButtonText.append(", ");
					}

					handleButtonText.append(category.getName());
				}
			}

			handleButtonText.insert(0, "Filter: ");
			drawerHandle.setText(handleButtonText.toString());

			Drawable upArrow = getResources().getDrawable(R.drawable.up_arrow);
			drawerHandle.setCompoundDrawablesWithIntrinsicBounds(upArrow, null, upArrow, null);
		} catch (Exception e)
		{
		}
	}

	@Override
	public void onDrawerClosed()
	{
	}

	@Override
	public void onDrawerOpened()
	{
	}

	Runnable mCheckLocation = new Runnable()
	{
		@Override
		public void run()
		{
			// A position received by NFC is kept: the map no longer zooms to the device.
			if (!firstUpdate) return;
			// While there is no map or no fix the check is re-posted; once a fix is used it is not
			// posted again.
			Location currentLocation = mMap == null ? null : mMap.getMyLocation();
			if (currentLocation != null)
			{
				LatLng myPosition = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 16.0f));
			}
			else
			{
				mHandler.postDelayed(mCheckLocation, 500);
			}
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean handled = false;
		switch (event.getAction())
		{
		default:
			break;
		}

		return handled;
	}

	/**
	 * Fetches offers for an area in the background; the arguments are centre latitude, centre
	 * longitude, latitude span and longitude span, in that order, filling the URL format.
	 */
	class GetOffers extends AsyncTask<Double, Void, List<Offer>>
	{
		@Override
		protected List<Offer> doInBackground(Double... data)
		{
			try
			{
				List<Offer> retValue = new ArrayList<Offer>();

				String url = String.format(ServiceURL.GET_OFFERS_BY_LOCATION_URL, data[0], data[1], data[2], data[3]);
				HttpGet getMethod = new HttpGet(url);

				getMethod.addHeader("Accept", "application/json");
				getMethod.addHeader("Accept-Encoding", "gzip,deflate");

				HttpClient client = new ContentEncodingHttpClient();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response = client.execute(getMethod, responseHandler);

				JSONArray jOffers = new JSONArray(response);
				JSONObject jOffer;
				Offer offer;

				for (int i = 0; i < jOffers.length(); i++)
				{
					jOffer = jOffers.getJSONObject(i);

					offer = Offer.parse(jOffer);
					retValue.add(offer);
				}

				return retValue;
			} catch (Exception ex)
			{
				// Any failure in the request or parsing is logged and yields null, which
				// onPostExecute ignores.
				Log.e(MapFragment.TAG, "Error Reading Offer Data:  " + ex.getMessage());
			}

			return null;
		}

		@Override
		public void onPostExecute(List<Offer> offers)
		{
			if (offers != null)
			{
				// Results go through addOffer, so offers at already shown coordinates are skipped.
				for (Offer offer : offers)
				{
					addOffer(offer);
				}
			}
		}
	}
}
