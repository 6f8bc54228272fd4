package com.flurry.sdk;

/**
 * Controls the ad unit of a session and hears the events reported about it.
 */
public class AdUnitController implements ReportListener {
    private static final String c = AdUnitController.class.getSimpleName();
    public AdUnit b;
    private String d;
    private String e;

    public AdUnitController(AdUnit adUnit) {
        this.b = adUnit;
    }

    /** Marks the ad unit section and ad unit the next event is about. */
    public final void a(String sectionId, String adUnitId) {
        this.d = sectionId;
        this.e = adUnitId;
    }

    @Override
    public void onReported(ReportRequest request) {
        AdLogger.log(3, c, "Reported " + request.config.eventName + " for AdUnitId:" + e
                + " for AdUnitSection:" + d);
    }
}
