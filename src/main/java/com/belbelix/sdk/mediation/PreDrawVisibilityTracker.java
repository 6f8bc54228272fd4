package com.belbelix.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Printer;
import android.view.View;
import android.view.ViewTreeObserver;

import com.belbelix.sdk.utils.ViewAlphaUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * PreDrawVisibilityTracker uses a {@link ViewTreeObserver.OnPreDrawListener} registered on the
 * content view of the tracked views in order to schedule visibility checks on them.
 */
@SuppressWarnings("PackageVisibleField")
public class PreDrawVisibilityTracker extends VisibilityTracker
        implements ViewTreeObserver.OnPreDrawListener {


    /**
     * Posts to the main looper by default, so checks run on the UI thread.
     */
    @NonNull
    private final Handler handler;

    /**
     * The last observer this tracker registered on, held weakly so a discarded view tree can still
     * be collected.
     */
    @Nullable
    @VisibleForTesting
    WeakReference<ViewTreeObserver> observerRef;

    @NonNull
    private final PreDrawCheckTask checkTask;

    /**
     * True while a check is posted but has not started, so a burst of pre-draws leaves only one
     * pending check.
     */
    private boolean checkScheduled;

    /**
     * Counts onPreDraw calls; it is only reported through toString().
     */
    private int preDrawCounter;

    //needs to be instantiated in the outer class constructor
    @SuppressWarnings("NonStaticInnerClassInSecureContext")
    private class PreDrawCheckTask extends VisibilityCheckTask {

        @Override
        public void run() {
            // Cleared before the check runs so pre-draws caused during it can post the next check.
            checkScheduled = false;
            super.run();
        }
    }

    PreDrawVisibilityTracker() {
        //this constructor initializes all variables
        this(new WeakHashMap<View, TrackedView>(10),
                new Handler(Looper.getMainLooper()));
    }

    @VisibleForTesting
    PreDrawVisibilityTracker(@NonNull Map<View, TrackedView> trackedViews,
                             @NonNull Handler handler) {
        super(trackedViews);

        this.handler = handler;
        this.checkTask = new PreDrawCheckTask();
    }

    private void scheduleCheck() {
        if (checkScheduled) {
            //visibility is already scheduled - return
            return;
        }
        checkScheduled = true;
        handler.postDelayed(checkTask, ViewVisibilityTracker.THROTTLE_MILLIS);
    }

    @Override
    protected void startTracking(@NonNull final View view) {
        final View contentView = ViewAlphaUtils.findContentView(view);
        if (contentView != null) {
            //the visibility of each view is measured against the root content
            final ViewTreeObserver observer = contentView.getViewTreeObserver();
            final ViewTreeObserver existing = observerRef == null ? null : observerRef.get();

            //register the callback :
            //  one needs to have a valid viewTreeObserver for registration
            //  we might have registered before
            if (observer.isAlive() || existing != null) {
                // Registers once per observer, so later views under the same content view reuse
                // the existing registration.
                if (!observer.equals(existing)) {
                    //this is different, unregister from the previous one and register
                    if (existing != null && existing.isAlive()) {
                        existing.removeOnPreDrawListener(this);
                    }
                    observer.addOnPreDrawListener(this);
                    //store the weak reference of the observer that got the callback
                    observerRef = new WeakReference<>(observer);
                }
                scheduleCheck();
            }
        }
    }

    @Override
    public void clear() {
        checkScheduled = false;
        handler.removeMessages(0);
        super.clear();
    }

    @Override
    public void destroy() {
        if (observerRef != null) {
            final ViewTreeObserver observer = observerRef.get();
            // A dead observer throws on removal, so only a live one is unregistered.
            if (observer != null && observer.isAlive()) {
                observer.removeOnPreDrawListener(this);
            }
            observerRef.clear();
        }
        super.destroy();
    }

    @Override
    public void dump(@NonNull Printer printer, @NonNull String prefix) {
        printer.println(prefix +
                PreDrawVisibilityTracker.class.getSimpleName() + " (" + toString() + ") {" +
                Integer.toHexString(System.identityHashCode(this)) + "}");
        for (Map.Entry<View, TrackedView> entry : trackedViews.entrySet()) {
            if (entry.getKey() instanceof Dumpable) {
                ((Dumpable) entry.getKey()).dump(printer, prefix + "  ");
            } else {
                printer.println(prefix + "  " + entry.getKey().toString());
            }
        }
    }

    @Override
    public boolean onPreDraw() {
        preDrawCounter++;
        scheduleCheck();
        // Returning true lets the frame draw; this listener only observes.
        return true;
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString() + "preDrawCounter:" + preDrawCounter
                + ", visibilityScheduled:" + checkScheduled;
    }
}
