package com.flurry.sdk;

/**
 * Ad filter component.
 * Implement this interface to add filter definitions into the filtering system
 */
public interface AdFilter {
  /**
   * Determine whether an Ad is acceptable or not
   * @param ad The ad to determine acceptance of
   * @return True if the ad is acceptable, false otherwise.
   */
  boolean accept(Ad ad);
}
