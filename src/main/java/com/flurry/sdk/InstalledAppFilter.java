package com.flurry.sdk;

import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * Implementation of the {@link AdFilter} interface. This implementation ensures
 * that an ad of type 2 does not point to an already installed app.
 */
public final class InstalledAppFilter implements AdFilter {
  /**
   * ad must not be null. In the default chain ValidAdFilter rejects null ads first.
   */
  @Override
  public final boolean accept(Ad ad) {
    // only ads of type 2 are checked
    if( 2 == ad.getType()){
      String packageName = ad.getPackageName();
      boolean isInstalled = false;
      // A null package name counts as not installed, so the ad is accepted.
      if(packageName!=null){
        PackageManager pm = ContextHolder.getInstance().context.getPackageManager();
        try{
          // Throws NameNotFoundException when the package is absent. Reaching the next line means
          // it is installed.
          pm.getPackageInfo(packageName, 0);
          isInstalled = true;
        }catch(NameNotFoundException e){
          // package not installed
        }
      }
      if(isInstalled){
        AdTrackingConfig trackingConfig = AdTracking.getInstance().config;
      }else{
        AdTrackingConfig trackingConfig = AdTracking.getInstance().config;
      }
      if(isInstalled)
        return false;
    }
    return true;
  }
}
