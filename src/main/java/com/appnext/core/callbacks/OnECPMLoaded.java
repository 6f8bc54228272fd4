package com.appnext.core.callbacks;

/**
 * Callback of Ad.getECPM (Native's getECPM takes it and answers nothing).
 */
public interface OnECPMLoaded {
}
