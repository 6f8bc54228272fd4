package com.flurry.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements a chain of {@link cq}s
 * A given Ad has to pass all the filters for acceptance
 */
public final class cr {
  private static cr a;

  /**
   * Constructor for singleton behaviour; registers the default filters.
   */
  protected cr(){
    // Order matters. cs rejects null ads before ct calls ad.b(), which does not check for null.
    b = new LinkedList<>();
    a(new cs());
    a(new ct());
  }

  /**
   * Return Singleton object instance.
   */
  public static cr a(){
    if (a == null){
      a = new cr();
    }
    return a;
  }

  /** The filter components in the pipeline */
  private LinkedList<cq> b;

  private void a(cq filter){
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
      for(cq filter: b){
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
