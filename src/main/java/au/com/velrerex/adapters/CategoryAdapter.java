/*
 * Renders a flat list of categories in which entries with parent id 0 appear as heading rows and
 * all others as selectable rows showing a name and an offer count. getView switches between two
 * panels inside one row layout, so a row recycled by the list can change from one kind to the
 * other.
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
import au.com.velrerex.entities.Category;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter<Category> {
    /**
     * Layout resource given to the constructor, inflated only when the list supplies no recycled
     * row.
     */
    int _resourceId;

    public CategoryAdapter(Context context, int textViewResourceId,
                           List<Category> categories) {
        super(context, textViewResourceId, categories);
        _resourceId = textViewResourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) { // need to inflate the view
            row = LayoutInflater.from(getContext()).inflate(_resourceId, parent, false);
        }

        final Category category = getItem(position);

        LinearLayout categoryPanel = (LinearLayout)row.findViewById(R.id.CategoryPanel);
        TextView parentNameText = (TextView)row.findViewById(R.id.ParentNameText);

        // A parent id of 0 marks a heading, and Category's JSON constructor leaves it 0 when
        // ParentID is absent. Each branch sets the visibility of both panels because a recycled
        // row may last have shown the other kind.
        if (category.getParentId() == 0) { // parent
            categoryPanel.setVisibility(View.GONE);
            parentNameText.setVisibility(View.VISIBLE);
            parentNameText.setText(category.getName());
            // The heading is disabled but clickable, so the row takes taps itself instead of
            // acting as a selectable item.
            row.setEnabled(false);
            row.setClickable(true);
        }else{ // category
            categoryPanel.setVisibility(View.VISIBLE);
            parentNameText.setVisibility(View.GONE);

            TextView nameText = (TextView) row.findViewById(R.id.NameText);
            TextView offerCountText = (TextView) row.findViewById(R.id.OfferCountText);

            nameText.setText(category.getName());
            offerCountText.setText(String.valueOf(category.getOfferCount()));

            row.setEnabled(true);
            row.setClickable(false);
        }

        return row;
    }
}
