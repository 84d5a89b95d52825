/*
 * Runs a search screen for offers: free text from an EditText plus state, region and category
 * spinners whose values mirror a filter held by the host MainActivity. Spinner changes go to the
 * activity through setFilterValues, and the activity calls back into onFilterUpdated,
 * onRegionsUpdated and onCategoriesUpdated, which resync the spinners and may start a search. A
 * search runs in the SearchOffers task, which fetches JSON over HTTP, sorts the offers by state
 * and inserts a title row before each state's group. The list shows that result, while a floating
 * state title follows scrolling above it. The hasLoaded flag, set in onResume and when regions
 * arrive and cleared in onPause, gates both filter writes and searches.
 */
package au.com.velrerex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * The fragment is its own listener for list item clicks, the search button and list scrolling.
 */
public class SearchFragment extends Fragment implements OnItemClickListener, OnClickListener, OnScrollListener
{

    /**
     * Filled by getNdefUri(), e.g. query "surf", state 2, region 5, category 0 gives
     * "search?query=surf&state=2&region=5&category=0"; processNfcMessage reads the same four
     * parameter names back.
     */
    public static final String NDEF_URI = "search?query=%s&state=%d&region=%d&category=%d";

    /**
     * Set in onAttach; every callback that talks to the host goes through this reference.
     */
    MainActivity activity;

    /**
     * True between onResume and onPause, and also set once regions are shown; while false, filter
     * changes are deferred and spinner changes are not written back to the activity.
     */
    private boolean hasLoaded;
    /**
     * Records an onFilterUpdated that arrived while hasLoaded was false, so updateDisplayedRegions
     * can replay it later.
     */
    private boolean hasFilterUpdated;

    /**
     * Parallel arrays from resources: stateNames[i] is the display name for the code in
     * stateValues[i], and a spinner position indexes both.
     */
    String[] stateNames;
    String[] stateValues;

    private ListView list;
    private OfferAdapter listAdapter;

    /**
     * The running search task, or null when none is running; a new search cancels it before
     * starting another.
     */
    SearchOffers searchOffers;
    /**
     * The four last* fields hold the query and filters of the last search that completed.
     * performSearch compares against them to skip repeats, and they are saved and restored with
     * the instance state.
     */
    private String lastSearch;
    private String lastState;
    private int lastRegionID;
    private int lastCategoryID;

    /**
     * The list currently shown, including the inserted state title rows; it is saved in
     * onSaveInstanceState under "Offers".
     */
    private ArrayList<Offer> offers;
    private View loadingPanel;
    private Button searchButton;
    private Button drawerHandle;
    private SlidingDrawer filterDrawer;

    private Spinner stateSpinner;
    private Spinner regionSpinner;
    private Spinner categorySpinner;
    private EditText searchText;
    private TextView stateTitleText;

    OnClickListener onClickListener;

    public void setOnButtonClickListener(OnClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }

    public static final String TAG = SearchFragment.class.getSimpleName();
    View mView;

    /**
     * Takes the filters from the activity rather than the spinners, and the text from the last
     * completed search rather than the edit box; a null lastSearch becomes an empty query
     * parameter.
     */
    public String getNdefUri()
    {
        return String.format(NDEF_URI, lastSearch == null ? "" : Uri.encode(lastSearch),
                activity.getStateFilter(), activity.getRegionFilter(), activity.getCategoryFilter());
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast fails with ClassCastException if the host is not a MainActivity.
        this.activity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.search, container, false);

        // Get State Resources
        stateValues = getResources().getStringArray(R.array.state_values);
        stateNames = getResources().getStringArray(R.array.state_names);

        stateTitleText = (TextView) mView.findViewById(R.id.StateTitleText);

        // Offer list and its listeners
        list = (ListView) mView.findViewById(R.id.list);
        list.setOnItemClickListener(this);
        list.setOnScrollListener(this);

        loadingPanel = mView.findViewById(R.id.LoadingPanel);

        searchText = (EditText) mView.findViewById(R.id.SearchText);

        searchButton = (Button) mView.findViewById(R.id.SearchButton);
        searchButton.setOnClickListener(this);

        filterDrawer = (SlidingDrawer) mView.findViewById(R.id.FilterDrawer);
        drawerHandle = (Button) mView.findViewById(R.id.DrawerHandle);

