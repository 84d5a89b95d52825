/*
 * Shows the details of one offer: a loading panel while no offer is held, then its text, address,
 * an optional HTML long description and contact buttons. The offer comes from setOffer, from saved
 * instance state, or from a background fetch by id. A fetch starts when the activity holds a
 * pending NFC message whose host is "offer" on resume, or when the current offer lacks a long
 * description. The fetched offer goes through setOffer, which redraws only once the view exists,
 * and the activity's NFC message is then cleared.
 */
package au.com.velrerex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import au.com.velrerex.MainActivity;
import au.com.velrerex.R;
import au.com.velrerex.ServiceURL;
import au.com.velrerex.entities.AsyncTask;
import au.com.velrerex.entities.Offer;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.ContentEncodingHttpClient;
import org.json.JSONObject;

public class OfferFragment extends Fragment {

	/**
	 * Set in onAttach; the cast means any other host activity type fails there with a
	 * ClassCastException.
	 */
	MainActivity activity;
	/**
	 * Null until onCreateView inflates it, which is why setOffer checks it before redrawing.
	 */
	ViewGroup layout;
	
	private Offer _offer;
	public static final String TAG = OfferFragment.class.getSimpleName();
	/**
	 * Formatted with the offer id, so id 42 gives "offer?offerId=42", the host and query parameter
	 * that processNfcMessage reads back.
	 */
	public static final String NDEF_URI = "offer?offerId=%d";
	
    /**
     * Safe to call before the view exists; the stored offer is then drawn by onCreateView.
     */
    public void setOffer(Offer offer) {
    	_offer = offer;
    	if (layout != null) {
    		updateLayout();
    	}
    }
    
    /**
     * Requires an offer to be set, since _offer is dereferenced.
     */
    public String getNdefUri() {
    	return String.format(NDEF_URI, _offer.getId());
    }

