package com.flurry.sdk;

import android.content.Context;

import java.util.Map;

/**
 * All four public reporting methods route through reportEvent(AdEventType, Map), so each
 * silently sends nothing when listener.adUnit.creative is null.
 */
public abstract class AdReporter extends BaseAdReporter {
    private static final String TAG = AdReporter.class.getSimpleName();

    public AdReporter(Context context, AdSession session) {
        super(context, session);
    }

    /**
     * Common pattern for tracking events.
     *
     * @param eventType Event type to fire
     * @param params    Payload
     */
    private void reportEvent(AdEventType eventType, Map<String, String> params) {
        AdSession session = this.session;
        if (this.session == null) {
            return;
        }
        AdUnitController listener = session.getController();
        // Events are dropped rather than sent when the listener's adUnit.creative is null.
        if (listener.adUnit.creative == null) {
            return;
        }
        AdEventLogger.logEvent(
                eventType,
                params,
                this.getContext(),
                session, listener,
                0
        );
    }

    /**
     * Reports that the ad was rendered.
     *
     * @param params event payload
     */
    public final void reportRendered(Map<String, String> params) { reportEvent(AdEventType.EV_RENDERED, params); }

    /**
     * Reports that the ad was clicked.
     *
     * @param params event payload
     */
    public final void reportClicked(Map<String, String> params) { reportEvent(AdEventType.EV_CLICKED, params); }

    /**
     * Reports that the ad was closed.
     *
     * @param params event payload
     */
    public final void reportClosed(Map<String, String> params) { reportEvent(AdEventType.EV_AD_CLOSED, params); }

    public final void reportRenderFailed(Map<String, String> params) { reportEvent(AdEventType.EV_RENDER_FAILED, params); }
}
