/*
 * Reads the host package name from CoreUtil's context, which init must set first.
 */
package com.transsion.core.utils;

import com.transsion.core.CoreUtil;

public class AppUtil {

    public static String getPkgName() {
        return CoreUtil.getContext().getPackageName();
    }
}
