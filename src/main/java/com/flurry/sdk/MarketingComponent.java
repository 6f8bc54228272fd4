package com.flurry.sdk;

import android.content.Context;

/**
 * A part of the marketing SDK that FlurryAgent initialises when it is built.
 */
public interface MarketingComponent {
    void init(Context context) throws MarketingException;
}
