/*
 * Holds a map point as longitude and latitude plus address parts, and converts it to and from a
 * JSON object with the keys lng, lat, address, district and city.
 */
package com.teldenia.app.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoPoint {
	public double lng;
	public double lat;

	public String street;
	public String city;
	public String address;
	public String district;

    public GeoPoint(double lng, double lat) {
    	this.lng = lng;
    	this.lat = lat;
    	
		street = "";
		district = "";
		city = "";
		address = "";
    }
    
    public GeoPoint() {
    	this(0.,0.);
    }

    /**
     * Both coordinates must be above 10, so the default point at 0,0 counts as invalid.
     */
    public boolean isValid() {
    	return (lng > 10.) && (lat > 10.);
    }
    
    /**
     * lng and lat are required: if either is missing, the stack trace is printed and null is
     * returned. Each text field falls back to an empty string on its own. street is read from the
     * address key.
     */
    public static GeoPoint fromJson(JSONObject json) {
    	GeoPoint gp = null;
    	try {
			gp = new GeoPoint(json.getDouble("lng"),json.getDouble("lat"));

			try {
				gp.street = json.getString("address");
			}catch(JSONException e) {
				gp.street = "";
			}
			try {
				gp.district = json.getString("district");
			}catch(JSONException e) {
				gp.district = "";
			}
			try {
				gp.city = json.getString("city");
			}catch(JSONException e) {
				gp.city = "";
			}
			try {
				gp.address = json.getString("address");
			}catch(JSONException e) {
				gp.address = "";
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gp;
    	
    }
    
    /**
     * Returns null instead of a partial object if any put fails.
     */
    public JSONObject toJson() {
    	JSONObject res = new JSONObject();
    	try {
			res.put("lng", lng);
			res.put("lat", lat);
			res.put("address", street);
			res.put("district", district);
			res.put("city", city);
			res.put("address", address);
		} catch (JSONException e) {
			res = null;
			e.printStackTrace();
		}
    	return res;
    	
    }
    
    /**
     * A non-empty address wins; otherwise the parts are joined with no separator as city,
     * district, street.
     */
    public String getAddress() {
    	if ( address.length() > 0) {
    		return address;
    	} else {
    		return city + district + street;
    	}
    }
}
