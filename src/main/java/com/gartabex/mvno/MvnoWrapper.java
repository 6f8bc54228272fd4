package com.gartabex.mvno;

/**
 * Platform side of the MVNO checks: the SIM card and its status.
 */
public interface MvnoWrapper {

    String getMvnoStatus();

    String getSerialNumber();

    boolean shouldCheckSimStatus();
}
