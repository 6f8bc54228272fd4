package com.belbelix.sdk.vast.widget.tracking;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;

import com.belbelix.sdk.vast.util.VASTLog;

import java.lang.ref.WeakReference;

/**
 * Uses {@link VisibilityChecker} to check that given view is still visible.
 * View visibility is checked right after tracker creation, and again whenever
 * the view tree is about to be drawn, through
 * {@link ViewTreeObserver#addOnPreDrawListener(OnPreDrawListener)}.
 */
public class ViewVisibilityTracker implements OnPreDrawListener {

    public interface VisibilityListener {

        /**
         * Called when visibility status has been changed.
         *
         * @param view      Tracked view instance
         * @param isVisible View drawing status
         */
        void onVisibilityChanged(@NonNull final View view, final boolean isVisible);

    }

    /**
     * Runs on the handler's thread. checkPending is cleared first so the next pre-draw can queue
     * another check. The listener is told only about changes, and the first run always reports
     * because lastVisible starts null.
     */
    @VisibleForTesting
    class VisibilityCheckTask implements Runnable {

        @Override
        public void run() {
            checkPending = false;
            final boolean visible = visibilityChecker.isVisible(trackedView);
            if ((lastVisible == null) || (lastVisible != visible)) {
                lastVisible = visible;
                if (listener != null) {
                    listener.onVisibilityChanged(trackedView, lastVisible);
                }
            }
        }

    }

    @NonNull
    private final Handler handler;
    @NonNull
    private final VisibilityCheckTask checkTask;

    /**
     * Weak so the tracker does not keep an outdated tree observer alive. observe() compares
     * against it to avoid registering twice.
     */
    @Nullable
    @VisibleForTesting
    WeakReference<ViewTreeObserver> observerRef;

    /**
     * null means no visibility has been reported yet.
     */
    @Nullable
    private Boolean lastVisible;
    @NonNull
    private final View trackedView;
    private final VisibilityChecker visibilityChecker;
    /**
     * At most one check is queued at a time. Pre-draws during the 200 ms delay fold into that one
     * check.
     */
    private boolean checkPending;
    @Nullable
    private VisibilityListener listener;

    public ViewVisibilityTracker(@NonNull final View view) {
        // By default the whole view area must be visible.
        this(view, 100);
    }

    public ViewVisibilityTracker(@NonNull final View view, final int percentage) {
        this(view, new PercentageVisibilityChecker(percentage), new Handler(Looper.getMainLooper()));
    }

    public ViewVisibilityTracker(@NonNull final View view,
                                 @NonNull final VisibilityChecker visibilityChecker) {
        this(view, visibilityChecker, new Handler(Looper.getMainLooper()));
    }

    @VisibleForTesting
    ViewVisibilityTracker(@NonNull final View view,
                          @NonNull final VisibilityChecker visibilityChecker,
                          @NonNull final Handler handler) {
        this.handler = handler;
        this.trackedView = view;
        this.visibilityChecker = visibilityChecker;
        this.checkTask = new VisibilityCheckTask();
        // The first check is already queued here, so a listener set later than 200 ms misses the
        // first result. That result is still stored in lastVisible and is not reported again
        // unless it changes.
        observe(view);
    }

    /**
     * Prefers the activity's decor view. Otherwise it uses the content view under the root, or the
     * root itself. Returns null only when there is no root.
     */
    @Nullable
    private static View findContentView(@NonNull final View view) {
        final View contentView;
        final Context context = view.getContext();
        if (context instanceof Activity) {
            // If context is activity, try to get content directly
            contentView = ((Activity) context).getWindow().getDecorView();
        } else {
            // Otherwise we try to find content manually
            final View root = view.getRootView();
            if (root == null) {
                // We have no root at all, so it's hard to track
                return null;
            }
            contentView = root.findViewById(android.R.id.content);
            // If there's no content, just use root, technically it's fine too
            if (contentView == null) {
                return root;
            }
        }
        return contentView;
    }

    private void scheduleCheck() {
        if (checkPending) {
            return;
        }
        checkPending = true;
        handler.postDelayed(checkTask, 200);
    }

    private void observe(@NonNull final View view) {
        final View root = findContentView(view);
        if (root == null) {
            VASTLog.e("Can't add OnPreDrawListener for a view without root");
            return;
        }

        final ViewTreeObserver treeObserver = root.getViewTreeObserver();
        final ViewTreeObserver oldObserver = (observerRef == null)
                ? null : observerRef.get();

        // Proceeds if the current observer is alive, or if one was registered before.
        if (treeObserver.isAlive() || (oldObserver != null)) {
            // register on the present observer only if it differs from the old one
            if (!treeObserver.equals(oldObserver)) {
                treeObserver.addOnPreDrawListener(this);
                observerRef = new WeakReference<>(treeObserver);
            }
            scheduleCheck();
        } else {
            VASTLog.e("Can't add OnPreDrawListener for a view without alive ViewTreeObserver");
        }
    }

    public void stop() {
        if (observerRef != null) {
            // Removes OnPreDrawListener and ViewTreeObserver references if possible
            final ViewTreeObserver observer = observerRef.get();
            // A ViewTreeObserver that is no longer alive throws on removal, so it is skipped.
            if ((observer != null) && observer.isAlive()) {
                observer.removeOnPreDrawListener(this);
            }
            observerRef.clear();
        }
        checkPending = false;
        handler.removeCallbacks(checkTask);
        listener = null;
    }

    public void setListener(@Nullable final VisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onPreDraw() {
        scheduleCheck();
        // Returning true lets the draw go ahead; this only queues a check.
        return true;
    }

}
