/*
 * Builds the Android Beam message from MainActivity's state and reads a beamed URI back out of
 * incoming intents. initNfc registers a callback holding the activity when the device has an NFC
 * adapter; when a beam starts, createNdefMessage appends to a fixed prefix the open offer
 * fragment's URI, or else the current page's. MainActivity uses the static readers in onResume.
 */
package au.com.velrerex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;

import au.com.velrerex.fragments.OfferFragment;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class NdefCallback implements NfcAdapter.CreateNdefMessageCallback {
		
	MainActivity activity;
    
    public static void initNfc(Activity activity){
	    // Check for available NFC Adapter
    	NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter != null) {
        	NdefCallback callback = new NdefCallback();
        	// The cast requires initNfc to be given a MainActivity, whose fragment manager and
        	// getNdefUri are used later.
        	callback.activity = (MainActivity)activity;
        	nfcAdapter.setNdefPushMessageCallback(callback, activity);
        }
    }
    
    public static Uri getNfcUri(Intent intent){
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // only the first message and record are read
        NdefMessage msg = (NdefMessage) rawMsgs[0];
        // The payload bytes are decoded with the platform default charset and trimmed before
        // parsing.
        String message = new String(msg.getRecords()[0].getPayload()).trim();
        Uri uri = Uri.parse(message);
        
        return uri;
    }
    
    public static boolean hasNfcMessage(Intent intent){
        return (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()));
    }

	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		String ndefUri = "ats://";
    	FragmentManager fm = activity.getSupportFragmentManager();
		if (fm.findFragmentByTag(OfferFragment.TAG) != null){
			OfferFragment fragment = (OfferFragment)fm.findFragmentByTag(OfferFragment.TAG);
			ndefUri += fragment.getNdefUri();
		}
		else{
			ndefUri += activity.getNdefUri();
		}
		
		// The URI record comes first because getNfcUri reads record 0; the application record asks
		// the receiving device to open the named package.
		NdefRecord[] records = new NdefRecord[2];
		records[0] = NdefRecord.createUri(ndefUri);
        records[1] = NdefRecord.createApplicationRecord("au.com.aussietravelsaver");

        NdefMessage message = new NdefMessage(records);
        return message;
	}
}