        stateSpinner = (Spinner) mView.findViewById(R.id.StateSpinner);
        // The activity's state filter is used directly as a spinner position, the same index that
        // getSelectedState uses into state_values.
        stateSpinner.setSelection(activity.getStateFilter());
        stateSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // A state change rebuilds the region list first, so the region read by
                // updateFilter belongs to the new state.
                updateDisplayedRegions();
                updateFilter();
            }

            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        regionSpinner = (Spinner) mView.findViewById(R.id.RegionSpinner);
        regionSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                updateFilter();
            }

            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        categorySpinner = (Spinner) mView.findViewById(R.id.CategorySpinner);
        categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                updateFilter();
            }

            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // State is restored only when an "Offers" key exists; onSaveInstanceState always writes
        // it, even when it holds null, and setOffers then ignores the null list.
        if (savedInstanceState != null && savedInstanceState.containsKey("Offers"))
        {

            lastSearch = savedInstanceState.getString("lastSearch");
            lastState = savedInstanceState.getString("lastState");
            // Falls back to the current field value when the key is absent.
            lastRegionID = savedInstanceState.getInt("lastRegionID", lastRegionID);
            lastCategoryID = savedInstanceState.getInt("lastCategoryID", lastCategoryID);

            ArrayList<Offer> offers = savedInstanceState.getParcelableArrayList("Offers");
            setOffers(offers);

            searchText.setText(savedInstanceState.getString("Search"));

        }

        // Fills the category spinner from whatever categories the activity already holds; when
        // there are none, the spinner is left without an adapter until onCategoriesUpdated.
        updateCategories();

        return mView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Clearing the flag before leaving means filter callbacks that arrive while paused are
        // only recorded in hasFilterUpdated.
        this.hasLoaded = false;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set before the NFC check so a search started from the message is not blocked by the
        // hasLoaded gate.
        hasLoaded = true;

        if (activity.hasNfcMessage())
        {
            processNfcMessage();
        }
    }

    private void processNfcMessage()
    {
        Uri uri = activity.getNfcUri();
        // Only URIs whose host is "search" are handled and cleared; any other pending message
        // stays in the activity.
        if ("search".equals(uri.getHost()))
        {
            String searchString = uri.getQueryParameter("query");
            searchText.setText(searchString);

            // Missing or non-numeric filter parameters leave the filter as it is.
            try
            {
                int state = Integer.parseInt(uri.getQueryParameter("state"));
                int region = Integer.parseInt(uri.getQueryParameter("region"));
                int category = Integer.parseInt(uri.getQueryParameter("category"));

                activity.setFilterValues(state, region, category);
            } catch (NumberFormatException ex)
            {
                Log.e(TAG, "Invalid search NFC message: " + ex.getMessage());
            }

            // Cleared even when the filter numbers failed to parse, so a bad message is not
            // handled again on the next resume.
            activity.clearNfcMessage();
        }
    }

    /**
     * Writes the spinner selections to the activity only while hasLoaded is true and the filter
     * drawer is open. Selections made while the drawer is closed, such as the resync in
     * onFilterUpdated, are not pushed back to the activity.
     */
    private void updateFilter()
    {
        if (hasLoaded && filterDrawer.isOpened())
        {
            activity.setFilterValues(stateSpinner.getSelectedItemPosition(), getSelectedRegionID(),
                    getSelectedCategoryId());
        }
    }

    /**
     * Callback for a changed activity filter. Before the fragment has loaded it only sets
     * hasFilterUpdated; afterwards it moves each spinner that differs from the activity's value
     * and then runs performSearch.
     */
    public void onFilterUpdated()
    {
        if (!hasLoaded)
        {
            hasFilterUpdated = true;
        } else
        {
            // Sync the spinners with the activity's filter, then search
            int selectedState = stateSpinner.getSelectedItemPosition();
            if (activity.getStateFilter() != selectedState)
            {
                stateSpinner.setSelection(activity.getStateFilter());
            }
            int selectedRegionId = getSelectedRegionID();
            if (activity.getRegionFilter() != selectedRegionId)
            {
                // Regions and categories are matched by ID, not position, because the region
                // spinner shows only the regions of the selected state; if no item has the ID, the
                // selection is left unchanged.
                for (int i = 0; i < regionSpinner.getCount(); i++)
                {
                    Region region = (Region) regionSpinner.getItemAtPosition(i);
                    if (region.getID() == activity.getRegionFilter())
                    {
                        regionSpinner.setSelection(i);
                        break;
                    }
                }
            }
            int selectedCategoryId = getSelectedCategoryId();
            if (activity.getCategoryFilter() != selectedCategoryId)
            {
                for (int i = 0; i < categorySpinner.getCount(); i++)
                {
                    Category category = (Category) categorySpinner.getItemAtPosition(i);
                    if (category.getId() == activity.getCategoryFilter())
                    {
                        categorySpinner.setSelection(i);
                        break;
                    }
                }
            }
            try
            {
                performSearch();
            } catch (Exception ex)
            {
            }
        }
    }

    /**
     * Redraws the filter summary on the drawer handle, then starts a SearchOffers task when the
     * text is non-empty and any of the text, state, region or category differs from the last
     * completed search. The task reads the spinners again when it runs.
     */
    private void performSearch()
    {

        // Runs when the fragment has loaded or when it is not visible; a visible fragment that has
        // not loaded yet does nothing here.
        if (hasLoaded || !isVisible())
        {
            String state = getSelectedState();
            String search = searchText.getText().toString().trim();
            int regionID = this.getSelectedRegionID();
            int categoryID = this.getSelectedCategoryId();

            try
            {
                StringBuilder stringBuilder = new StringBuilder();
                // Position 0 of each spinner is treated as no filter and is left out of the label;
                // for categories that position holds the "All Categories" entry added in
                // updateCategories.
                if (stateSpinner.getSelectedItemPosition() != 0)
                {
                    stringBuilder.append(stateSpinner.getSelectedItem());
                }
                if (regionSpinner.getSelectedItemPosition() != 0 && regionSpinner.getSelectedItem() != null)
                {
                    if (stringBuilder.length() != 0)
                    {
                        stringBuilder.append(" - ");
                    }
                    stringBuilder.append(regionSpinner.getSelectedItem());
                }
                if (categorySpinner.getSelectedItemPosition() != 0 && categorySpinner.getSelectedItem() != null)
                {
                    if (stringBuilder.length() != 0)
                    {
                        stringBuilder.append(" - ");
                    }
                    stringBuilder.append(categorySpinner.getSelectedItem());
                }
                // With no filters the label reads "Filter: " plus the content_none string; with a
                // state and a region it reads, for example, "Filter: <state name> - <region
                // name>".
                if (stringBuilder.length() == 0)
                {
                    stringBuilder.append(getString(R.string.content_none));
                }
                String text = "Filter: " + stringBuilder.toString();
                drawerHandle.setText(text);

                Drawable arrowImg = getResources().getDrawable(R.drawable.up_arrow);
                drawerHandle.setCompoundDrawablesWithIntrinsicBounds(arrowImg, null, arrowImg, null);
            } catch (Exception ex)
            {
            }
            // A null lastState means no search has completed yet, so the first non-empty query
            // always runs. Repeating an unchanged search starts nothing and keeps the current
            // list.
            if (lastState == null || !state.equals(lastState) || regionID != lastRegionID
                    || categoryID != lastCategoryID || !search.equals(lastSearch))
            {
                if (!search.equals(""))
                {
                    // Cancels the earlier task so the newest request is the one that records its
                    // filters and fills the list.
                    if (searchOffers != null)
                    {
                        searchOffers.cancel(true);
                    }
                    searchOffers = new SearchOffers();
                    searchOffers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, search);
                }
            }
        }
    }

    /**
     * Returns true when it used the back press to close an open filter drawer, and false when the
     * caller should handle it.
     */
    public boolean handleBackPress()
    {
        if (filterDrawer != null && filterDrawer.isOpened())
        {
            this.filterDrawer.animateClose();
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("lastSearch", lastSearch);
        outState.putString("lastState", lastState);
        outState.putInt("lastRegionID", lastRegionID);
        outState.putInt("lastCategoryID", lastCategoryID);
        // The saved list includes the state title rows, so a restored list keeps its grouping
        // without being rebuilt.
        outState.putParcelableArrayList("Offers", offers);
        outState.putString("Search", searchText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * Called as the search page becomes visible or hidden. On showing with an empty search box it
     * forces the soft keyboard open; on hiding it always closes it.
     */
    public void handlePageChange(boolean visible)
    {
        if (visible)
        {
            if (searchText.getText().toString().equals(""))
            {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        } else
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
    }

    /**
     * A null list is ignored and the current adapter is kept; otherwise a new OfferAdapter
     * replaces the old one.
     */
    private void setOffers(ArrayList<Offer> offers)
    {
        if (offers != null)
        {
            this.offers = offers;
            listAdapter = new OfferAdapter(activity, R.layout.offer_item, offers);
            list.setAdapter(listAdapter);
        }
    }

    public void onCategoriesUpdated()
    {
        updateCategories();
    }

    /**
     * Rebuilds the category spinner from the activity's parent categories, with an "All
     * Categories" entry at position 0, and selects the entry whose ID equals the activity's
     * category filter.
     */
    private void updateCategories()
    {
        // Works on a shallow clone so inserting the "All Categories" entry does not change the
        // activity's own list.
        @SuppressWarnings("unchecked")
        ArrayList<Category> categories = (ArrayList<Category>) activity.getParentCategories().clone();
        // With no categories the existing adapter and selection are kept.
        if (categories.size() != 0)
        {
            Category category = new Category();
            category.setName("All Categories");
            categories.add(0, category);
            ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(activity,
                    android.R.layout.simple_spinner_item, categories);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner.setAdapter(adapter);
            for (int i = 0; i < categories.size(); i++)
            {
                if (categories.get(i).getId() == activity.getCategoryFilter())
                {
                    categorySpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    public void onRegionsUpdated()
    {
        updateDisplayedRegions();
    }

    /**
     * Replays a deferred filter update, then fills the region spinner with the regions for the
     * selected state and runs a search. Regions whose state is null appear under every state.
     */
    private void updateDisplayedRegions()
    {
        // The flag is cleared before the call; if hasLoaded is still false, onFilterUpdated sets
        // it again and the update stays deferred.
        if (hasFilterUpdated)
        {
            hasFilterUpdated = false;
            onFilterUpdated();
        }

        ArrayList<Region> allRegions = activity.getRegions();
        String state = getSelectedState();
        ArrayList<Region> displayedRegions = new ArrayList<Region>();
        int regionSelection = 0;
        // "ALL" is the state code meaning no state filter, so every region is shown.
        if (state.equals("ALL"))
        {
            displayedRegions = allRegions;
            for (Region region : allRegions)
            {
                if (region.getID() == activity.getRegionFilter())
                {
                    regionSelection = allRegions.indexOf(region);
                }
            }
        } else
        {
            for (Region region : allRegions)
            {
                // regionSelection ends on the matching region's index within the filtered list;
                // for example, if the second region kept for this state has the activity's region
                // ID, it becomes 1.
                if (region.getState() == null || region.getState().equals(state))
                {
                    displayedRegions.add(region);
                    if (region.getID() == activity.getRegionFilter())
                    {
                        regionSelection = displayedRegions.size() - 1;
                    }
                }
            }
        }

        // Nothing is shown until the activity has some regions; the first non-empty list also
        // marks the fragment as loaded.
        if (allRegions.size() > 0)
        {
            hasLoaded = true;
            ArrayAdapter<Region> adapter = new ArrayAdapter<Region>(activity, android.R.layout.simple_spinner_item,
                    displayedRegions);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            regionSpinner.setAdapter(adapter);

            // Index 0 is the spinner's default, so it is only set explicitly when the match lies
            // further down.
            if (regionSelection != 0)
            {
                regionSpinner.setSelection(regionSelection);
            }

            // Runs on every region rebuild, including each state change; performSearch skips the
            // request when nothing changed.
            performSearch();
        }
    }

    /**
     * Maps the state spinner position to its code in state_values, so the array must have an entry
     * for every spinner position.
     */
    public String getSelectedState()
    {
        int itemId = stateSpinner.getSelectedItemPosition();
        String[] values = getResources().getStringArray(R.array.state_values);
        return values[itemId];
    }

    /**
     * Returns 0 when no region is selected, and performSearch and SearchOffers also read 0 as no
     * region filter.
     */
    public int getSelectedRegionID()
    {
        Region region = (Region) regionSpinner.getSelectedItem();
        if (region != null)
        {
            return region.getID();
        }
        return 0;
    }

    /**
     * Returns 0 when no category is selected, the same no-filter value used for regions.
     */
    public int getSelectedCategoryId()
    {
        Category category = (Category) categorySpinner.getSelectedItem();
        if (category != null)
        {
            return category.getId();
        }
        return 0;
    }

    /**
     * Opens the tapped offer in an OfferFragment added over the main panel.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Offer offer = listAdapter.getItem(position);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        OfferFragment frag = new OfferFragment();
        frag.setOffer(offer);

        ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom,
                R.anim.slide_out_bottom);
        // Added rather than replaced and put on the back stack, so Back removes the detail and
        // shows this list again with its state intact.
        ft.add(R.id.pnlMain, frag, OfferFragment.TAG);
        ft.addToBackStack(null);
        ft.commit();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    /**
     * Keeps a floating state title above the list showing the state of the group at the top and
     * pushes it up as the next group's title row arrives. Title rows are the list items whose ID
     * is 0.
     */
    @SuppressLint("NewApi")
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // setTranslationY is only available from Honeycomb, so on older devices, or with an empty
        // list, the floating title is hidden.
        if (listAdapter == null || listAdapter.getCount() == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            stateTitleText.setVisibility(View.GONE);
            return;
        } else
        {
            stateTitleText.setVisibility(View.VISIBLE);
            Offer firstOffer = listAdapter.getItem(firstVisibleItem);
            int yOffset;
            // The top visible item is itself a title row.
            if (firstOffer.getId() == 0)
            {
                if (firstVisibleItem == 0)
                {
                    View firstChild = list.getChildAt(0);
                    if (firstChild != null)
                    {
                        int[] location = new int[2];
                        firstChild.getLocationOnScreen(location);
                        int[] listLocation = new int[2];
                        list.getLocationOnScreen(listLocation);
                        // yOffset is the row's top relative to the list plus its height minus the
                        // title's height. At first position, a fully visible row 100 px tall under
                        // a 40 px title gives 0 + 100 - 40 = 60.
                        yOffset = location[1] - listLocation[1] + (firstChild.getHeight() - stateTitleText.getHeight());

                        // While that row's own title is still on screen, the floating title is
                        // moved up by its height out of view so the two do not overlap.
                        if (yOffset >= 0)
                        {
                            stateTitleText.setTranslationY(-stateTitleText.getHeight());
                        } else
                        {
                            stateTitleText.setTranslationY(0);
                        }
                    }
                } else
                {
                    stateTitleText.setTranslationY(0);
                }
                stateTitleText.setText(firstOffer.getTitle());
            } else
            {

                // A normal offer is at the top, so the floating title shows that offer's state
                // name.
                stateTitleText.setText(getStateName(firstOffer.getState()));

                // If the next row starts a new state, the floating title is pushed up by the
                // amount that row overlaps it.
                Offer secondOffer = listAdapter.getItem(firstVisibleItem + 1);
                if (secondOffer.getId() == 0)
                {
                    View firstChild = list.getChildAt(0);

                    int[] location = new int[2];
                    firstChild.getLocationOnScreen(location);
                    int[] listLocation = new int[2];
                    list.getLocationOnScreen(listLocation);
                    // For example, a 100 px first row whose top is 70 px above the list, with a 40
                    // px title, gives -70 + 60 = -10, shifting the title up 10 px.
                    yOffset = location[1] - listLocation[1] + (firstChild.getHeight() - stateTitleText.getHeight());

                    // Positive offsets are clamped to 0 so the title is never pushed down below
                    // its place.
                    if (yOffset > 0)
                    {
                        yOffset = 0;
                    } else if (yOffset * -1 > stateTitleText.getHeight())
                    {
                        // Once the title would be pushed more than its full height, it snaps back
                        // to 0 and shows the next state's name.
                        yOffset = 0;
                        stateTitleText.setText(getStateName(secondOffer.getState()));
                    }
                    stateTitleText.setTranslationY(yOffset);
                } else
                {
                    stateTitleText.setTranslationY(0);
                }
            }
        }

    }

    /**
     * Linear lookup from state code to display name by exact match; an unknown code gives an empty
     * string.
     */
    private String getStateName(String state)
    {
        for (int i = 0; i < stateValues.length; i++)
        {
            if (stateValues[i].equals(state))
            {
                return stateNames[i];
            }
        }
        return "";
    }

    public void onScrollStateChanged(AbsListView view, int scrollState)
    {

    }

    /**
     * Handles the search button only; an empty box starts nothing, and performSearch may still
     * skip an unchanged query.
     */
    public void onClick(View view)
    {
        if (searchText.getText().length() > 0)
        {
            performSearch();
        }
    }

    /**
     * Inner task that reads the fragment's spinners and views directly. It fetches offers for one
     * search term and returns them grouped by state with title rows.
     */
    class SearchOffers extends AsyncTask<String, Void, ArrayList<Offer>>
    {

        /**
         * Blocks a second press of the button and swaps the list for the loading panel until
         * onPostExecute.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            searchButton.setEnabled(false);
            loadingPanel.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }

        /**
         * Builds the request URL from the encoded query and the current filters, downloads and
         * parses the JSON array, orders it by state and inserts title rows. Returns null for an
         * empty term; on any failure it returns whatever had been parsed by then.
         */
        @Override
        protected ArrayList<Offer> doInBackground(String... searchTerms)
        {
            ArrayList<Offer> offers = new ArrayList<Offer>();
            // Only the query text is encoded; the filters are appended as separate parameters,
            // e.g. "fish & chips" in VIC region 5 gives "fish%20%26%20chips&state=VIC&regionId=5".
            String search = Uri.encode(searchTerms[0]);
            // An empty query gives null rather than an empty list.
            if (search.equals(""))
            {
                offers = null;
            } else
            {
                String state = getSelectedState();
                if (!state.equals("ALL"))
                {
                    search += "&state=" + state;
                }
                int regionID = getSelectedRegionID();
                if (regionID != 0)
                {
                    search += "&regionId=" + regionID;
                }
                int categoryID = getSelectedCategoryId();
                if (categoryID != 0)
                {
                    search += "&categoryId=" + categoryID;
                }
                // The assembled query string fills the single placeholder in the service's search
                // URL.
                String url = String.format(ServiceURL.GET_OFFERS_BY_SEARCH_URL, search);

                try
                {
                    HttpGet getMethod = new HttpGet(url);
                    getMethod.addHeader("Accept", "application/json");
                    getMethod.addHeader("Accept-Encoding", "gzip,deflate");

                    // This client decodes gzip or deflate responses, matching the Accept-Encoding
                    // header above; BasicResponseHandler returns the body as a string.
                    HttpClient client = new ContentEncodingHttpClient();
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String response = client.execute(getMethod, responseHandler);

                    // The response must be a JSON array of offer objects; anything else throws and
                    // ends up in the catch below.
                    JSONArray jOffers = new JSONArray(response);
                    for (int i = 0; i < jOffers.length(); i++)
                    {
                        JSONObject jOffer = jOffers.getJSONObject(i);
                        Offer offer = Offer.parse(jOffer);
                        // Insertion sort by state: each offer goes before the first offer whose
                        // state sorts after it, so offers with the same state keep their server
                        // order. For example, inserting QLD into [NSW, VIC] puts it at index 1.
                        boolean inserted = false;
                        for (int j = 0; j < offers.size(); j++)
                        {
                            if (offers.get(j).getState().compareTo(offer.getState()) > 0)
                            {
                                offers.add(j, offer);
                                inserted = true;
                                break;
                            }
                        }
                        if (!inserted)
                        {
                            offers.add(offer);
                        }
                    }

                    // Inserts a title row at each point where the state changes, so [NSW a, NSW b,
                    // VIC c] becomes [NSW title, a, b, VIC title, c].
                    String currentState = "";
                    Offer titleOffer;
                    String[] values = getResources().getStringArray(R.array.state_values);
                    String[] names = getResources().getStringArray(R.array.state_names);
                    for (int i = 0; i < offers.size(); i++)
                    {
                        if (!offers.get(i).getState().equals(currentState))
                        {
                            currentState = offers.get(i).getState();
                            titleOffer = new Offer();
                            for (int j = 0; j < values.length; j++)
                            {
                                if (values[j].equalsIgnoreCase(currentState))
                                {
                                    titleOffer.setTitle(names[j]);
                                    break;
                                }
                            }
                            // After the insert, index i+1 holds the offer that triggered it, whose
                            // state now equals currentState, so each state gets exactly one title
                            // row. The title is looked up case-insensitively and stays unset if no
                            // code matches.
                            offers.add(i, titleOffer);
                        }
                    }
                    // Recorded only after a successful parse of a request that was not cancelled,
                    // so a failed request is retried when the same search is run again.
                    if (!isCancelled())
                    {
                        lastSearch = searchTerms[0];
                        lastState = state;
                        lastRegionID = regionID;
                        lastCategoryID = categoryID;
                    }
                } catch (Exception ex)
                {
                    Log.e(TAG, "Error Reading Offer Data:  " + ex.getMessage());
                }
            }
            return offers;
        }

        /**
         * Runs on the UI thread with the task's result; it restores the button, loading panel and
         * list, then shows the new offers.
         */
        public void onPostExecute(ArrayList<Offer> offers)
        {
            // Cleared first so the next performSearch has no finished task to cancel.
            searchOffers = null;
            searchButton.setEnabled(true);
            loadingPanel.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            if (offers.size() == 0)
            {
                Toast.makeText(activity, R.string.toast_no_offers, Toast.LENGTH_LONG).show();
            }
            if (offers != null)
            {
                setOffers(offers);
            }
        }
    }

}
