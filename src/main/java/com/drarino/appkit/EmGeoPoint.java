package com.drarino.appkit;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

/**
 * Class representing a geographical point.
 */
public class EmGeoPoint extends EmJsonObject {

  // Data members
  @SerializedName("lat")
  private double _lat;

  @SerializedName("lng")
  private double _lng;

  /**
   * Initialize a new instance of an EmGeoPoint.
   *
   * @param location The geographical location.
   */
  public EmGeoPoint(Location location) {
    // The location must be non-null; both values are copied at construction time.
    _lat = location.getLatitude();
    _lng = location.getLongitude();
  }

  /**
   * Gets the latitude and longitude coordinates as a comma-separated value.
   *
   * @return The latitude and longitude coordinates as a comma-separated value.
   */
  public String getCsv() {
    // Double concatenation always uses '.' as the decimal point whatever the locale, so 1.5 and
    // -2.25 give "1.5,-2.25".
    return _lat + "," + _lng;
  }

  /**
   * Gets the latitude coordinate.
   *
   * @return The latitude coordinate.
   */
  public double getLatitude() {
    return _lat;
  }

  /**
   * Gets the longitude coordinate.
   *
   * @return The longitude coordinate.
   */
  public double getLongitude() {
    return _lng;
  }
}
