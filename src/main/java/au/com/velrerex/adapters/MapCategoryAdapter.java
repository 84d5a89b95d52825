/*
 * Renders each category as one row with its name and a pin icon that shows whether it is selected.
 * Selected categories use their own pin drawable and the rest share a faded pin. Both branches set
 * the image, so a recycled row never keeps the pin of the category it showed before.
 */
package au.com.velrerex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.velrerex.R;
import au.com.velrerex.entities.Category;

import java.util.List;

public class MapCategoryAdapter extends ArrayAdapter<Category> {
    /**
     * Layout id from the constructor, inflated only when the list hands over no recycled row.
     */
    int _resourceId;

    public MapCategoryAdapter(Context context, int textViewResourceId,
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

        TextView nameText = (TextView)row.findViewById(R.id.NameText);
        ImageView selectBoxImage = (ImageView)row.findViewById(R.id.SelectBoxImage);

        nameText.setText(category.getName());
        if (category.isSelected()){
            selectBoxImage.setImageResource(category.getPinResId());
        }else{
            selectBoxImage.setImageResource(R.drawable.map_pin_faded);
        }

        return row;
    }
}
