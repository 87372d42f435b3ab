package com.transsion.core.deviceinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.transsion.core.CoreUtil;

public class DeviceInfo {

    /**
     * The SIM's operator code (mcc followed by mnc), or "" when there is none.
     */
    public static String getSimOperator() {
        try {
            TelephonyManager tm = (TelephonyManager) CoreUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Before init the context is null, and the resulting exception gives the empty string.
            return tm.getSimOperator();
        } catch (Exception e) {
            return "";
        }
    }
}
