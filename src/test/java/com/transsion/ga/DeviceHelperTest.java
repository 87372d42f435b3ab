/*
 * Robolectric tests that fake SIM, settings, system-property, Wi-Fi and cell state, then check
 * what DeviceHelper reports for each. AthenaAnalytics is initialized with the test application
 * before every test, because getSimMcc, getSimMnc, getAndroidId, getOsVersion and getImei take no
 * Context.
 */
package com.transsion.ga;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import athena.core.internal.model.CellRecord;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AthenaAnalytics.init(app, 1234, "https://127.0.0.1:1/collect");
    }

    @Test
    public void simOperatorAndroidIdAndOsVersion() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, " 0123abcd ");
        ShadowSystemProperties.override("ro.os_product.version", "os-2.1");

        // The operator "46001" is split after its third digit, giving MCC "460" and MNC "01".
        assertEquals("460", DeviceHelper.getSimMcc());
        assertEquals("01", DeviceHelper.getSimMnc());
        // MD5 of the trimmed id
        assertEquals("a23b34befb8cde5423520a2d3470e58c", DeviceHelper.getAndroidId());
        assertEquals("os-2.1", DeviceHelper.getOsVersion());
    }

    @Test
    public void wifiListIsStrongestFirstAndAtMostTen() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        List<ScanResult> scans = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Levels run from -90 for ssid0 up to -79 for ssid11, so ssid11 is the strongest scan.
            scans.add(ShadowScanResult.newInstance("ssid" + i, "00:00:00:00:00:" + (10 + i), "", -90 + i, 2412));
        }
        shadowOf(wifi).setScanResults(scans);

        List<ScanResult> list = DeviceHelper.getWifiList(app);
        // Twelve scans are cut to ten: ssid11 down to ssid2, which drops ssid1 at -89 and ssid0 at
        // -90.
        assertEquals(10, list.size());
        assertEquals("ssid11", list.get(0).SSID);
        assertEquals("ssid2", list.get(9).SSID);
    }

    @Test
    public void cellListKeepsValidCellsOnceSortedByAsuLevel() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperator("46103");
        // The first two cells are identical, the third has no MCC or MNC, and the fourth has cell
        // id 0.
        shadowOf(telephony).setAllCellInfo(Arrays.asList(lte("460", "02", 11, 21, -100, true),
                lte("460", "02", 11, 21, -100, true), lte(null, null, 12, 22, -80, false),
                lte("460", "02", 0, 23, -70, false)));

        List<CellRecord> cells = DeviceHelper.getCellList(app);
        // Only two cells remain: the duplicate collapses into one and the cell with id 0 is
        // dropped.
        assertEquals(2, cells.size());
        // The cell with no MCC or MNC takes "461" and "03" from the network operator "46103". It
        // comes first because its ASU is higher: RSRP -80 gives 60, and -100 gives 40, which is
        // 140 above the dBm value under the LTE ASU convention. Being unregistered does not move
        // it down.
        assertEquals(new CellRecord("461", "03", 12, 22, 60, false), cells.get(0));
        assertEquals(new CellRecord("460", "02", 11, 21, 40, true), cells.get(1));
    }

    @Test
    public void imeiFallsBackToDeviceIdWhenGetImeiIsRefused() {
        // getImei throws SecurityException for every slot, which forces DeviceHelper onto its
        // device-id path.
        TelephonyManager refusing = new TelephonyManager(app) {
            @Override
            public String getImei(int slotIndex) {
                throw new SecurityException();
            }
        };
        shadowOf(refusing).setDeviceId(0, "356938035643809");
        // Registering the subclass makes getSystemService return it in place of the default
        // TelephonyManager.
        shadowOf(app).setSystemService(Context.TELEPHONY_SERVICE, refusing);

        // MD5 of the device id
        assertEquals("af2d48f2495881aed1737bb21017f9b6", DeviceHelper.getImei(0));
    }

    private static CellInfo lte(String mcc, String mnc, int ci, int tac, int rsrp, boolean registered) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(mcc).setMnc(mnc).setCi(ci).setTac(tac).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build())
                .build();
    }
}
