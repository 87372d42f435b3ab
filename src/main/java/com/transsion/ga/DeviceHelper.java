/*
 * Static helpers that read device, SIM, process and radio details for analytics. The identifier
 * getters (serial, Android ID, IMEI, subscriber id) try a public API or reflective calls in turn.
 * They pass any non-empty value through EncoderUtil.EncoderByAlgorithm and return an empty string
 * on failure instead of throwing. The OS version and Android ID are cached in static fields once
 * non-empty. getWifiList and getCellList each return at most ten distinct entries, ordered
 * strongest signal first.
 */
package com.transsion.ga;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresPermission;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.core.CoreUtil;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.utils.AppUtil;
import com.transsion.core.utils.EncoderUtil;

import athena.core.internal.model.CellRecord;
import athena.core.internal.util.AthenaUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceHelper {

    /**
     * Starts empty, and empty means not cached, so a lookup that finds nothing is repeated on
     * every call.
     */
    private static String cachedOsVersion = "";
    /**
     * Holds the encoded Android ID; while it is null or empty, getAndroidId queries Settings
     * again.
     */
    private static String cachedAndroidId;

    /**
     * get sim mcc.
     *
     * @return sim mcc
     */
    public static String getSimMcc() {
        // The SIM operator string is MCC followed by MNC. Example: "46001" yields "460" here.
        String networkOperator = DeviceInfo.getSimOperator();
        if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 3) {
            return networkOperator.substring(0, 3);
        }
        return "";
    }

    /**
     * get sim mnc.
     *
     * @return sim mnc
     */
    public static String getSimMnc() {
        final String networkOperator = DeviceInfo.getSimOperator();

        // Example: "46001" yields "01"; a three-character value yields an empty MNC.
        if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 3) {
            return networkOperator.substring(3);
        }
        return "";
    }

    /**
     * A unique serial number for device.
     *
     * @return The serial number
     */
    public static String getSerialNumber() {
        String serial = "";
        // From Android O the serial comes from Build.getSerial, which can throw without
        // permission. Any failure leaves serial empty, so it falls through to the property lookup
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                serial = Build.getSerial();
            } catch (Exception e) {
                // permission check, judged by exception
            }
        } else {
            serial = Build.SERIAL;
        }

        try {
            // An empty or "unknown" serial is retried through the hidden SystemProperties.get with
            // ro.serialno. get is static, so the receiver passed to invoke is ignored, and a
            // reflection failure keeps the earlier value.
            if (TextUtils.isEmpty(serial) || "unknown".equals(serial)) {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                serial = (String) get.invoke(c, "ro.serialno");
            }
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(serial)) {
            return "";
        }
        return EncoderUtil.EncoderByAlgorithm(serial);
    }

    /**
     * A 64-bit number (as a hex string) that is randomly generated on first boot.
     *
     * @return The android id of Device
     */
    public static String getAndroidId() {
        if (!TextUtils.isEmpty(cachedAndroidId)) {
            return cachedAndroidId;
        }
        try {
            String androidId = Settings.Secure.getString(CoreUtil.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            // A whitespace-only ID trims to empty and returns an empty string. Because empty
            // counts as not cached, the next call queries Settings again.
            if (!TextUtils.isEmpty(androidId)) {
                androidId = androidId.trim();
                cachedAndroidId = TextUtils.isEmpty(androidId) ? "" : EncoderUtil.EncoderByAlgorithm(androidId);
                return cachedAndroidId;
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Judge whether the current process is a master process.
     *
     * @param context the context
     * @return true if the process is master process, otherwise false.
     */
    public static boolean isMainProcess(Context context) {

        try {
            String pkgName = context.getApplicationContext().getApplicationInfo().packageName;
            if (TextUtils.isEmpty(pkgName)) return false;
            String processName = null;
            // Before P, the process name is found by matching this pid among the running app
            // processes; from P, Application.getProcessName answers directly. The main process is
            // the one named exactly like the package.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                List<ActivityManager.RunningAppProcessInfo> infoList =
                        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
                if (infoList != null) {
                    for (ActivityManager.RunningAppProcessInfo appProcess : infoList) {
                        if (appProcess.pid == android.os.Process.myPid()) {
                            processName = appProcess.processName;
                            break;
                        }
                    }
                }
            } else {
                processName = Application.getProcessName();
            }
            // A pid not found in the list leaves processName null, which compares as false.
            if (pkgName.equals(processName)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e("Athena", "isMainProcess e = " + e.getMessage());
        }
        // Any exception is logged and then treated as the main process.
        return true;
    }

    /**
     * Returns the encoded IMEI of the given sim slot, falling back to the device id.
     *
     * @param simSlotIndex the sim slot index, integer
     * @return String for device Id
     */
    public static String getImei(int simSlotIndex) {
        try {
            TelephonyManager tm = (TelephonyManager) CoreUtil.getContext().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Tries getImei(int), then getDeviceId(int), by reflection. Each failure is swallowed,
            // and the first non-empty result ends the loop.
            String[] getImeiMethodArray = {"getImei", "getDeviceId"};
            String deviceId = "";
            for (String imeiMethod : getImeiMethodArray) {
                try {
                    Method method = tm.getClass().getMethod(imeiMethod, int.class);
                    deviceId = (String) method.invoke(tm, simSlotIndex);
                } catch (Exception e) {
                }
                if (!TextUtils.isEmpty(deviceId))
                    break;
            }
            // The outer catch covers a missing context or service, which gives an empty string.
            return TextUtils.isEmpty(deviceId) ? "" : EncoderUtil.EncoderByAlgorithm(deviceId);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Return the os version of current device.
     *
     * @return The os version of current device
     */
    public static String getOsVersion() {
        if (!TextUtils.isEmpty(cachedOsVersion)) {
            return cachedOsVersion;
        }
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method method = systemProperties.getMethod("get", String.class, String.class);
            // Reads the first property and falls back to the second only when it is empty. Both
            // calls default to an empty string, and invoke gets null because get is static.
            cachedOsVersion = (String) method.invoke(null, "ro.tranos.version", "");
            if (!TextUtils.isEmpty(cachedOsVersion)) {
                return cachedOsVersion;
            }
            cachedOsVersion = (String) method.invoke(null, "ro.os_product.version", "");
        } catch (Exception e) {
        }
        return cachedOsVersion;
    }

    /**
     * return imsi
     *
     * @param simSlotIndex the sim slot index, integer, start with 0
     * @return String
     */
    public static String getSubscriberId(int simSlotIndex) {
        try {
            TelephonyManager tm = (TelephonyManager) CoreUtil.getContext().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // getSubscriberId(int) is found by reflection; any failure returns an empty string.
            Method getSubscriberId = tm.getClass().getMethod("getSubscriberId", int.class);
            String subscriberId = (String) getSubscriberId.invoke(tm, simSlotIndex);
            return TextUtils.isEmpty(subscriberId) ? "" : EncoderUtil.EncoderByAlgorithm(subscriberId);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns the package name of the app that installed this app.
     */
    public static String getInstallerPackageName2() {
        try {
            PackageManager pm = CoreUtil.getContext().getPackageManager();
            // The platform result can be null and is returned as is; only an exception gives an
            // empty string.
            return pm.getInstallerPackageName(AppUtil.getPkgName());
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * get wifi scan results
     *
     * @param context context
     * @return up to 10 scan results, strongest first
     */
    @RequiresPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    public static List<ScanResult> getWifiList(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> wifiList = new ArrayList<>();
        // With Wi-Fi disabled the list stays empty and no scan results are read.
        if (wifiManager.isWifiEnabled()) {
            List<ScanResult> scans = wifiManager.getScanResults();
            if (scans != null && scans.size() > 0) {
                // Sorts the list from getScanResults in place by level, descending. Levels are
                // negative dBm, so -45 comes before -70.
                Collections.sort(scans, new Comparator<ScanResult>() {
                    @Override
                    public int compare(ScanResult left, ScanResult right) {
                        return right.level - left.level;
                    }
                });
                for (ScanResult scan : scans) {
                    // Skips any result equal, by List.contains, to one already kept, and stops at
                    // ten.
                    if (!wifiList.contains(scan)) {
                        wifiList.add(scan);
                        if (wifiList.size() == 10) {
                            break;
                        }
                    }
                }
            } else {
                AthenaUtils.logger.d("getWifiList empty");
            }
        }
        return wifiList;
    }

    /**
     * 解析基站信息
     */
    @RequiresPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    public static List<CellRecord> getCellList(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getNetworkOperator();
        String mcc = "";
        String mnc = "";
        // The network operator string splits into MCC (first three characters) and MNC. These
        // values are used only for cells whose own MCC or MNC is Integer.MAX_VALUE, the platform's
        // value for unavailable.
        if (!TextUtils.isEmpty(operator)) {
            mcc = operator.substring(0, 3);
            mnc = operator.substring(3);
        }
        List<CellInfo> cells = telephonyManager.getAllCellInfo();
        ArrayList<CellRecord> list = new ArrayList<>();
        if (cells != null) {
            for (CellInfo cell : cells) {
                CellRecord record = null;
                if (cell instanceof CellInfoGsm) {
                    CellInfoGsm cellInfoGsm = (CellInfoGsm) cell;
                    CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
                    int level = cellInfoGsm.getCellSignalStrength().getAsuLevel();
                    // A cell is kept only with a positive cell id and area code and an ASU level
                    // other than 99, which the platform reports when the level is unknown.
                    if (cellIdentityGsm.getCid() > 0 && cellIdentityGsm.getLac() > 0 && level != 99) {
                        if (cellIdentityGsm.getMcc() != Integer.MAX_VALUE && cellIdentityGsm.getMnc() != Integer.MAX_VALUE) {
                            record = new CellRecord(AthenaUtils.formatOperatorCode(cellIdentityGsm.getMcc()),
                                    AthenaUtils.formatOperatorCode(cellIdentityGsm.getMnc()), cellIdentityGsm.getCid(), cellIdentityGsm.getLac(),
                                    level, cellInfoGsm.isRegistered());
                        } else {
                            record = new CellRecord(mcc, mnc, cellIdentityGsm.getCid(), cellIdentityGsm.getLac(),
                                    level, cellInfoGsm.isRegistered());
                        }
                    }
                } else if (cell instanceof CellInfoWcdma) {
                    CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cell;
                    CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
                    int level = cellInfoWcdma.getCellSignalStrength().getAsuLevel();
                    if (cellIdentityWcdma.getCid() > 0 && cellIdentityWcdma.getLac() > 0 && level != 99) {
                        if (cellIdentityWcdma.getMcc() != Integer.MAX_VALUE && cellIdentityWcdma.getMnc() != Integer.MAX_VALUE) {
                            record = new CellRecord(AthenaUtils.formatOperatorCode(cellIdentityWcdma.getMcc()),
                                    AthenaUtils.formatOperatorCode(cellIdentityWcdma.getMnc()), cellIdentityWcdma.getCid(), cellIdentityWcdma.getLac(),
                                    level, cellInfoWcdma.isRegistered());
                        } else {
                            record = new CellRecord(mcc, mnc, cellIdentityWcdma.getCid(), cellIdentityWcdma.getLac(),
                                    level, cellInfoWcdma.isRegistered());
                        }
                    }
                } else if (cell instanceof CellInfoLte) {
                    CellInfoLte cellInfoLte = (CellInfoLte) cell;
                    CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                    int level = cellInfoLte.getCellSignalStrength().getAsuLevel();
                    // LTE cells use ci and tac where GSM and WCDMA use cid and lac.
                    if (cellIdentityLte.getCi() > 0 && cellIdentityLte.getTac() > 0 && level != 99) {
                        if (cellIdentityLte.getMcc() != Integer.MAX_VALUE && cellIdentityLte.getMnc() != Integer.MAX_VALUE) {
                            record = new CellRecord(AthenaUtils.formatOperatorCode(cellIdentityLte.getMcc()),
                                    AthenaUtils.formatOperatorCode(cellIdentityLte.getMnc()), cellIdentityLte.getCi(), cellIdentityLte.getTac(),
                                    level, cellInfoLte.isRegistered());
                        } else {
                            record = new CellRecord(mcc, mnc, cellIdentityLte.getCi(), cellIdentityLte.getTac(), level, cellInfoLte.isRegistered());
                        }
                    }
                }
                // Cell types other than GSM, WCDMA and LTE leave record null and are skipped;
                // duplicates are filtered with List.contains.
                if (record != null && !list.contains(record)) {
                    list.add(record);
                    // The cap of ten applies before sorting. With twelve valid cells, the first
                    // ten in getAllCellInfo order are kept and only then ordered.
                    if (list.size() == 10) {
                        break;
                    }
                }
            }
        }
        // Orders by asuLevel, descending, so a cell at 31 comes before one at 12.
        Collections.sort(list, new Comparator<CellRecord>() {
            @Override
            public int compare(CellRecord left, CellRecord right) {
                return right.asuLevel - left.asuLevel;
            }
        });
        return list;
    }
}
