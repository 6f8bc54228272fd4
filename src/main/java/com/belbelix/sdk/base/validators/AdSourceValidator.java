/*
 * Contract for deciding whether an ad of type T, or any subtype of it, is valid.
 */
package com.belbelix.sdk.base.validators;

import android.support.annotation.NonNull;

import com.belbelix.sdk.base.Ad;

public interface AdSourceValidator<T extends Ad> {

  <T1 extends T> boolean isValid(@NonNull T1 ad);
}
