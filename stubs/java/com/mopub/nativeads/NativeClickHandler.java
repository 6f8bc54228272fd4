package com.mopub.nativeads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for MoPub's click handler (MoPub is not served): a click on a prepared ad view goes to
 * the ad's handleClick.
 */
public class NativeClickHandler {

    public NativeClickHandler(Context context) {
    }

    public void setOnClickListener(View view, final ClickInterface clickInterface) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickInterface.handleClick(v);
            }
        });
    }

    public void clearOnClickListener(View view) {
        view.setOnClickListener(null);
        view.setClickable(false);
    }
}
