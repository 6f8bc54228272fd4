/*
 * Lets an object print its own state to a Printer, indented by the given prefix.
 */
package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;
import android.util.Printer;

public interface Dumpable {
    void dump(@NonNull Printer printer, @NonNull String prefix);
}
