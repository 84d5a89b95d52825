/*
 * Shows the category list for a state and region filter, loads that list from the category search
 * service on a background task, and keeps a sticky parent-name header above the list while it
 * scrolls. A change in either spinner is pushed to the activity through updateFilter.
 * onFilterUpdated then lines the spinners up with the activity's stored filter and calls
 * beginGetCategories, which starts a FilterCategories task only when the filter differs from the
 * last one fetched. The hasLoaded, hasFilterUpdated, lastState and lastRegionID fields carry this
 * state between lifecycle callbacks. onAttach must run before onCreateView, because every method
 * after it uses activity.
 */
package au.com.velrerex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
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
import au.com.velrerex.adapters.CategoryAdapter;
import au.com.velrerex.entities.AsyncTask;
import au.com.velrerex.entities.Category;
import au.com.velrerex.entities.Region;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.ContentEncodingHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class BrowseFragment extends Fragment implements OnItemClickListener, OnScrollListener {
	public static final String TAG = BrowseFragment.class.getSimpleName();
	/**
	 * Filled with the state spinner index and the region ID, for example
	 * "browse?state=2&region=15". processNfcMessage reads back the same host and keys.
	 */
	public static final String NDEF_URI = "browse?state=%d&region=%d";
	/**
	 * Set in onAttach; the cast means the fragment only works inside MainActivity, and any other
	 * host fails with ClassCastException.
	 */
	MainActivity activity;	
	/**
	 * The request in flight; it is cancelled when a newer one starts and set back to null in
	 * onPostExecute.
	 */
	FilterCategories filterCategoriesTask;	
	/**
	 * The list last given to the adapter, saved in onSaveInstanceState so a recreated view can
	 * show it without fetching again.
	 */
	java.util.ArrayList<Category> _categories;
	private CategoryAdapter listAdapter;
	private SlidingDrawer filterDrawer;
	private ListView list;
	private View loadingPanel;
	private Spinner regionSpinner;
	private Spinner stateSpinner;	
	private Button drawerHandle;
	private TextView ParentTitleText;
	/**
	 * True from onResume to onPause, and set again once regions are present; updateFilter and
	 * onFilterUpdated do nothing real while it is false.
	 */
	private boolean hasLoaded;		
	/**
	 * Filter of the last completed fetch; null means nothing has been fetched yet, so the first
	 * beginGetCategories always starts a request.
	 */
	private String lastState;
	private int lastRegionID;
	/**
	 * Records a filter change that arrived while not loaded, so updateDisplayedRegions can replay
	 * it later.
	 */
	private boolean hasFilterUpdated;
	View mView;
	OnClickListener onClickListener;
	
	public void setOnButtonClickListener(OnClickListener onClickListener)
	{
		this.onClickListener=onClickListener;
	}
	
	/**
	 * Built from the activity's stored filter values rather than from the spinners.
	 */
	public String getNdefUri() {
		return String.format(NDEF_URI, activity.getStateFilter(), activity.getRegionFilter());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity=(MainActivity)activity;		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.browse, container,false);		
		ParentTitleText = (TextView)mView.findViewById(R.id.ParentTitleText);
		loadingPanel = mView.findViewById(R.id.LoadingPanel);		
		list = (ListView)mView.findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setOnScrollListener(this);
		filterDrawer = (SlidingDrawer) mView.findViewById(R.id.FilterDrawer);
		drawerHandle = (Button) mView.findViewById(R.id.DrawerHandle);
		stateSpinner = (Spinner) mView.findViewById(R.id.StateSpinner);
		// Restores the state index the activity keeps. The state listener also rebuilds the region
		// list, while the region listener only pushes the filter.
		stateSpinner.setSelection(activity.getStateFilter());
		stateSpinner.setOnItemSelectedListener(
				new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int itemId, long id) {
						updateDisplayedRegions();
						updateFilter();
					}				
					public void onNothingSelected(AdapterView<?> parent){}
				}
		);
		regionSpinner = (Spinner)mView.findViewById(R.id.RegionSpinner);
		regionSpinner.setOnItemSelectedListener(
				new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int itemId, long id) {
						updateFilter();
					}				
					public void onNothingSelected(AdapterView<?> parent){}
				}
		);		

		// With no saved list, the activity's full category list is shown. Otherwise the saved list
		// and the filter it was fetched for are restored, so beginGetCategories can still skip an
		// unchanged filter.
		if (savedInstanceState == null || !savedInstanceState.containsKey(Category.TAG)){
			setCategories(activity.getAllCategories());
		}
		else {							
			lastState = savedInstanceState.getString("lastState");			
			lastRegionID= savedInstanceState.getInt("lastRegionID",lastRegionID);
			java.util.ArrayList<Category> categories = savedInstanceState.getParcelableArrayList(Category.TAG);
			setCategories(categories);
		}		
		
		return mView;
	}	
	
	@Override
	public void onPause(){		
		super.onPause();
		// While paused, spinner callbacks are ignored and filter notifications are only flagged
		// for later.
		hasLoaded=false;		
	}
	@Override
	public void onResume(){
		super.onResume();
		hasLoaded=true;
		// Checked on every resume, so a message that arrived while paused is handled once the
		// fragment is back.
		if (activity.hasNfcMessage()){
			processNfcMessage();
		}
	}
	
	// Manage an NFC message
	private void processNfcMessage()
	{
		Uri nfcUri = activity.getNfcUri();
		// Messages with any other host stay pending and are not cleared here.
		if ("browse".equals(nfcUri.getHost()))
		{
			// Missing or non-numeric query parameters leave the filter as it is.
			try {
				int stateFilter = Integer.parseInt(nfcUri.getQueryParameter("state"));
				int regionFilter = Integer.parseInt(nfcUri.getQueryParameter("region"));				
				activity.setFilterValues(stateFilter, regionFilter,-1);
			} catch (NumberFormatException ex) {
				Log.e(TAG, "Invalid browse NFC message: " + ex.getMessage());
			}
			// Cleared even when parsing failed, so a bad message is not processed again on each
			// resume.
			activity.clearNfcMessage();
		}
	}
		
	private void updateFilter(){
		// Selections made while the drawer is closed, such as those set by onFilterUpdated or by a
		// new region adapter, are not pushed back to the activity.
		if (!hasLoaded || !filterDrawer.isOpened())
			return;					
		activity.setFilterValues(stateSpinner.getSelectedItemPosition(), getSelectedRegionID(),-1);		
	}
	
	/**
	 * When not loaded, this only sets the flag for updateDisplayedRegions to replay. Otherwise it
	 * moves the spinners to the activity's filter, finding the region by a linear search on ID and
	 * leaving the selection as it is if no region matches, and then requests categories.
	 */
	public void onFilterUpdated()
	{
		if (!hasLoaded){
			hasFilterUpdated=true;
		}
		else{
			int stateIndex = this.stateSpinner.getSelectedItemPosition();
			if (activity.getStateFilter()!=stateIndex){
				this.stateSpinner.setSelection(activity.getStateFilter());
			}
			int regionId = getSelectedRegionID();
			if (activity.getRegionFilter()!=regionId){						
				for (int i=0;i<this.regionSpinner.getCount();i++){
					Region r =(Region)this.regionSpinner.getItemAtPosition(i);
					if (r.getID()==activity.getRegionFilter()){
						this.regionSpinner.setSelection(i);
						break;
					}					
				}
			}
			try {
				beginGetCategories();
			}
			catch (Exception ex) {

			}
		}
	}

	private void beginGetCategories(){
		// Goes ahead when loaded or when the fragment isn't visible; only a visible fragment that
		// has not loaded skips.
		if (hasLoaded || !isVisible()){
			String state = getSelectedState();
			int id = getSelectedRegionID();				
			try {
				// The caption reads "Filter: <state item> - <region item>". A null region
				// selection throws here and is caught, leaving the caption unchanged.
				String filterText = "Filter: " + this.stateSpinner.getSelectedItem().toString() + " - " + this.regionSpinner.getSelectedItem().toString();
				this.drawerHandle.setText(filterText);	
				Drawable upArrow = getResources().getDrawable(R.drawable.up_arrow);
				this.drawerHandle.setCompoundDrawablesWithIntrinsicBounds(upArrow, null, upArrow, null);
			}
			catch (Exception ex) {}
						
			// A request starts only when the filter differs from the last completed fetch. Any
			// older task is cancelled first, so two fetches never race to call setCategories.
			if (this.lastState == null || !state.equals(this.lastState) || id != this.lastRegionID){

				if (filterCategoriesTask != null)
					filterCategoriesTask.cancel(true);
				filterCategoriesTask = new FilterCategories();
				filterCategoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}						
		}		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreateView under the same keys.
		outState.putString("lastState", lastState);
		outState.putInt("lastRegionID", lastRegionID);
		outState.putParcelableArrayList(Category.TAG, _categories);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * The category view is added over pnlMain rather than replacing it, so this fragment stays
	 * underneath. The back stack entry makes Back remove it, and the tag lets handleBackPress find
	 * it.
	 */
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		Category category = listAdapter.getItem(position);
		
		FragmentManager fm = activity.getSupportFragmentManager();				
		FragmentTransaction ft = fm.beginTransaction();						
		CategoryFragment catFragment = new CategoryFragment();
		catFragment.setCategory(category);
		ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom);
		ft.add(R.id.pnlMain, catFragment, CategoryFragment.TAG);
		ft.addToBackStack(null);
		ft.commit();		
	}
	/**
	 * An open category view handles Back first, then an open drawer is closed; false leaves Back
	 * to the activity.
	 */
	public boolean handleBackPress(){
		boolean result=false;
		FragmentManager fm = activity.getSupportFragmentManager();								
		if (fm.findFragmentByTag(CategoryFragment.TAG)!=null){
			CategoryFragment myFragment = (CategoryFragment)fm.findFragmentByTag(CategoryFragment.TAG);
			result = myFragment.handleBackPress();
		}
		else if (filterDrawer.isOpened()){
			filterDrawer.animateClose();
			result = true;
		}
		return result;
	}
	public void onCategoriesUpdated(){
		setCategories(activity.getAllCategories());
	}
	/**
	 * Replaces the adapter each time, so list must already exist, which holds only after
	 * onCreateView.
	 */
	private void setCategories(java.util.ArrayList<Category> categories){
		this._categories = categories;
		listAdapter = new CategoryAdapter(activity, R.layout.category_item, categories);
		list.setAdapter(listAdapter);		
	}

	public void onRegionsUpdated(){		
		updateDisplayedRegions();		
	}
	private void updateDisplayedRegions(){
		// Replays a filter change deferred while not loaded, before the regions are rebuilt.
		if (this.hasFilterUpdated){
			onFilterUpdated();
			this.hasFilterUpdated=false;
		}
		java.util.ArrayList<Region> regions = activity.getRegions();
		String state = getSelectedState();		
		java.util.ArrayList<Region> filteredRegions = new java.util.ArrayList<Region>();
		int selectedItemIndex=0;
		
		// For "ALL", the activity's own list is used directly. Otherwise regions with a null state
		// appear under every state. For example, with regions A(state S), B(null) and C(state T)
		// and region filter C, choosing T gives [B, C] and selectedItemIndex 1.
		if (state.equals("ALL")){
			filteredRegions = regions;
			for (Region region : regions) {
				if (region.getID()==activity.getRegionFilter()){
					selectedItemIndex = regions.indexOf(region);
				}			
			}
		}
		else {
			for (Region r : regions) {
				if (r.getState()==null || r.getState().equals(state)){
					filteredRegions.add(r);
					if (r.getID()==activity.getRegionFilter()){
						selectedItemIndex = filteredRegions.size()-1;
					}
				}
			}
		}
		// With no regions, nothing changes and no fetch starts. Index 0 needs no setSelection,
		// because a new adapter already starts at its first item.
		if (regions.size() > 0) {
			hasLoaded=true;						
			ArrayAdapter<Region> adapter = new ArrayAdapter<Region>(activity, android.R.layout.simple_spinner_item, filteredRegions);            	        
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			regionSpinner.setAdapter(adapter);				
			if (selectedItemIndex!=0){			
				regionSpinner.setSelection(selectedItemIndex);
			}
			beginGetCategories();
		}
	}
	
	/**
	 * The spinner position indexes the parallel state_values array; the value "ALL" means no state
	 * filter, both here and in the query.
	 */
	public String getSelectedState(){
		int index = stateSpinner.getSelectedItemPosition();
		String[] items = getResources().getStringArray(R.array.state_values);
		return items[index];
	}	
	/**
	 * 0 means no region is selected, and the query then has no regionId parameter.
	 */
	public int getSelectedRegionID() {
		 Region r = (Region)regionSpinner.getSelectedItem();
		 if (r!=null)
			 return r.getID();
		 return 0;		 
	}

	@SuppressLint("NewApi")
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// setTranslationY needs Honeycomb (API 11), so older devices and empty lists get no
		// header.
		if (listAdapter == null || listAdapter.getCount()==0 || 			
			android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB){
			ParentTitleText.setVisibility(View.GONE);
			return;		
		}
		
		ParentTitleText.setVisibility(View.VISIBLE);
		
		Category firstItem = listAdapter.getItem(firstVisibleItem);				
		// The first visible row is a child, so the header shows its parent's name. If the next row
		// starts a new parent, the header is pushed up as that row approaches.
		if (firstItem.getParentId() != 0){
			// Set parent text
			for (int i=0;i<listAdapter.getCount();i++){
				Category category = listAdapter.getItem(i);
				if (category.getId()==firstItem.getParentId()){
					ParentTitleText.setText(category.getName());
					break;
				}
			}
			Category secondItem = listAdapter.getItem(firstVisibleItem+1);
			if (secondItem.getParentId() ==0){
				View firstChild = list.getChildAt(0);
				int[] location = new int[2];
				firstChild.getLocationOnScreen(location);
				int top =  location[1];
				int[] listLocation = new int[2];
				list.getLocationOnScreen(listLocation);
				int listTop = listLocation[1];
				
				// Calculate the position of the second item
				int titleY =  top - listTop + (firstChild.getHeight() - ParentTitleText.getHeight());				
								
				// Determine the appropriate position of the parent text									
				if (titleY > 0){
					titleY=0;
				}
				else if (titleY * -1 > ParentTitleText.getHeight()){
					titleY=0;
					ParentTitleText.setText(secondItem.getName());
				}
										
				ParentTitleText.setTranslationY(titleY);
			}
			else
			{				
				ParentTitleText.setTranslationY(0);
			}
		}
		else{
			// The first row is a parent. At the very top, the header stays hidden above the list
			// until that row's bottom edge comes within one header height of the list top.
			if (firstVisibleItem==0)
			{				
				View firstChild = list.getChildAt(0);
				if (firstChild!=null){
					int[] location = new int[2];
					firstChild.getLocationOnScreen(location);
					int top =  location[1];
					int[] listLocation = new int[2];
					list.getLocationOnScreen(listLocation);
					int listTop = listLocation[1];
					
					int titleY =  top - listTop + (firstChild.getHeight() - ParentTitleText.getHeight());
					if (titleY >= 0)
						ParentTitleText.setTranslationY(-ParentTitleText.getHeight());				
					else
						ParentTitleText.setTranslationY(0);
				}
			}
			else
				ParentTitleText.setTranslationY(0);
			ParentTitleText.setText(firstItem.getName());						
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	/**
	 * onPreExecute swaps the list for the loading panel, doInBackground fetches and parses, and
	 * onPostExecute groups the result and restores the list.
	 */
	class FilterCategories extends AsyncTask<Void,Void,java.util.ArrayList<Category>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			loadingPanel.setVisibility(View.VISIBLE);			
			list.setVisibility(View.GONE);
		}

		@Override
		protected java.util.ArrayList<Category> doInBackground(Void... params) {
			java.util.ArrayList<Category> categories = new java.util.ArrayList<Category>();
			// For a state value S and region 7 the query is "state=S&regionId=7"; for "ALL" and no
			// region it is empty. It is then substituted into the search URL.
			String query="";
			try {								
				String state =  getSelectedState();
				if (!state.equals("ALL")){
					query="state=" + state;
				}
				int id = getSelectedRegionID();
				if (id!=0){					
					if (query.length()>0)
						query+="&";
					query+="regionId=" + id;
				}
				
				String url = String.format(ServiceURL.GET_CATEGORIES_SEARCH_URL, query);
				HttpGet getMethod = new HttpGet(url);				
				getMethod.addHeader("Accept","application/json");
				getMethod.addHeader("Accept-Encoding","gzip,deflate");
				// ContentEncodingHttpClient decodes gzip or deflate bodies. BasicResponseHandler
				// returns the body as a string and throws for a status of 300 or above.
				HttpClient client = new ContentEncodingHttpClient();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response = client.execute(getMethod,responseHandler);
				JSONArray jCategories = new JSONArray(response);
				for (int i=0;i<jCategories.length();i++){
					JSONObject jCategory = jCategories.getJSONObject(i);
					Category category = new Category(jCategory);					
					categories.add(category);
				}
				// These are recorded only after the response parsed, and not for a cancelled
				// request, so a failed request is retried on the next filter change.
				if (!isCancelled()) {
					lastState=state;
					lastRegionID=id;
				}
			} catch (Exception ex) {
				// Any failure returns the categories parsed before it, often none.
				Log.e(TAG, "Error Reading Offer Data: " + " " + ex.getMessage());
			}
			return categories;
		}

		public void onPostExecute(java.util.ArrayList<Category> result) 
		{						
			filterCategoriesTask=null;			
			loadingPanel.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			
			// An empty result is reported as a connection failure, even when the server answered
			// with an empty array.
			if (result.size() == 0) {
				Toast.makeText(activity, "Connection to server failed", Toast.LENGTH_LONG).show();				
			}
		
			// Parents keep the server's order. Each child with a positive offer count is placed
			// after its parent, in name order among its siblings. Children whose parent is missing
			// from the result, or with no offers, are dropped.
			java.util.ArrayList<Category> parentCategories = new java.util.ArrayList<Category>();
			for (Category category : result) {
				if (category.getParentId()==0)
				{
					parentCategories.add(category);
				}
			}
			
			java.util.ArrayList<Category> allCategories = (java.util.ArrayList)parentCategories.clone();
			
			for (Category category : result) {
				if (category.getParentId()==0)
					continue;
				if (category.getOfferCount()<=0)
					continue;
				for (Category parent : parentCategories) {
					if (parent.getId()==category.getParentId()){						
						boolean insert = false;
						// The scan starts just after the parent and stops at the first row of
						// another group or the first sibling with a greater name. For example, in
						// [P1, a, c, P2], child b of P1 is inserted at index 2. If the parent is
						// the last row, the loop never runs and the child is appended.
						for (int index=allCategories.indexOf(parent)+1;index<allCategories.size();index++){
							Category current = allCategories.get(index);
							if (current.getParentId()!=category.getParentId()){
								allCategories.add(index,category);
								insert=true;
								break;
							}
							else if (current.getName().compareTo(category.getName())>0){
								allCategories.add(index,category);
								insert=true;
								break;
							}
							else if (index==allCategories.size()-1)
							{
								allCategories.add(category);
								insert=true;
								break;
							}
						}
						if (!insert){
							allCategories.add(category);
						}
						break;
					}
				}
			}
					
			setCategories(allCategories);
		}
	}
}
