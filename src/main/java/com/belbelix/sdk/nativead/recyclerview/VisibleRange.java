/*
 * Holds an inclusive start and end position. The no-arg form uses -1 for both as an unset marker,
 * and updateRange reports whether the stored values changed.
 */
package com.belbelix.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.util.Printer;

final class VisibleRange {

    @VisibleForTesting
    int start;

    @VisibleForTesting
    int end;

    VisibleRange() {
        this.start = -1;
        this.end = -1;
    }

    /**
     * Clamps start to at least 0 and end to at least start: (-3, -5) becomes (0, 0) and (4, 2)
     * becomes (4, 4).
     */
    VisibleRange(int start, int end) {
        this.start = Math.max(start, 0);
        this.end = Math.max(end, this.start);
    }

    private boolean assign(@NonNull VisibleRange visibleRange) {
        if (this.start == visibleRange.start && this.end == visibleRange.end) {
            return false;
        }

        this.start = visibleRange.start;
        this.end = visibleRange.end;
        return true;
    }

    void dump(@NonNull Printer printer, @NonNull String prefix) {
        printer.println(prefix + this.toString());
    }

    boolean updateRange(int start, int end) {
        return assign(new VisibleRange(start, end));
    }

    @Override
    public String toString() {
        return "VisibleRange{start=" + start + ", end=" + end + '}';
    }
}
