package com.flurry.sdk;

/**
 * Rejects null ads. Accepts any ad with a non-empty i(). Otherwise it requires h and j, a present
 * f, any non-empty g with an http or https prefix, and a getId() not in the BlockedAdIds set.
 */
public final class ValidAdFilter implements AdFilter {
    @Override
    public final boolean accept(Ad ad) {
        if(ad==null){
            return false;
        }
        // A non-empty i() accepts the ad at once, skipping every check below, including the
        // BlockedAdIds set.
        if(ad.i()!=null && !ad.i().isEmpty()){
            return true;
        }

        if(ad.h()==null || ad.h().length()==0)
            return false;

        if(ad.j()==null || ad.j().length()==0)
            return false;

        if (ad.g() != null && ad.g().length()!=0){
            if ( !ad.g().startsWith("http://") && !ad.g().startsWith("https://") )
                return false;
        }

        if(ad.f() == null || ad.f().length() == 0)
            return false;

        if( !ad.f().startsWith("http://") && !ad.f().startsWith("https://") )
            return false;

        // The shared BlockedAdIds instance is created here on first use.
        if(BlockedAdIds.instance == null){
            BlockedAdIds.instance = new BlockedAdIds();
        }
        // ads whose id is contained in the BlockedAdIds set are rejected
        String adId = ad.getId();
        if(adId != null && BlockedAdIds.instance.ids.contains(adId))
            return false;
        return true;
    }

}
