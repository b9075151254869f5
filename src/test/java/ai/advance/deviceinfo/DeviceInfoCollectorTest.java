/*
 * Robolectric tests of DeviceInfoCollector's JSON output. They check the total key count and some
 * sample values, the is_current flag in wifi_list, the bond flags in ble_list, and that both lists
 * stay empty without the needed permissions. grantedCollector grants the wifi, Bluetooth,
 * phone-state and network-state permissions before building a collector, while the last test
 * builds one without them.
 */
package ai.advance.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoCollectorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private DeviceInfoCollector grantedCollector() {
        // The grants are made on the shadow of the test application, which is the same Context the
        // collector receives.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.BLUETOOTH,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        return new DeviceInfoCollector(app, "https://localhost/device", "POST");
    }

    private static ScanResult scanResult(String bssid) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        // The SSID is derived from the BSSID so every scan result in a test is distinct.
        result.SSID = "net-" + bssid;
        return result;
    }

    private BluetoothDevice device(String address, int bondState) {
        // getRemoteDevice needs a well-formed address, and the bond state is set on the device's
        // shadow so the collector reads it back.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    @Test
    public void toJsonHoldsEveryField() throws Exception {
        JSONObject json = grantedCollector().toJson();

        // The collector's 84 keys and BaseInfo's lac, cid and mcc.
        assertEquals(87, json.length());
        assertEquals(Build.MODEL, json.getString("device_model"));
        assertEquals(Build.VERSION.SDK_INT, json.getInt("os_version_int"));
        assertEquals(app.getPackageName(), json.getString("app_package_name"));
        assertTrue(json.getJSONArray("app_requested_permissions").toString().contains(Manifest.permission.BLUETOOTH));
        // The three BaseInfo fields come back as strings, each "0" in this environment.
        assertEquals("0", json.getString("lac"));
        assertEquals("0", json.getString("cid"));
        assertEquals("0", json.getString("mcc"));
    }

    @Test
    public void wifiListMarksOnlyTheConnectedNetwork() throws Exception {
        DeviceInfoCollector collector = grantedCollector();
        WifiInfo connected = ShadowWifiInfo.newInstance();
        // Only the first scan result shares this BSSID, so it alone should be flagged current. The
        // list keeps the order of the scan results passed in.
        shadowOf(connected).setBSSID("aa:aa:aa:aa:aa:aa");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(connected);

        collector.addWifiList(Arrays.asList(scanResult("aa:aa:aa:aa:aa:aa"), scanResult("bb:bb:bb:bb:bb:bb")));

        JSONArray list = collector.toJson().getJSONArray("wifi_list");
        assertEquals(2, list.length());
        assertTrue(list.getJSONObject(0).getBoolean("is_current"));
        assertFalse(list.getJSONObject(1).getBoolean("is_current"));
    }

    @Test
    public void bluetoothListGivesBondFlags() throws Exception {
        DeviceInfoCollector collector = grantedCollector();

        // A bonded device reports is_bounded true. BOND_NONE makes both is_bounded and is_bounding
        // false.
        collector.addBluetoothList(Arrays.asList(device("00:11:22:33:44:55", BluetoothDevice.BOND_BONDED),
                device("00:11:22:33:44:66", BluetoothDevice.BOND_NONE)));

        JSONArray list = collector.toJson().getJSONArray("ble_list");
        assertTrue(list.getJSONObject(0).getBoolean("is_bounded"));
        assertFalse(list.getJSONObject(1).getBoolean("is_bounded"));
        assertFalse(list.getJSONObject(1).getBoolean("is_bounding"));
    }

    @Test
    public void listsStayEmptyWithoutPermission() throws Exception {
        // No permissions are granted here. The wifi_list and ble_list keys still appear, but as
        // empty arrays rather than missing keys.
        DeviceInfoCollector collector = new DeviceInfoCollector(app, "https://localhost/device", "POST");

        collector.addWifiList(Arrays.asList(scanResult("aa:aa:aa:aa:aa:aa")));
        collector.addBluetoothList(Arrays.asList(device("00:11:22:33:44:55", BluetoothDevice.BOND_BONDED)));

        JSONObject json = collector.toJson();
        assertEquals(0, json.getJSONArray("wifi_list").length());
        assertEquals(0, json.getJSONArray("ble_list").length());
    }
}
