package com.gartabex.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.gartabex.npi.GartaBexAPI;

/**
 * The state of the app's own mobile network (MVNO) on this device.
 */
public class MvnoUtil {

    private static final String MVNO_OPERATOR = "gartabex";

    public enum Status {
        /** No SIM of the app's network in the device. */
        NO_MVNO_SIM,
        /** The app's SIM, with no data balance left. */
        NO_DATA,
        /** The app's SIM, with data. */
        ACTIVE
    }

    public static Status getMvnoStatus(GartaBexAPI gartaBexAPI, Context context) {
        if (!hasMvnoSim(context)) {
            return Status.NO_MVNO_SIM;
        }
        return gartaBexAPI.getStorage().getDataBalance() > 0 ? Status.ACTIVE : Status.NO_DATA;
    }

    /** @return true when the SIM's network operator is the app's network */
    public static boolean hasMvnoSim(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && MVNO_OPERATOR.equalsIgnoreCase(telephonyManager.getSimOperatorName());
    }
}
