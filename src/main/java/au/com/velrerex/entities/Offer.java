/*
 * Holds one discount offer, built from a JSON object by parse and passed between Android
 * components as a Parcelable. parse copies most fields straight from JSON keys and uses regular
 * expressions to pull phone, email and website out of one free-text ContactDetails field. Beyond
 * the JSON data it carries a point, a new-point flag and an offset, and all three survive
 * parcelling.
 */
package au.com.velrerex.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Offer implements Parcelable {
    public static final String TAG = Offer.class.getSimpleName();

    /**
     * Starts true for every new or parsed offer. setOldPoint is the only way to clear it, and the
     * parcel carries its value across.
     */
    private boolean _newPoint = true;
    private int _id, _categoryId;
    private String _title, _discountBenefit, _shortDescription, _longDescription, _address, _suburb, _state, _postCode, _phoneNumber, _website, _email, _inclusionsExclusions;
    private LatLng _point;
    /**
     * Not set by parse; it stays 0 until setOffset is called and is parcelled with the other
     * fields.
     */
    private double _offset;

    public Offer(){
    }

    public int getId() { return _id; }

    public int getCategoryId() { return _categoryId; }

    public String getTitle() {
        return _title;
    }

    public String getDiscountBenefit() {
        return _discountBenefit;
    }

    public String getShortDescription()  { return _shortDescription; }

    public String getLongDescription()  { return _longDescription; }

    public String getAddress() {
        return _address;
    }

    public String getSuburb() {
        return _suburb;
    }

    public String getState() {
        return _state;
    }

    public String getPostCode()  { return _postCode; }

    public String getPhoneNumber() {
        return _phoneNumber;
    }

    public String getEmail() {
        return _email;
    }

    public String getWebsite() {
        return _website;
    }

    public String getInclusionsExclusions() { return _inclusionsExclusions;  }

    public void setId(int value) {
        _id = value;
    }

    public void setCategoryId(int categoryId) { _categoryId = categoryId; }

    public void setTitle(String value) { _title = value; }

    public void setDiscountBenefit(String value) { _discountBenefit = value; }

    public void setShortDescription(String value)  { _shortDescription = value; }

    public void setLongDescription(String value)  { _longDescription = value; }

    public void setAddress(String value) {
        _address = value;
    }

    public void setSuburb(String value) { _suburb = value; }

    public void setState(String value) {
        _state = value;
    }

    public void setPostCode(String value) { _postCode = value; }

    public void setPhoneNumber(String value) {
        _phoneNumber = value;
    }

    public void setEmail(String value) { _email = value; }

    public void setWebsite(String value) { _website = value; }

    public void setInclusionsExclusions(String value)   { _inclusionsExclusions = value; }

    public LatLng getPoint() { return _point; }

    public void setPoint(LatLng value) {
        _point = value;
    }

    public boolean isNewPoint() {
        return _newPoint;
    }

    public double getOffset() { return _offset; }

    public void setOldPoint(){
        _newPoint = false;
    }

    public void setOffset(double value){
        _offset = value;
    }

    /**
     * Every key read with getString, getInt or getDouble is required and throws JSONException if
     * absent. Phone, email and website are optional and stay null when their pattern does not
     * match.
     */
    public static Offer parse(JSONObject jOffer) throws JSONException {

        Offer offer = new Offer();
        offer.setId(jOffer.getInt("ID"));
        offer.setCategoryId(jOffer.getInt("CategoryId"));
        offer.setTitle(jOffer.getString("Title"));
        offer.setDiscountBenefit(jOffer.getString("DiscountBenefit"));

        offer.setShortDescription(jOffer.getString("ShortDescription"));
        offer.setLongDescription(jOffer.getString("LongDescription"));
        offer.setAddress(jOffer.getString("Address"));
        offer.setSuburb(jOffer.getString("SuburbTown"));
        offer.setState(jOffer.getString("State"));
        offer.setPostCode(jOffer.getString("Postcode"));
        offer.setInclusionsExclusions(jOffer.getString("InclusionsExclusions"));

        String contactDetails = jOffer.getString("ContactDetails");

        // DOTALL lets .* span line breaks, and matches() needs the whole text to fit, so the
        // greedy leading .* settles on the last Phone: label. The capture takes only digits and
        // spaces: for Phone: 12 34 followed by a line break and Email:, the phone is 12 34. A
        // space between the digits and a following non-digit stays in the value.
        Pattern p = Pattern.compile(".*Phone: ([0-9 ]+).*", Pattern.DOTALL);
        Matcher m = p.matcher(contactDetails);
        if(m.matches()) {
            offer.setPhoneNumber(m.group(1));
        }

        // Email and website take the run of non-whitespace characters after their labels, so any
        // punctuation up to the next space or line break is kept.
        p = Pattern.compile(".*Email: ([\\S]+).*",Pattern.DOTALL);
        m = p.matcher(contactDetails);
        if(m.matches()) {
            offer.setEmail(m.group(1));
        }

        p = Pattern.compile(".*Website: ([\\S]+).*",Pattern.DOTALL);
        m = p.matcher(contactDetails);
        if(m.matches()) {
            offer.setWebsite(m.group(1));
            if (!offer.getWebsite().startsWith("http"))
                offer.setWebsite("http://" + offer.getWebsite());
        }

        double latitude = jOffer.getDouble("Latitude");
        double longitude = jOffer.getDouble("Longitude");
        offer.setPoint(new LatLng(latitude, longitude));

        return offer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeInt(_categoryId);
        dest.writeString(_title);
        dest.writeString(_discountBenefit);
        dest.writeString(_shortDescription);
        dest.writeString(_longDescription);
        dest.writeString(_address);
        dest.writeString(_suburb);
        dest.writeString(_state);
        dest.writeString(_postCode);
        dest.writeString(_phoneNumber);
        dest.writeString(_website);
        dest.writeString(_email);
        dest.writeString(_inclusionsExclusions);
        // A missing point is written as latitude and longitude 0, so after unparcelling it becomes
        // a point at 0,0 rather than null.
        dest.writeDouble(_point == null ? 0 : _point.latitude);
        dest.writeDouble(_point == null ? 0 : _point.longitude);
        dest.writeInt(_newPoint ? 1 : 0);
        dest.writeDouble(_offset);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The two coordinate reads run
     * left to right, latitude then longitude, which matches the LatLng constructor's arguments.
     */
    public Offer(Parcel in) {
        this();

        _id = in.readInt();

        _categoryId = in.readInt();

        _title = in.readString();
        _discountBenefit = in.readString();

        _shortDescription = in.readString();
        _longDescription = in.readString();
        _address = in.readString();
        _suburb = in.readString();
        _state = in.readString();
        _postCode = in.readString();
        _phoneNumber = in.readString();
        _website = in.readString();
        _email = in.readString();
        _inclusionsExclusions = in.readString();

        _point = new LatLng(in.readDouble(), in.readDouble());
        _newPoint = in.readInt() == 1;
        _offset = in.readDouble();
    }

    public static final Parcelable.Creator<Offer> CREATOR = new Parcelable.Creator<Offer>() {
        @Override
        public Offer createFromParcel(Parcel source) {
            return new Offer(source);
        }

        @Override
        public Offer[] newArray(int size) {
            return new Offer[size];
        }
    };
}
