/*
 * Hosts the app's tabbed pager and the shared data its fragments read. On a fresh start
 * GetCategories downloads the category list in the background and, when it finishes, starts
 * GetRegions, so the two lists arrive in that order. Each finished task calls back into
 * FragmentAdapter, and onSaveInstanceState lets a recreated activity skip both downloads. Three
 * filter integers are cached in fields and mirrored in default SharedPreferences. onResume routes
 * an incoming Android Beam URI or a ShowPage extra to a page, and offers open as fragments stacked
 * above the pager that the back key closes first.
 */
package au.com.velrerex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import au.com.velrerex.actionbar.ActionBarActivity;
import au.com.velrerex.adapters.FragmentAdapter;
import au.com.velrerex.entities.AsyncTask;
import au.com.velrerex.entities.Category;
import au.com.velrerex.entities.Offer;
import au.com.velrerex.entities.Region;
import au.com.velrerex.fragments.CategoryFragment;
import au.com.velrerex.fragments.OfferFragment;

import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.ContentEncodingHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
	public static final String TAG = MainActivity.class.getSimpleName();
	
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; whether ALL_CATEGORIES is present
	 * alone decides whether all three lists are restored.
	 */
	public static final String ALL_CATEGORIES = "AllCategories";
	public static final String PARENT_CATEGORIES = "ParentCategories";
	public static final String REGIONS = "Regions";

	/**
	 * Cached copies of the preference keys state, regionID and categoryID; setFilterValues
	 * compares against these to decide what to write, so they must stay equal to the stored
	 * values.
	 */
	private int regionFilter;
	private int stateFilter;
	private int categoryFilter;
	
	/**
	 * Empty until loading finishes or saved state restores them; the tasks replace _allCategories
	 * and _regions with new lists rather than filling them in place.
	 */
	ArrayList<Category> _allCategories = new ArrayList<Category>();
	ArrayList<Category> _parentCategories = new ArrayList<Category>();
	ArrayList<Region> _regions = new ArrayList<Region>();

	ViewPager pager;
	FragmentAdapter pagerAdapter;
	TabPageIndicator titleIndicator;
	
	/**
	 * Builds an intent that returns to this activity and asks onResume to scroll to showPage;
	 * CLEAR_TOP closes activities stacked above an existing MainActivity in the task, and a
	 * negative page leaves the pager where it is.
	 */
	public static Intent getIntentForActivity (Context context, int showPage){
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("ShowPage", showPage);
		return intent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Filter fields are filled from preferences before the adapter and its fragments are
		// created below.
		loadFilterValues();
		setHomeButton();
		setContentView(R.layout.main);
		pager = (ViewPager)findViewById(R.id.pager);
		pagerAdapter = new FragmentAdapter(this, getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		titleIndicator = (TabPageIndicator)findViewById(R.id.titles);
		titleIndicator.setViewPager(pager);
		// The listener goes on the indicator rather than the pager, since setViewPager makes the
		// indicator the pager's own listener; the adapter decides what each newly shown page must
		// do.
		titleIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				pagerAdapter.handlePageChange(position);
			}
		});

		// onSaveInstanceState writes these keys only after categories and regions have loaded. If
		// the key is missing, the lists are fetched again.
		if (savedInstanceState!=null && savedInstanceState.containsKey(ALL_CATEGORIES)){
			_allCategories = savedInstanceState.getParcelableArrayList(ALL_CATEGORIES);
			_parentCategories = savedInstanceState.getParcelableArrayList(PARENT_CATEGORIES);
			_regions = savedInstanceState.getParcelableArrayList(REGIONS);
		}
		else{
			// Starts the loading chain: GetRegions is launched only from
			// GetCategories.onPostExecute, so regions are never fetched before categories.
			new GetCategories().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		// The flag defaults to true when never stored, so until something stores false every
		// launch hands over to SplashActivity and finishes this activity; the rest of onCreate
		// still runs.
		if (isFirstStart()){
			showSplashScreen();
		}
		initNFC();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onNewIntent(Intent intent){
    	// onResume gets called after this to handle the intent
    	setIntent(intent);
    }
    
    @Override
    public void onResume(){
    	// An incoming Beam intent takes precedence over ShowPage. The intent keeps its NDEF action
    	// until clearNfcMessage is called, so each resume processes it again.
    	super.onResume();
    	// Check to see that the Activity started due to an Android Beam
    	if (hasNfcMessage()) {
    		processNfcIntent();
    	}
    	else{
    		Intent nIntent = getIntent();
	        int scrollPage = nIntent.getIntExtra("ShowPage", -1);
	        // Example: ShowPage 2 scrolls to the third page and resets the extra to -1, so the
	        // next resume does nothing; ShowPage 1 keeps its value, so each later resume returns
	        // to the map page and enables it again.
	        if (scrollPage >= 0){
	        	pager.setCurrentItem(scrollPage);
	        	if (scrollPage == 1){
	        		// The map page is only loaded once it is shown
	        		pagerAdapter.setMapEnabled(true);
	        	}
	        	else{
	        		// Reset the page back to -1
	        		nIntent.putExtra("ShowPage", -1);
	        		setIntent(nIntent);
	        	}
	        }
    	}
    }
    
    /**
     * Below API 14 this returns false without touching NdefCallback, whose NFC calls need that
     * level.
     */
    public boolean hasNfcMessage(){        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
        	return false;
        }
        else{
        	return NdefCallback.hasNfcMessage(getIntent());
        }		
    }
    
    @TargetApi(9)
    public Uri getNfcUri(){
    	return NdefCallback.getNfcUri(getIntent());
    }

    /**
     * Switching the action away from ACTION_NDEF_DISCOVERED makes hasNfcMessage return false, so
     * later resumes use the ShowPage path instead of replaying the beamed URI.
     */
    public void clearNfcMessage(){
    	Intent nIntent = getIntent();
    	nIntent.setAction(Intent.ACTION_VIEW);
    	setIntent(nIntent);
    }
    
    /**
     * Maps the beamed URI's host to a pager index: browse 0, map 1, search 2; offer and category
     * both open an OfferFragment through showOffer with no offer set, and any other host leaves
     * the screen unchanged.
     */
    private void processNfcIntent() {
    	Uri uri = getNfcUri();
    	if ("browse".equals(uri.getHost())){
    		// Show the Category listview page
    		pager.setCurrentItem(0);
    	}
    	else if ("map".equals(uri.getHost())){
    		// Show the map page
    		pager.setCurrentItem(1);
    	}
    	else if ("search".equals(uri.getHost())){
    		// Show the search page
    		pager.setCurrentItem(2);
    	}
    	else if ("offer".equals(uri.getHost())){
    		// Show an offer
    		showOffer(null);
    	}
    	else if ("category".equals(uri.getHost())){
    		// Show an offer
    		showOffer(null);
    	}
	}
    
    @TargetApi(14)
    private void initNFC(){
    	// NdefCallback is loaded only on API 14 and later, where Beam callbacks exist.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
    	    NdefCallback.initNfc(this);
	    }
    }  
    
    @SuppressLint("NewApi")
	private void setHomeButton(){
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	    	getActionBar().setDisplayHomeAsUpEnabled(true);
	    }
    }
    
    /**
     * Finishing removes this activity from the task, so it is not left underneath the splash
     * screen.
     */
    public void showSplashScreen(){
    	final Intent intent = new Intent(this, SplashActivity.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public boolean isFirstStart(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return prefs.getBoolean("isFirstStart", true);
    }
 
	@Override
	  public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saving nothing while a list is empty makes onCreate fetch again.
	    if (_allCategories != null && _allCategories.size() > 0 && _regions.size() > 0){
		    // All three lists are written together, so the single ALL_CATEGORIES check in onCreate
		    // restores a complete set.
		    outState.putParcelableArrayList(ALL_CATEGORIES, _allCategories);
		    outState.putParcelableArrayList(PARENT_CATEGORIES, _parentCategories);
		    outState.putParcelableArrayList(REGIONS, _regions);
	    }
	    
	  }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK){
	    	//If offer fragment is open, handle as a back action for the offer fragment
	    	FragmentManager fm = getSupportFragmentManager();
	    	if (fm.findFragmentByTag(OfferFragment.TAG) != null){
				fm.popBackStack();
	    		return true;
	    	}
	    	else if (pagerAdapter.handleBackPress(pager.getCurrentItem())){
	    		return true;
	    	}
	    	else if (getSupportFragmentManager().getBackStackEntryCount() == 1){
		        setTitle(R.string.app_name);
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
	}
    
	 @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	//See if there are back fragments to go back to
	        FragmentManager fragmentManager = getSupportFragmentManager();
	        if (fragmentManager.getBackStackEntryCount() > 0){
	        	if (getSupportFragmentManager().getBackStackEntryCount() == 1){
			        setTitle(R.string.app_name);
		    	}
	            fragmentManager.popBackStack();
	        }
	        //going back from the first fragment goes home (opens the splash screen)
	        else{
	        	showSplashScreen();
	        }

	      break;
	    
	    case R.id.menu_buynow:
			startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(ServiceURL.BUY_NOW_URL)));
			break;
	    case R.id.menu_about:
			startActivity(new Intent(MainActivity.this, AboutActivity.class));
	      break;
	    }
	    return super.onOptionsItemSelected(item);
	  }
	 
	public void scrollToPage(int position){
		pager.setCurrentItem(position, true);
	}
	 
	/**
	 * The getters return the fields themselves, not copies, so callers share the lists the tasks
	 * produce.
	 */
	public ArrayList<Category> getAllCategories(){
		return _allCategories;
	}
	 
	public ArrayList<Category> getParentCategories(){
		return _parentCategories;
	}
	 
	public ArrayList<Region> getRegions(){
		return _regions;
	}
	
	private void loadFilterValues(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		stateFilter = prefs.getInt("state", 0);
		regionFilter = prefs.getInt("regionID", 0);
		categoryFilter = prefs.getInt("categoryID", 0);
	}
	
	/**
	 * Writes only the values that differ from the cached fields, commits them synchronously in one
	 * go, then notifies the adapter and any open CategoryFragment. Example: cached (state 2,
	 * region 0, category 5) and a call with (2, 7, 5) stores only regionID 7; repeating that call
	 * finds no change and notifies nobody.
	 */
	public void setFilterValues(int state, int regionID, int categoryID){
		boolean changeMade = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    SharedPreferences.Editor editor = prefs.edit();

	    if (state != stateFilter){
	    	editor.putInt("state", state);
	    	stateFilter = state;
	    	changeMade = true;
	    }

	    if (regionID != regionFilter){
	    	editor.putInt("regionID", regionID);
	    	regionFilter = regionID;
	    	changeMade = true;
	    }

	    if (categoryID != categoryFilter){
	    	editor.putInt("categoryID", categoryID);
	    	categoryFilter = categoryID;
	    	changeMade = true;
	    }

	    if (changeMade){
		    // Commit the edits!
	    	editor.commit();
	    	
	    	pagerAdapter.notifyFilterUpdated();
	    	FragmentManager fm = getSupportFragmentManager();
	    	if (fm.findFragmentByTag(CategoryFragment.TAG) != null){
				CategoryFragment fragment = (CategoryFragment)fm.findFragmentByTag(CategoryFragment.TAG);
				fragment.onFilterUpdated();
			}
	    }
	}
	
	public int getStateFilter(){
		return stateFilter;
	}
	
	public int getRegionFilter(){
		return regionFilter;
	}
	
	public int getCategoryFilter(){
		return categoryFilter;
	}

	/**
	 * Asks the adapter for the URI of whichever page is current; NdefCallback prefixes it when
	 * building a Beam message.
	 */
	public String getNdefUri(){
		return pagerAdapter.getNdefUri(pager.getCurrentItem());
	}
	
	/**
	 * Adds the offer over pnlMain instead of replacing it, tagged so onKeyDown and NdefCallback
	 * can find it, and records the transaction on the back stack so a back press pops it with the
	 * reverse slide.
	 */
	public void showOffer(Offer offer){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		OfferFragment fragment = new OfferFragment();
		fragment.setOffer(offer);
		ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom);
	    ft.add(R.id.pnlMain, fragment, OfferFragment.TAG);
	    ft.addToBackStack(null);
	    ft.commit();
	}
	
	/**
	 * Returns the regions with an All Regions entry at index 0. A failed request or parse is
	 * logged and the list built so far is returned, holding at least that first entry, so
	 * onPostExecute always gets a list.
	 */
	class GetRegions extends AsyncTask<Void, Void, ArrayList<Region>>{

	    @Override
	    protected ArrayList<Region> doInBackground(Void... unused) {
	        ArrayList<Region> regions = new ArrayList<Region>();
	        Region allRegions = new Region("All Regions");
	        regions.add(allRegions);
	        try{
	            HttpGet getMethod = new HttpGet(ServiceURL.GET_REGIONS_URL);
	            getMethod.addHeader("Accept", "application/json");
	            getMethod.addHeader("Accept-Encoding", "gzip,deflate");
	            HttpClient client = new ContentEncodingHttpClient();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				String response = client.execute(getMethod, responseHandler);
			    JSONArray jRegions = new JSONArray(response);
			    for (int i = 0; i < jRegions.length(); i++) {
		        	JSONObject jRegion = jRegions.getJSONObject(i);
		        	Region region = new Region(jRegion);
		        	regions.add(region);
			    }
	        }
	        catch(Exception ex){
	        	Log.e(TAG, "Error Reading Regions:  " + ex.getMessage());
	        }
	        return regions;
	    }	 

	    @Override
	    public void onPostExecute(ArrayList<Region> regions){
	        try{
		        // The field is replaced before notifying so the adapter reads the new list.
		        _regions = regions;
		        pagerAdapter.notifyRegionsUpdated();
	        }
	        catch (Exception ex){
	        }
	    }
	}
	
	/**
	 * Same request shape as GetRegions but with no leading entry; on failure the list is empty or
	 * holds the categories parsed before the error.
	 */
	class GetCategories extends AsyncTask<Void, Void, ArrayList<Category>>{

	    @Override
	    protected ArrayList<Category> doInBackground(Void... unused) {
	        ArrayList<Category> categories = new ArrayList<Category>();
	        try{
	            HttpGet getMethod = new HttpGet(ServiceURL.GET_ALL_CATEGORIES);
	            getMethod.addHeader("Accept", "application/json");
	            getMethod.addHeader("Accept-Encoding", "gzip,deflate");
	            HttpClient client = new ContentEncodingHttpClient();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				String response = client.execute(getMethod, responseHandler);
			    JSONArray jCategories = new JSONArray(response);
			    for (int i = 0; i < jCategories.length(); i++) {
		        	JSONObject jCategory = jCategories.getJSONObject(i);
		        	Category category = new Category(jCategory);
		        	categories.add(category);
			    }
	        }
	        catch(Exception ex){
	        	Log.e(TAG, "Error Reading Offer Data:  " + ex.getMessage());
	        }
	        return categories;
	    }	 

	    // Parent categories get a map pin each; sub-categories with offers are inserted
	    // after their parent, sorted by name
	    @Override
	    public void onPostExecute(ArrayList<Category> categories){
	    	for(Category category : categories){
	    		if (category.getParentId() == 0){
	    			// The pin colour follows how many parents came before this one in server
	    			// order: the first gets aqua, the third (size 2) dark blue, and the twelfth
	    			// and every later parent yellow.
	    			switch(_parentCategories.size()){
					case 0:
						category.setPinResId(R.drawable.map_pin_aqua);
						break;
					case 1:
						category.setPinResId(R.drawable.map_pin_brown);
						break;
					case 2:
						category.setPinResId(R.drawable.map_pin_dark_blue);
						break;
					case 3:
						category.setPinResId(R.drawable.map_pin_green);
						break;
					case 4:
						category.setPinResId(R.drawable.map_pin_light_blue);
						break;
					case 5:
						category.setPinResId(R.drawable.map_pin_lime);
						break;
					case 6:
						category.setPinResId(R.drawable.map_pin_orange);
						break;
					case 7:
						category.setPinResId(R.drawable.map_pin_pink);
						break;
					case 8:
						category.setPinResId(R.drawable.map_pin_purple);
						break;
					case 9:
						category.setPinResId(R.drawable.map_pin_red);
						break;
					case 10:
						category.setPinResId(R.drawable.map_pin_turquiose);
						break;
					case 11:
						category.setPinResId(R.drawable.map_pin_yellow);
						break;
					default:
						category.setPinResId(R.drawable.map_pin_yellow);
						break;

	    			}
	    			_parentCategories.add(category);
	    		}
	    	}	
	    	// A shallow copy: both lists hold the same Category objects, and sub-categories are
	    	// inserted only into _allCategories.
	    	_allCategories = (ArrayList<Category>) _parentCategories.clone();
	    	for(Category category : categories){
	    		// Sub-categories with no offers, or whose parent ID matches no parent, are left
	    		// out of _allCategories.
	    		if (category.getParentId() != 0 && category.getOfferCount() > 0){
	    			for(Category parentCategory :_parentCategories){
	    				if (parentCategory.getId() == category.getParentId()){
	    					boolean inserted = false;
	    					// Scans the rows after the parent and inserts before the first row of
	    					// another group or the first sibling whose name sorts after this one,
	    					// appending at the end otherwise. Example: with [A, A1, B], inserting
	    					// A0 stops at A1 and gives [A, A0, A1, B]; inserting A2 passes A1 and
	    					// stops at B. Names compare with String.compareTo, so case affects
	    					// order.
	    					for (int i = _allCategories.indexOf(parentCategory) + 1; i < _allCategories.size();i++){
									Category currCategory = _allCategories.get(i);
	    						if (currCategory.getParentId()!= category.getParentId()){
	    							_allCategories.add(i, category);
		    						inserted = true;
		    						break;
	    						}
	    						else if (currCategory.getName().compareTo(category.getName()) > 0){
	    							_allCategories.add(i, category);
		    						inserted = true;
		    						break;
	    						}
	    						else if (i == _allCategories.size() - 1){
	    							_allCategories.add(category);
		    						inserted = true;
		    						break;
	    						}
		    				}
	    					// Reached when the parent is the last row, so the loop body never ran.
	    					if (!inserted){
	    						_allCategories.add(category);
	    					}
	    					// Only the first parent with a matching ID receives the sub-category.
	    					break;
	    				}
	    			}
	    		}
	    	}
	    	// Categories are published before regions start loading.
	    	pagerAdapter.notifyCategoriesUpdated();
	    	new GetRegions().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    }
	}
}
