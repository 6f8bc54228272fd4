package com.belbelix.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Printer;
import android.view.View;
import android.view.ViewTreeObserver;

import com.belbelix.sdk.utils.ViewAlphaUtils;

import java.lang.ref.WeakReference;

/**
 * ViewVisibilityTracker register a {@link ViewTreeObserver.OnPreDrawListener} on the root view
 * of the provided view. When triggered, we use the provided {@link VisibilityChecker} to validate
 * a visibility change has occurred, notifying the registered callback in the process.
 */
@SuppressWarnings("PackageVisibleField")
public class ViewVisibilityTracker implements ViewTreeObserver.OnPreDrawListener {


    public interface Listener {
        void onViewInvisible(@NonNull final View view);

        void onViewVisible(@NonNull final View view);

    }

    /**
     * A weak reference to the trackedView, the model of this ViewVisibilityTracker
     */
    @NonNull
    private final WeakReference<View> viewRef;

    /**
     * Held weakly. Once the observer is collected, stop() and resume() no longer touch it.
     */
    @NonNull
    private final WeakReference<ViewTreeObserver> observerRef;

    /**
     * The handler used after a PreDraw to post the delayed visibility check.
     */
    @NonNull
    private final Handler handler;
    /**
     * A runnable that checks the visibility measurements of {@link #viewRef}
     * and notifies the listener as needed.
     */
    @NonNull
    private final Runnable checkRunnable;
    /**
     * A listener to forward the callback events.
     */
    @Nullable
    private Listener listener;

    /**
     * A flag to check on whether we have scheduled the check to run or not.
     */
    private boolean checkScheduled;

    /**
     * Static factory to create a new ViewVisibilityTracker.
     * This will attach a new view to be tracked.
     *
     * <p>A view is determined visible by calling into
     * {@link VisibilityChecker#isVisible(View, VisibilityOptions)}.</p>
     *
     * @param view    the view to be tracked
     * @param options the visibility options for this view
     * @param checker the checker used to assess the view's visibility
     * @return a new ViewVisibilityTracker instance, or null if no live observer is available
     */
    @Nullable
    public static ViewVisibilityTracker from(@NonNull View view,
                                             @NonNull VisibilityOptions options,
                                             @NonNull VisibilityChecker checker) {
        final View contentView = ViewAlphaUtils.findContentView(view);
        if (contentView != null) {
            // Visibility is measured against the content view's tree, so that tree's pre-draws
            // drive the checks.
            ViewTreeObserver observer = contentView.getViewTreeObserver();
            //it must be valid
            if (observer != null && observer.isAlive()) {
                return new ViewVisibilityTracker(view, checker, options, observer);
            }
        }
        return null;
    }

    @SuppressWarnings("NonStaticInnerClassInSecureContext")
    private ViewVisibilityTracker(@NonNull View view,
                                  @NonNull VisibilityChecker checker,
                                  @NonNull VisibilityOptions options,
                                  @NonNull ViewTreeObserver observer) {
        this(view, checker, options, observer, new Handler(Looper.getMainLooper()));
    }

    @SuppressWarnings("NonStaticInnerClassInSecureContext")
    private ViewVisibilityTracker(@NonNull final View view,
                                  @NonNull final VisibilityChecker checker,
                                  @NonNull final VisibilityOptions options,
                                  @NonNull final ViewTreeObserver observer,
                                  @NonNull final Handler handler) {
        this.handler = handler;
        this.observerRef = new WeakReference<>(observer);
        this.viewRef = new WeakReference<>(view);
        this.checkRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared first so a pre-draw during the listener call can post the next check.
                checkScheduled = false;
                View tracked = viewRef.get();
                if (tracked == null) {
                    // The view was collected, so unregister and stop for good.
                    ViewVisibilityTracker.this.destroy();
                    return;
                }
                // Each check reports the current state, visible or not, rather than only changes,
                // so listeners must tolerate repeats.
                if (listener != null) {
                    if (!checker.isVisible(tracked, options)) {
                        listener.onViewInvisible(tracked);
                    } else {
                        listener.onViewVisible(tracked);
                    }
                }
            }
        };
        // Registered at construction, which is why from() requires a live observer. The first
        // check is posted without waiting for a draw.
        observer.addOnPreDrawListener(this);
        scheduleCheck();
    }

    /**
     * The delay in ms between a trigger and its check, also used by the other trackers. It allows
     * at most about ten checks a second however often frames are drawn.
     */
    public static final int THROTTLE_MILLIS = 100;

    private void scheduleCheck() {
        // While a check is pending, further triggers are dropped.
        if (checkScheduled) {
            return;
        }
        checkScheduled = true;
        handler.postDelayed(checkRunnable, THROTTLE_MILLIS);
    }

    public void destroy() {
        // stop() must run before the reference is cleared, or the listener could no longer be
        // unregistered.
        stop();
        observerRef.clear();
        viewRef.clear();
    }

    public void dump(@NonNull Printer printer, @NonNull String prefix) {
        printer.println(prefix + ViewVisibilityTracker.class.getSimpleName() +
                "(scheduled:" + checkScheduled + ") {" +
                Integer.toHexString(System.identityHashCode(this)) + "}");
        printer.println(prefix + "  trackedView:");
        View tracked = viewRef.get();
        if (tracked instanceof Dumpable) {
            ((Dumpable) tracked).dump(printer, prefix + "    ");
        } else {
            printer.println(prefix + "    " + tracked);
        }
    }

    /**
     * Returns the view tracked by this ViewVisibilityTracker.
     *
     * @return the tracked view
     */
    @Nullable
    public View getView() {
        return viewRef.get();
    }

    @Override
    public boolean onPreDraw() {
        scheduleCheck();
        // Returning true lets drawing continue.
        return true;
    }

    /**
     * Resumes checking for visibility changes by registering this instance again as a
     * {@link android.view.ViewTreeObserver.OnPreDrawListener}.
     */
    public void resume() {
        //register self as a onPreDrawListener only if it wasn't destroyed
        ViewTreeObserver observer = observerRef.get();
        // A dead observer throws on add, so a view tree that was torn down cannot be resumed.
        if (observer != null && observer.isAlive()) {
            observer.addOnPreDrawListener(this);
            scheduleCheck();
        }
    }

    /**
     * Sets a listener to deliver {@link com.belbelix.sdk.mediation.ViewVisibilityTracker.Listener}
     * events.
     *
     * @param listener if non-null, the listener will receive callback events.
     */
    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /**
     * Stops checking for visibility changes and un-registers its
     * {@link android.view.ViewTreeObserver.OnPreDrawListener}
     */
    public void stop() {
        //stop callbacks and unregister from viewTreeObserver
        handler.removeCallbacks(checkRunnable);
        checkScheduled = false;
        ViewTreeObserver observer = observerRef.get();
        // A dead observer also throws on removal.
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        }
    }
}
