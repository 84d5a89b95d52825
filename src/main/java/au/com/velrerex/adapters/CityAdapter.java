/*
 * Renders cities as a list that mixes state headings with selectable city rows, reusing the panels
 * of the category row layout. A city whose name equals its state is drawn as a heading, the same
 * test as City.isParent. Any other city shows only its name, with the offer count hidden.
 */
package au.com.velrerex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.velrerex.R;
import au.com.velrerex.entities.City;

import java.util.List;

public class CityAdapter extends ArrayAdapter<City> {
    /**
     * Layout id from the constructor, inflated only when no recycled row is supplied.
     */
    int _resourceId;

    public CityAdapter(Context context, int textViewResourceId,
                           List<City> cities) {
        super(context, textViewResourceId, cities);
        _resourceId = textViewResourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) { // need to inflate the view
            row = LayoutInflater.from(getContext()).inflate(_resourceId, parent, false);
        }

        final City city = getItem(position);

        LinearLayout categoryPanel = (LinearLayout)row.findViewById(R.id.CategoryPanel);
        TextView parentNameText = (TextView)row.findViewById(R.id.ParentNameText);

        // Both branches set the visibility of both panels, since a recycled row may last have
        // shown the other kind.
        if (city.getState().equals(city.getName())) { // parent
            categoryPanel.setVisibility(View.GONE);
            parentNameText.setVisibility(View.VISIBLE);
            parentNameText.setText(city.getName());
            // Headings are disabled yet clickable, so taps on them are consumed by the row rather
            // than handled as a selection.
            row.setEnabled(false);
            row.setClickable(true);
        }else{ // city
            categoryPanel.setVisibility(View.VISIBLE);
            parentNameText.setVisibility(View.GONE);

            TextView nameText = (TextView) row.findViewById(R.id.NameText);
            TextView offerCountText = (TextView) row.findViewById(R.id.OfferCountText);

            nameText.setText(city.getName());
            // Only the count is hidden; the name text stays in the visible panel.
            offerCountText.setVisibility(View.GONE); // hide this for cities

            row.setEnabled(true);
            row.setClickable(false);
        }

        return row;
    }
}
