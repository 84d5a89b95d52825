/*
 * Renders a list that mixes state headings and offers in one row layout. An Offer with id 0 is a
 * heading whose title serves as the state label, and any other offer shows its title and discount
 * benefit. Each branch sets the visibility of both panels, so recycled rows switch cleanly between
 * the two kinds.
 */
package au.com.velrerex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.velrerex.R;
import au.com.velrerex.entities.Offer;

import java.util.List;

public class OfferAdapter extends ArrayAdapter<Offer> {
    int _resourceId;

    public OfferAdapter(Context context, int textViewResourceId,
                           List<Offer> offers) {
        super(context, textViewResourceId, offers);
        _resourceId = textViewResourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) { // need to inflate the view
            row = LayoutInflater.from(getContext()).inflate(_resourceId, parent, false);
        }

        final Offer offer = getItem(position);

        View offerPanel = row.findViewById(R.id.OfferPanel);
        TextView stateText = (TextView)row.findViewById(R.id.StateText);

        // Id 0 marks a heading entry; the row's enabled and clickable flags are left as the layout
        // defines them.
        if (offer.getId() == 0) { // state
            offerPanel.setVisibility(View.GONE);
            stateText.setVisibility(View.VISIBLE);
            stateText.setText(offer.getTitle());
        }else{ // offer
            offerPanel.setVisibility(View.VISIBLE);
            stateText.setVisibility(View.GONE);

            TextView titleText = (TextView) row.findViewById(R.id.TitleText);
            TextView offerText = (TextView) row.findViewById(R.id.DiscountOfferText);

            titleText.setText(offer.getTitle());

            offerText.setText(offer.getDiscountBenefit());
        }

        return row;
    }
}
