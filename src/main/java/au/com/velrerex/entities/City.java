/*
 * Holds a city or state entry with a name, a state and coordinates, built from a JSON object or
 * unpacked from a Parcel. An entry whose name equals its state stands for the state itself, which
 * CityAdapter shows as a heading.
 */
package au.com.velrerex.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class City implements Parcelable {
    public static final String TAG = City.class.getSimpleName();

    private String _state, _name;
    private double _longitude, _latitude;

    public String getState() { return _state; }
    public String getName() { return _name; }
    public double getLongitude(){ return _longitude; }
    public double getLatitude(){ return _latitude; }

    public void setState(String value) { _state = value; };
    public void setName(String value){ _name = value; }
    public void setLongitude(double value){ _longitude = value; }
    public void setLatitude(double value){ _latitude = value; }

    public City() {
    }

    public City(JSONObject jObject) throws JSONException {
        setName(jObject.getString("Name"));
        setState(jObject.getString("State"));
        setLatitude(jObject.getDouble("Latitude"));
        setLongitude(jObject.getDouble("Longitude"));
    }

    /**
     * True for a state entry whose name and state hold the same label; it throws if the name was
     * never set.
     */
    public boolean isParent(){
        return _name.equals(_state);
    }

    public String toString()
    {
        return _name;
    }

    public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
        public City createFromParcel(Parcel in) {
            return new City(in);
        }

        public City[] newArray(int size) {
            return new City[size];
        }
    };

    /**
     * Field order must match writeToParcel: state, name, then longitude before latitude, which is
     * the reverse of the order the JSON constructor reads them.
     */
    private City(Parcel in) {
        _state = in.readString();
        _name = in.readString();
        _longitude = in.readDouble();
        _latitude = in.readDouble();
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_state);
        out.writeString(_name);
        out.writeDouble(_longitude);
        out.writeDouble(_latitude);
    }

    public int describeContents() {
        return 0;
    }
}
