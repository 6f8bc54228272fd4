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
  private static AdFilterChain a;

  /**
   * Constructor for singleton behaviour; registers the default filters.
   */
  protected AdFilterChain(){
    // Order matters. ValidAdFilter rejects null ads before InstalledAppFilter calls ad.getType(), which
    // does not check for null.
    b = new LinkedList<>();
    a(new ValidAdFilter());
    a(new InstalledAppFilter());
  }

  /**
   * Return Singleton object instance.
   */
  public static AdFilterChain a(){
    if (a == null){
      a = new AdFilterChain();
    }
    return a;
  }

  /** The filter components in the pipeline */
  private LinkedList<AdFilter> b;

  private void a(AdFilter filter){
    b.add(filter);
  }

  /** Check ad instances against all the filters */
  public final List<Ad> a(List<Ad> ads){
    // with no filters or no ads the input is returned unchanged
    if (b.size() == 0 || ads==null || ads.size()==0)
      return ads;

    // A new list keeps the input order. The unchanged input is returned only in the early-exit
    // cases above.
    List<Ad> filteredAds = new ArrayList<>();
    for(Ad ad:ads){
      boolean accept=true;
      for(AdFilter filter: b){
        if(!filter.a(ad)){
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
