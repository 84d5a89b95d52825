/*
 * Supplies the three pages of a view pager and keeps a reference to each page's fragment so the
 * hosting screen can forward events to them. Positions 0, 1 and 2 stand for browse, map and search
 * in every method. Fragments are created lazily in getItem, or captured in instantiateItem when
 * the pager restores them. Each forwarding method checks for null because a page may not have a
 * fragment yet.
 */
package au.com.velrerex.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import au.com.velrerex.R;
import au.com.velrerex.fragments.BrowseFragment;
import au.com.velrerex.fragments.MapFragment;
import au.com.velrerex.fragments.SearchFragment;

public class FragmentAdapter extends FragmentStatePagerAdapter {

    /**
     * One slot per page, indexed by pager position; its length fixes the page count at three, and
     * a position outside 0 to 2 throws an index exception wherever this array is read directly.
     */
    Fragment[] fragments = new Fragment[3];
    /**
     * Page titles, read from string resources once in the constructor and stored in the same
     * position order.
     */
    String[] titles = new String[3];

    public FragmentAdapter(Context context, FragmentManager fm) {
        super(fm);

        titles[0] = context.getResources().getString(R.string.tab_browse);
        titles[1] = context.getResources().getString(R.string.tab_map);
        titles[2] = context.getResources().getString(R.string.tab_search);
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the cached fragment, so repeated calls never replace a page that other methods
        // already forward events to.
        if (fragments[position] != null)
            return fragments[position];

        switch (position){
            case 0:
                fragments[0] = new BrowseFragment();
                break;
            case 1:
                fragments[1] = new MapFragment();
                break;
            case 2:
                fragments[2] = new SearchFragment();
                break;
        }

        return fragments[position];
    }

    /**
     * Also keeps the fragments that the pager brings back from saved state without calling getItem.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        fragments[position] = (Fragment) super.instantiateItem(container, position);
        return fragments[position];
    }

    @Override
    public String getPageTitle(int position) {
        return titles[position];
    }

    public void setMapEnabled(boolean value){
        if (fragments[1] != null) {

        }
    }

    /**
     * Forwards a category change to each of the three pages that currently has a fragment.
     */
    public void notifyCategoriesUpdated(){
        if (fragments[0] != null){
            BrowseFragment browse = (BrowseFragment)fragments[0];
            browse.onCategoriesUpdated();
        }

        if (fragments[1] != null){
            MapFragment map = (MapFragment)fragments[1];
            map.onCategoriesUpdated();
        }

        if (fragments[2] != null){
            SearchFragment search = (SearchFragment)fragments[2];
            search.onCategoriesUpdated();
        }
    }

    /**
     * Region changes go only to the browse and search pages; the map page is not notified.
     */
    public void notifyRegionsUpdated(){
        if (fragments[0] != null){
            BrowseFragment browse = (BrowseFragment)fragments[0];
            browse.onRegionsUpdated();
        }

        if (fragments[2] != null){
            SearchFragment search = (SearchFragment)fragments[2];
            search.onRegionsUpdated();
        }
    }

    /**
     * Lets the visible page consume the back press. It returns false when that page has no
     * fragment yet or the position is not 0 to 2, which leaves the press unhandled.
     */
    public boolean handleBackPress(int position){
        boolean ret = false;
        switch (position){
            case 0:
                if (fragments[0] != null) {
                    BrowseFragment browse = (BrowseFragment) fragments[0];
                    ret = browse.handleBackPress();
                }
                break;
            case 1:
                if (fragments[1] != null) {
                    MapFragment map = (MapFragment) fragments[1];
                    ret = map.handleBackPress();
                }
                break;
            case 2:
                if (fragments[2] != null) {
                    SearchFragment search = (SearchFragment) fragments[2];
                    ret = search.handleBackPress();
                }
                break;

        }
        return ret;
    }

    /**
     * Tells the search page whether it is now the current page: true only for position 2 and false
     * for browse or map. Nothing happens if search has no fragment yet.
     */
    public void handlePageChange(int position){
        if (fragments[2] != null){
            SearchFragment search = (SearchFragment)fragments[2];
            search.handlePageChange(position == 2);
        }
    }

    /**
     * Filter changes reach only browse and search, the same as region changes.
     */
    public void notifyFilterUpdated(){
        if (fragments[0] != null){
            BrowseFragment browse = (BrowseFragment)fragments[0];
            browse.onFilterUpdated();
        }
        if (fragments[2] != null){
            SearchFragment search = (SearchFragment)fragments[2];
            search.onFilterUpdated();
        }
    }

    /**
     * Asks the page at this position for its NDEF URI. An empty string comes back when that page
     * has no fragment yet or the position is outside 0 to 2.
     */
    public String getNdefUri(int position) {
        switch (position){
            case 0:
                if (fragments[0] != null) {
                    BrowseFragment browse = (BrowseFragment) fragments[0];
                    return browse.getNdefUri();
                }
                break;
           case 1:
                if (fragments[1] != null) {
                    MapFragment map = (MapFragment) fragments[1];
                    return map.getNdefUri();
                }
                break;
            case 2:
                if (fragments[2] != null) {
                    SearchFragment search = (SearchFragment) fragments[2];
                    return search.getNdefUri();
                }
                break;
        }
        return "";
    }
}
