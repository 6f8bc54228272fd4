package com.flurry.sdk;

/**
 * Controls the ad unit of a session and hears the events reported about it.
 */
public class AdUnitController implements ReportListener {
    private static final String TAG = AdUnitController.class.getSimpleName();
    public AdUnit adUnit;
    private String sectionId;
    private String adUnitId;

    public AdUnitController(AdUnit adUnit) {
        this.adUnit = adUnit;
    }

    /** Marks the ad unit section and ad unit the next event is about. */
    public final void setEventTarget(String sectionId, String adUnitId) {
        this.sectionId = sectionId;
        this.adUnitId = adUnitId;
    }

    @Override
    public void onReported(ReportRequest request) {
        AdLogger.log(3, TAG, "Reported " + request.config.eventName + " for AdUnitId:" + adUnitId
                + " for AdUnitSection:" + sectionId);
    }
}
