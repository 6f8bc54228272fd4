/*
 * Opens a URL in whichever app handles browsable VIEW intents when a view is clicked. The intent
 * is built once in the constructor and reused on every click, and a missing handler is logged as
 * an error rather than thrown.
 */
package com.belbelix.sdk.internal.listeners;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;

import com.belbelix.sdk.logger.Logger;

public class OpenUrlClickListener implements View.OnClickListener {

    @NonNull
    private final Intent intent = new Intent();

    public OpenUrlClickListener(@NonNull String url) {
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        // NEW_TASK lets startActivity work from a context that is not an activity, such as the one
        // a view may return.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public void onClick(@NonNull Context context) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("Cannot open " + intent.toUri(0));
        }
    }

    @Override
    public void onClick(@NonNull View view) {
        this.onClick(view.getContext());
    }
}
