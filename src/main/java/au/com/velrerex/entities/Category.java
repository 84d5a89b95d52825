/*
 * Holds one offer category read from a JSON object, with a parent id that the list adapters use to
 * tell headings (0) from child categories. It also carries map display state: a pin drawable id, a
 * pin image and a selected flag. The class is a Parcelable that writes and reads its fields in one
 * fixed order.
 */
package au.com.velrerex.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.BitmapDescriptor;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Parcelable {
    public static final String TAG = Category.class.getSimpleName();

    private int _id, _parentId;
    private String _code, _name;
    private int _offerCount;
    private int _pinResId;
    /**
     * Exists only in memory: writeToParcel skips it, so a Category rebuilt from a parcel has a
     * null pin image until setPinImage is called.
     */
    private BitmapDescriptor _pinImage;
    private boolean _isSelected;

    public int getId(){
        return _id;
    }
    public int getParentId(){
        return _parentId;
    }
    public String getCode(){
        return _code;
    }
    public String getName(){
        return _name;
    }
    public int getOfferCount() { return _offerCount; }
    public int getPinResId() { return _pinResId; }
    public BitmapDescriptor getPinImage() { return _pinImage; }
    public boolean isSelected() { return _isSelected; }

    public void setId(int value){
        _id = value;
    }
    public void setParentId(int value){
        _parentId = value;
    }
    public void setCode(String value){
        _code = value;
    }
    public void setName(String value){
        _name = value;
    }
    public void setOfferCount(int value) { _offerCount = value; }
    public void setPinResId(int value) { _pinResId = value; }
    public void setPinImage(BitmapDescriptor value) { _pinImage = value; }
    public void setSelected(boolean value) { _isSelected = value; }

    public Category() {
    }

    public Category(JSONObject jCategory) throws JSONException {
        setId(jCategory.getInt("ID"));
        // ParentID is optional. If it is missing or not an integer, the exception is swallowed and
        // the parent id stays 0, which makes this category a heading row. The other keys throw
        // JSONException when absent.
        try {
            setParentId(jCategory.getInt("ParentID"));
        }catch (Exception e){
            // do nothing
        }
        setCode(jCategory.getString("Code"));
        setName(jCategory.getString("Name"));
        setOfferCount(jCategory.getInt("OfferCount"));
    }

    /**
     * Returns the name, which is the text a plain ArrayAdapter shows for this object.
     */
    public String toString()
    {
        return _name;
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: five ints (the last is the selected flag as
     * 1 or 0), then code and name. Changing one side without the other scrambles every field that
     * follows.
     */
    private Category(Parcel in) {
        _id = in.readInt();
        _parentId = in.readInt();
        _offerCount = in.readInt();
        _pinResId = in.readInt();
        _isSelected = in.readInt() == 1;
        _code = in.readString();
        _name = in.readString();
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(_id);
        out.writeInt(_parentId);
        out.writeInt(_offerCount);
        out.writeInt(_pinResId);
        out.writeInt(_isSelected ? 1 : 0);
        out.writeString(_code);
        out.writeString(_name);
    }

    public int describeContents() {
        return 0;
    }
}