    /**
     * Looked up again on each updateLayout call that has an offer.
     */
    Button callButton;
    Button emailButton;
    Button websiteButton;
    Button bookButton;
    
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity)activity;
    }
	
    @Override
    public void onResume() {
		super.onResume();
		if(activity.hasNfcMessage())
		{
			processNfcMessage();
		}
    }
    
    private void processNfcMessage() {
		Uri nfcUri = activity.getNfcUri();
		String host = nfcUri.getHost();
		// Messages with any other host are ignored and stay pending in the activity.
		if ("offer".equals(host)) {
			try {
				// A missing offerId makes getQueryParameter return null, and parseInt(null) throws
				// NumberFormatException, so it is handled by the catch below.
				int offerId = Integer.parseInt(nfcUri.getQueryParameter("offerId"));

				// The message is not cleared here; onPostExecute clears it once the fetch
				// finishes.
				new GetOfferDetail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, offerId);
			} catch (NumberFormatException ex) {
				Log.e(TAG, "Invalid offer NFC message: " + ex.getMessage());
				// Cleared so a later onResume does not parse the same bad message again.
				activity.clearNfcMessage();
			}
		}
	}

    /**
     * Requires layout to be inflated, because every view is looked up from it.
     */
    public void updateLayout() {
    	View loadingPanel = layout.findViewById(R.id.LoadingPanel);
    	View detailsPanel = layout.findViewById(R.id.DetailsPanel);
    	if (_offer == null) {
    		// show loading panel
    		loadingPanel.setVisibility(View.VISIBLE);
    		detailsPanel.setVisibility(View.GONE);
    	}
    	else {
    		loadingPanel.setVisibility(View.GONE);
    		detailsPanel.setVisibility(View.VISIBLE);
    		TextView titleText = (TextView)layout.findViewById(R.id.TitleText);
    		TextView shortDescriptionText = (TextView)layout.findViewById(R.id.ShortDescriptionText);
    		TextView discountBenefitText = (TextView)layout.findViewById(R.id.DiscountBenefitText);
    		TextView addressOneText = (TextView)layout.findViewById(R.id.AddressOneText);
    		TextView addressTwoText = (TextView)layout.findViewById(R.id.AddressTwoText);
    		WebView longDescriptionWeb = (WebView)layout.findViewById(R.id.LongDescriptionWeb);
    		TextView inclusionsExclusionsText = (TextView)layout.findViewById(R.id.InclusionsExclusionsText);
    		View callSpacer = layout.findViewById(R.id.CallSpacer);
    		View emailSpacer = layout.findViewById(R.id.EmailSpacer);
    		View websiteSpacer = layout.findViewById(R.id.WebsiteSpacer);
    		
    		
    		callButton = (Button)layout.findViewById(R.id.CallButton);
    		emailButton = (Button)layout.findViewById(R.id.EmailButton);
    		websiteButton = (Button)layout.findViewById(R.id.WebsiteButton);
    		bookButton = (Button)layout.findViewById(R.id.BookButton);
    		
    		titleText.setText(_offer.getTitle());
    		shortDescriptionText.setText(_offer.getShortDescription());
    		discountBenefitText.setText(_offer.getDiscountBenefit());		
    		addressOneText.setText(_offer.getAddress());		
    		// Joins the three parts with single spaces, e.g. suburb "Richmond", state "VIC",
    		// postcode "3121" give "Richmond VIC 3121".
    		addressTwoText.setText(String.format("%s %s %s", _offer.getSuburb(), _offer.getState(), _offer.getPostCode()));
    		String longDescHtml;
    		// The text "null" is treated the same as a missing description, and the web view is
    		// hidden.
    		if ((_offer.getLongDescription() == null) || (_offer.getLongDescription().equals("null"))) {
    			longDescriptionWeb.setVisibility(View.GONE);
    		} else {
    			longDescriptionWeb.setVisibility(View.VISIBLE);
	    		// Percent-encodes the markup before loadData so characters such as '%' and '#' are
	    		// passed as content.
	    		longDescHtml = Uri.encode(_offer.getLongDescription());
	    		longDescriptionWeb.loadData(longDescHtml, "text/html", "ISO-8859-1"); 
    		}

    		inclusionsExclusionsText.setText(_offer.getInclusionsExclusions());
    		
    		// Each button and its spacer are shown or hidden together, so the row keeps even
    		// spacing.
    		if (_offer.getPhoneNumber() != null) {
    			callButton.setVisibility(View.VISIBLE);
    			callSpacer.setVisibility(View.VISIBLE);
	    			callButton.setOnClickListener(new View.OnClickListener() {
	    				@Override
	    				public void onClick(View v) {
	    					Intent callIntent = new Intent(Intent.ACTION_DIAL);
	    					// The listener reads _offer when clicked, so it uses whichever offer
	    					// is current at that time.
	    					callIntent.setData(Uri.parse("tel:"+_offer.getPhoneNumber()));
	    					startActivity(callIntent);
	    				}
	
	    			});
    		} else {
    			callButton.setVisibility(View.GONE);
    			callSpacer.setVisibility(View.GONE);
    		}
    		 
    		if (_offer.getEmail() != null) {
    			emailButton.setVisibility(View.VISIBLE);
    			emailSpacer.setVisibility(View.VISIBLE);
    			emailButton.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        				emailIntent.setType("plain/text");
        				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { _offer.getEmail() });
        				// Subject is the discount text prefixed with "Re: ", e.g. "Re: 20% off".
        				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Re: " + _offer.getDiscountBenefit());
        				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        	            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        			}
        			
        		});
    		} else {
    			emailButton.setVisibility(View.GONE);
    			emailSpacer.setVisibility(View.GONE);
    		}
    			
    		if (_offer.getWebsite() != null) {
    			websiteButton.setVisibility(View.VISIBLE);
    			websiteSpacer.setVisibility(View.VISIBLE);
	    		websiteButton.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
		    			Intent viewIntent = new Intent(Intent.ACTION_VIEW,
		    		                Uri.parse(_offer.getWebsite()));
		    		    startActivity(viewIntent);  
	    			}
	
	    		});
    		} else {
    			websiteButton.setVisibility(View.GONE);
    			websiteSpacer.setVisibility(View.GONE);
    		}
    		
    		// Unlike the other buttons, the book button is never hidden.
    		bookButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Spaces and commas each become a hyphen, so "Spa Day, City" becomes
    				// "Spa-Day--City".
    				String normalisedTitle = _offer.getTitle().replace(" ", "-").replace(",", "-");
					// The URL template takes the id first, then the normalised title.
					String websiteLink = String.format(ServiceURL.VIEW_OFFER_URL, _offer.getId(), normalisedTitle);
	    			Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteLink));
	    		    startActivity(viewIntent);  
    				
    			}
    		});
    		
    	}
    	
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
        Bundle savedInstanceState) {

        if (container == null) {
            // No container to attach to, so no view hierarchy is created.
            return null;
        }

        layout = (ViewGroup)inflater.inflate(R.layout.offer, container, false);
        // A saved offer replaces any offer given through setOffer before the view was created.
        if(savedInstanceState != null) {
        	_offer = savedInstanceState.getParcelable("Offer");
        }
        updateLayout();
        
        // The fetched detail replaces this offer through setOffer when it arrives.
        if (_offer != null) {
	        if ((_offer.getLongDescription() == null) || (_offer.getLongDescription().equals("null"))) {
	        	// Need to get long description
	        	(new GetOfferDetail()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _offer.getId());
	        }
        }
        
        return layout;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Restored in onCreateView under the same key.
    	outState.putParcelable("Offer", _offer);
    }
    
    /**
     * Inner class, so it can call setOffer and reach the attached activity.
     */
    class GetOfferDetail extends AsyncTask<Integer, Void, Offer> {

		@Override
		protected Offer doInBackground(Integer... offerId) {

			// Only the first id passed to execute is used.
			String url = String.format(ServiceURL.GET_OFFER_DETAIL_URL, offerId[0]);
			Offer offer = null;
			
			try
			{
				HttpGet getMethod = new HttpGet(url);
	            getMethod.addHeader("Accept", "application/json");
	            // ContentEncodingHttpClient decompresses gzip or deflate bodies before the handler
	            // reads them.
	            getMethod.addHeader("Accept-Encoding", "gzip,deflate");

	        	HttpClient client = new ContentEncodingHttpClient();
	            ResponseHandler<String> responseHandler = new BasicResponseHandler();
	            // BasicResponseHandler throws for a status of 300 or above, so error replies reach
	            // the catch below.
	            String responseBody = client.execute(getMethod, responseHandler);

	            JSONObject jOffer = new JSONObject(responseBody);
	            offer = Offer.parse(jOffer);
	            	
			} catch(Exception ex) {
				Log.e(TAG, "Error Reading Offer Data:  " + ex.getMessage());
			}
			return offer;

		}

		@Override
    	public void onPostExecute(Offer offer) {
    		try {
    			// A failed fetch keeps the offer already shown
    			if (offer != null)
    				setOffer(offer);
    			// Runs whether or not the fetch succeeded, and also after fetches started from
    			// onCreateView.
    			activity.clearNfcMessage();
    		} catch(Exception ex) {
    			// intentionally blank
    		}
    	}

    }


}
