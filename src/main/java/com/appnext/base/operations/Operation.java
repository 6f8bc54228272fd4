package com.appnext.base.operations;

import android.content.Context;
import android.os.Bundle;

import com.appnext.base.data.model.ActionConfig;

/** A piece of background work the SDK's config names. */
public interface Operation {
    void run(Context context, ActionConfig config, Bundle params) throws Exception;
}
