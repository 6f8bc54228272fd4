package com.gartabex.android;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.gartabex.android.util.MvnoUtil;
import com.gartabex.android.util.TextUtil;
import com.gartabex.mvno.MvnoWrapper;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

/**
 * SIM and MVNO checks built on TelephonyManager.
 */
public class MvnoWrapperImpl implements MvnoWrapper {


    private Context context;

    public MvnoWrapperImpl(Context context) {

        this.context = context;

    }

    /**
     * check MVNO status
     * @return MVNO status as a string
     */
    public String getMvnoStatus() {
        // Read when asked: the wrapper is built before the application's API exists.
        GartaBexAPI gartaBexAPI = ((GartaBexApplication) context).getGartaBexAPI();
        return MvnoUtil.getMvnoStatus( gartaBexAPI, context ).toString();
    }

    /**
     * Get Serial Number from the SIM
     *
     * @return cleaned SIM serial number, or null when there is no telephony service
     */
    public String getSerialNumber() {
        String iccId = null;

        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            try {
                // Throws SecurityException without phone-state permission. iccId then stays null
                // and is still passed to the cleaner.
                iccId = telManager.getSimSerialNumber();
            } catch (SecurityException ex) {
                Logger.error("MvnoWrapperImpl", ex);
            }
        } else {
            return null;
        }
        return TextUtil.cleanSimSeriaNumber(iccId);
    }

    /**
     * Check whether the MVNO SIM status should be queried
     * @return true for an MVNO SIM or any readable SIM serial number
     */
    public boolean shouldCheckSimStatus() {
        boolean result = true;
        // An MVNO SIM returns true without reading the serial. Otherwise the result is false when
        // there is no telephony service, or when the serial is empty or unreadable.
        if (!MvnoUtil.hasMvnoSim(context)) {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String iccId = null;
            if (telManager != null) {
                try {
                    iccId = telManager.getSimSerialNumber();
                } catch (SecurityException ex) {
                    Logger.error("MvnoWrapperImpl", ex);
                }
                if (TextUtils.isEmpty(iccId)) { // MVNO SIM_STATUS shouldn't call when there's no sim card.
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

}
