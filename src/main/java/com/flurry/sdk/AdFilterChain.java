package com.flurry.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements a chain of {@link AdFilter}s
 * A given Ad has to pass all the filters for acceptance
 */
public final class AdFilterChain {
  private static AdFilterChain instance;

  /**
   * Constructor for singleton behaviour; registers the default filters.
   */
  protected AdFilterChain(){
    // Order matters. ValidAdFilter rejects null ads before InstalledAppFilter calls ad.getType(), which
    // does not check for null.
    filters = new LinkedList<>();
    addFilter(new ValidAdFilter());
    addFilter(new InstalledAppFilter());
  }

  /**
   * Return Singleton object instance.
   */
  public static AdFilterChain getInstance(){
    if (instance == null){
      instance = new AdFilterChain();
    }
    return instance;
  }

  /** The filter components in the pipeline */
  private LinkedList<AdFilter> filters;

  private void addFilter(AdFilter filter){
    filters.add(filter);
  }

  /** Check ad instances against all the filters */
  public final List<Ad> filter(List<Ad> ads){
    // with no filters or no ads the input is returned unchanged
    if (filters.size() == 0 || ads==null || ads.size()==0)
      return ads;

    // A new list keeps the input order. The unchanged input is returned only in the early-exit
    // cases above.
    List<Ad> filteredAds = new ArrayList<>();
    for(Ad ad:ads){
      boolean accept=true;
      for(AdFilter filter: filters){
        if(!filter.accept(ad)){
          accept=false;
          // The first rejecting filter ends checks for this ad, so later filters are not called.
          break;
        }
      }
      if(accept)
        filteredAds.add(ad);
    }

    return filteredAds;
  }
}
