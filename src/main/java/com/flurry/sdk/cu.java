package com.flurry.sdk;

import android.content.Context;

import java.util.Map;

/**
 * All four public reporting methods route through a(cd, Map), so each silently sends nothing when
 * listener.b.b is null.
 */
public abstract class cu extends jh {
    private static final String b = cu.class.getSimpleName();

    public cu(Context context, AdSession session) {
        super(context, session);
    }

    /**
     * Common pattern for tracking events.
     *
     * @param eventType Event type to fire
     * @param params    Payload
     */
    private void a(cd eventType, Map<String, String> params) {
        AdSession session = this.a;
        if (this.a == null) {
            return;
        }
        AdUnitController listener = session.k();
        // Events are dropped rather than sent when the listener's b.b is null.
        if (listener.b.b == null) {
            return;
        }
        gq.a(
                eventType,
                params,
                this.c(),
                session, listener,
                0
        );
    }

    /**
     * Reports that the ad was rendered.
     *
     * @param params event payload
     */
    public final void a(Map<String, String> params) { a(cd.EV_RENDERED, params); }

    /**
     * Reports that the ad was clicked.
     *
     * @param params event payload
     */
    public final void b(Map<String, String> params) { a(cd.EV_CLICKED, params); }

    /**
     * Reports that the ad was closed.
     *
     * @param params event payload
     */
    public final void c(Map<String, String> params) { a(cd.EV_AD_CLOSED, params); }

    public final void d(Map<String, String> params) { a(cd.EV_RENDER_FAILED, params); }
}
