/*
 * Holds a region with an id, a name and a state, built from a JSON object, from a name alone, or
 * from a Parcel.
 */
package au.com.velrerex.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Region implements Parcelable {
    private int _id;
    private String _regionName, _state;

    public int getID(){
        return _id;
    }
    public String getRegionName(){
        return _regionName;
    }
    public String getState(){
        return _state;
    }

    public void setID(int value){
        _id = value;
    }
    public void setRegionName(String value){
        _regionName = value;
    }
    public void setState(String value){
        _state = value;
    }

    /**
     * Building from a name alone leaves the id 0 and the state null.
     */
    public Region(String name) {
        _regionName = name;
    }

    /**
     * ID, RegionName and State are all required; a missing key throws JSONException.
     */
    public Region(JSONObject jRegion) throws JSONException {
        this.setID(jRegion.getInt("ID"));
        this.setRegionName(jRegion.getString("RegionName"));
        this.setState(jRegion.getString("State"));
    }

    /**
     * Returns the region name, so any default rendering through toString shows it; it throws if
     * the name is null.
     */
    public String toString()
    {
        return _regionName.toString();
    }

    public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
        public Region createFromParcel(Parcel in) {
            return new Region(in);
        }

        public Region[] newArray(int size) {
            return new Region[size];
        }
    };

    /**
     * Reads id, name and state in the same order writeToParcel writes them.
     */
    private Region(Parcel in) {
        _id = in.readInt();
        _regionName = in.readString();
        _state = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(_id);
        out.writeString(_regionName);
        out.writeString(_state);
    }
}
