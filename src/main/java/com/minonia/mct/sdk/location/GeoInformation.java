package com.minonia.mct.sdk.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

public class GeoInformation {
    Location location;
    final Context context;

    public GeoInformation(Context context) {
        this.context = context;
    }

    /**
     * This function finds the last known location of the best enabled
     * provider. It does not try to refine it, as a very precise
     * location is not needed.
     *
     * @return the last known location, or null if none is available
     */
    public Location locate(){
        // Clears any earlier fix first, so a failed lookup leaves the getters returning 0.0
        // instead of a stale position.
        location = null;
        try {
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // Passing true limits the choice to enabled providers; if none is enabled the provider
            // may be null and the lookup below can throw, which the catch turns into a null
            // result.
            String provider = locationManager.getBestProvider(criteria, true);
            location = locationManager.getLastKnownLocation(provider);
        } catch(Exception e){
            // Do nothing as we will not report a location if we can not report a location
        }
        return location;
    }
    /**
     * return latitude of the location,
     *
     * if the location was not succesfully fixed it returns 0.0
     * @return the latitude
     */
    public double getLatitude(){
        // Reads the field set by the last locate() call, so locate() must run first to get
        // anything other than 0.0.
        if (location!=null){
            return location.getLatitude();
        }
        return 0.0;
    }

    /**
     * return longitude of the location,
     *
     * if the location was not succesfully fixed it returns 0.0
     * @return the longitude
     */
    public double getLongitude(){
        if(location!=null){
            return location.getLongitude();
        }
        return 0.0;
    }
}
