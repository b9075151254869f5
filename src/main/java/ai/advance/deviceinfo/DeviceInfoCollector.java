/*
 * Collects device, OS, app, hardware, memory, CPU and network attributes as key/value pairs and
 * hands them to the inherited JSON output. Every value is read from one DeviceInfo helper built in
 * the constructor and stored through the overridden put, which turns null into an empty string.
 * toJson fills six groups of keys and then returns super.toJson(). addWifiList and
 * addBluetoothList take caller-supplied scan results and store one JSON array each through the
 * same put. The location codes the base class asks for are fixed at "0".
 */
package ai.advance.deviceinfo;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ai.advance.device.DeviceInfo;
import ai.advance.device.PermissionUtil;
import ai.advance.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceInfoCollector extends BaseInfo {
    /**
     * Source of every attribute written by the add methods; created once per collector from the
     * constructor's context.
     */
    DeviceInfo deviceInfo;

    public DeviceInfoCollector(Context context, String url, String method) {
        super(context, url, method);

        // Built after super so the helper gets the same context that the base class received.
        deviceInfo = new DeviceInfo(context);
    }

    /**
     * The Wi-Fi address goes under eth_ip and the local address under true_ip; the key names don't
     * match the getter names.
     */
    private void addIpInfo() {
        put("eth_ip", deviceInfo.getWifiIpAddress());
        put("true_ip", deviceInfo.getLocalIpAddress());
    }

    private void addAppInfo() {
        // A null from any getter below is stored as an empty string by the put override, so each
        // key is written even when its value is unknown.
        put("app_is_debug_mode", deviceInfo.isDebuggable());
        put("app_name", deviceInfo.getAppName());
        put("app_version_code", deviceInfo.getAppVersionCode());
        put("app_version_name", deviceInfo.getAppVersionName());
        put("app_package_name", deviceInfo.getPackageName());
        put("app_signatures", deviceInfo.getSignature());
        put("app_requested_permissions", deviceInfo.getPermissions());
    }

    private void addOsInfo() {
        put("os_time_zone", deviceInfo.getTimeZone());
        put("os_type", deviceInfo.getOsName());
        put("os_version", deviceInfo.getReleaseVersion());
        put("os_version_int", deviceInfo.getSdkVersion());
        put("os_internet_type", deviceInfo.getInternetType());
        put("os_boot_times", deviceInfo.getElapsedRealtime());
        put("os_up_times", deviceInfo.getUptime());
        put("os_user_agent", deviceInfo.getUserAgent());
        put("os_build_device", deviceInfo.getDevice());
        put("os_build_tags", deviceInfo.getTags());
        put("os_build_time", deviceInfo.getBuildTime());
        put("os_build_type", deviceInfo.getBuildType());
        put("os_is_root", deviceInfo.isRooted());
        put("os_build_user", deviceInfo.getUser());
        put("os_code_name", deviceInfo.getCodename());
        put("os_is_open_gps", deviceInfo.isGpsEnabled());
        put("os_info_gather_date", deviceInfo.getCurrentTimeMillis());
        put("os_screen_brightness", deviceInfo.getScreenBrightness());
        // Only a mode of exactly 1 maps to "Automatic"; any other value, such as 0, is stored as
        // "Manual".
        put("os_screen_manual_mode", deviceInfo.getScreenBrightnessMode() == 1 ? "Automatic" : "Manual");

        put("os_is_connect_vpn", deviceInfo.hasVpnInterface());
        put("os_is_developer_mode_opened", deviceInfo.isAdbEnabled());
    }

    private void addHardwareInfo() {
        put("imei", deviceInfo.getImei());
        put("wifi_mac", deviceInfo.getMacAddress());
        put("android_id", deviceInfo.getAndroidId());
        put("bluetooth_mac", deviceInfo.getBluetoothAddress());
        put("base_brand_version", deviceInfo.getBasebandVersion());
        put("board", deviceInfo.getBoard());
        put("boot_loader", deviceInfo.getBootloader());
        put("brand", deviceInfo.getBrand());
        put("cpu_abi", deviceInfo.getCpuAbi());
        put("cpu_abi_2", deviceInfo.getCpuAbi2());
        put("display", deviceInfo.getDisplay());
        put("finger_print", deviceInfo.getFingerprint());
        put("hardware", deviceInfo.getHardware());
        put("host", deviceInfo.getHost());
        put("id", deviceInfo.getId());
        put("manufacturer", deviceInfo.getManufacturer());
        put("device_model", deviceInfo.getModel());
        put("product", deviceInfo.getProduct());
        put("resolution", deviceInfo.getScreenSize());
        put("screen_density", deviceInfo.getScreenDensity());

        put("incremental", deviceInfo.getIncremental());
        // has_cellular is taken from the SIM check, not from the telephony feature flag on the
        // next lines.
        put("has_cellular", deviceInfo.hasSimCard());
        put("has_wifi_feature", deviceInfo.hasWifiFeature());
        put("has_wifi_direct_feature", deviceInfo.hasWifiDirectFeature());
        put("has_gps_feature", deviceInfo.hasGpsFeature());
        put("has_telephony_feature", deviceInfo.hasTelephonyFeature());
        put("has_nfc_feature", deviceInfo.hasNfcFeature());
        put("has_nfc_host_feature", deviceInfo.hasNfcHceFeature());
        put("has_bluetooth_feature", deviceInfo.hasBluetoothFeature());
        put("has_bluetooth_LE_feature", deviceInfo.hasBluetoothLeFeature());
        put("has_OTG", deviceInfo.hasUsbHostFeature());
        put("has_AOA", deviceInfo.hasUsbAccessoryFeature());
        put("serial", deviceInfo.getSerialNumber());
        put("radio_version", deviceInfo.getRadioVersion());
        put("battery_charge_plug", deviceInfo.getChargingState());
        put("battery_level", deviceInfo.getBatteryLevel());
    }

    private void addMemoryInfo() {
        // The RAM total and free values are each read twice and stored under two key pairs, ram_*
        // and memory_*, so both names carry the same kind of figure.
        put("disk_total_space", deviceInfo.getTotalStorage());
        put("disk_free_space", deviceInfo.getAvailableStorage());
        put("ram_total_space", deviceInfo.getTotalMemory());
        put("ram_free_space", deviceInfo.getAvailableMemory());
        put("memory_total_size", deviceInfo.getTotalMemory());
        put("memory_free_size", deviceInfo.getAvailableMemory());
        put("heap_size", deviceInfo.getMaxMemory());
        put("is_low_memory", deviceInfo.isLowMemory());
        put("low_memory_threshold", deviceInfo.getMemoryThreshold());
    }

    private void addCpuInfo() {
        put("cpu_architecture", deviceInfo.getProcessorName());
        put("cpu_hardware", deviceInfo.getCpuHardware());
        put("cpu_speed", deviceInfo.getCpuSetSpeed());
        put("cpu_max_freq", deviceInfo.getCpuMaxFreq());
        put("cpu_core_number", deviceInfo.getCpuCoreCount());
        put("cpu_min_freq", deviceInfo.getCpuMinFreq());
        put("cpu_cur_freq", deviceInfo.getCpuCurrentFreq());
        put("cpu_serial", deviceInfo.getCpuSerial());
        // cpu_abi is also written by addHardwareInfo from the same getter, so whichever group runs
        // last, the stored value comes from getCpuAbi; cpu_abi2 here differs from the cpu_abi_2
        // key used there.
        put("cpu_abi", deviceInfo.getCpuAbi());
        put("cpu_abi2", deviceInfo.getCpuAbi2());
    }

    @Override
    public JSONObject toJson() {
        //把收集完成的信息放在json里面
        addCpuInfo();
        // The groups run on every toJson call, so the values are re-read from the device each time
        // rather than cached.
        addMemoryInfo();
        addHardwareInfo();
        addOsInfo();
        addAppInfo();
        addIpInfo();
        // Serialization of the collected pairs is left to the base class.
        return super.toJson();
    }

    @Override
    public void put(String key, Object value) {
        // Because the add methods call put virtually, this substitution applies to every
        // attribute; non-null values pass through unchanged.
        super.put(key, value == null ? "" : value);
    }

    public void addWifiList(List<ScanResult> scanResults) {
        JSONArray jsonArray = new JSONArray();
        try {
            // Without ACCESS_WIFI_STATE nothing is added and wifi_list is stored as an empty
            // array.
            if (PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                // The connected BSSID is read once and compared with each scan result to set
                // is_current.
                String connectedBssid = wifiInfo == null ? null : wifiInfo.getBSSID();

                // The loop walks a copy of the caller's list; a null list leaves the array empty.
                List<ScanResult> scanResultsForJson = scanResults == null ? null : new ArrayList<>(scanResults);
                if (scanResultsForJson != null) {
                    for (ScanResult result : scanResultsForJson) {
                        JSONObject obj = new JSONObject();
                        // TextUtils.equals compares the two strings without throwing when either
                        // is null.
                        JsonUtil.Values.put(obj, "is_current", TextUtils.equals(result.BSSID, connectedBssid));
                        JsonUtil.Values.put(obj, "capabilities", result.capabilities);
                        JsonUtil.Values.put(obj, "level", result.level);
                        JsonUtil.Values.put(obj, "bssid", result.BSSID);
                        JsonUtil.Values.put(obj, "ssid", result.SSID);
                        JsonUtil.Values.put(obj, "frequency", result.frequency);

                        // ScanResult.timestamp is only read on API 17 and above, so entries from
                        // older devices have no wifi_timestamp key.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            JsonUtil.Values.put(obj, "wifi_timestamp", result.timestamp);
                        }
                        jsonArray.put(obj);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Any exception above ends the loop without rethrowing, and whatever entries were added
        // before it are still stored here.
        put("wifi_list", jsonArray);
    }

    public void addBluetoothList(List<BluetoothDevice> devices) {
        JSONArray bluetoothDeviceArray = new JSONArray();
        // Without the BLUETOOTH permission the loop is skipped and ble_list is stored as an empty
        // array; unlike addWifiList, exceptions here are not caught.
        if (PermissionUtil.checkPermission(context, Manifest.permission.BLUETOOTH)) {
            List<BluetoothDevice> bluetoothDevicesForJson = devices == null ? null : new ArrayList<>(devices);
            if (bluetoothDevicesForJson != null) {
                for (BluetoothDevice bluetoothDevice : bluetoothDevicesForJson) {
                    JSONObject bluetoothObj = new JSONObject();

                    JsonUtil.Values.put(bluetoothObj, "bond_state", bluetoothDevice.getBondState());
                    JsonUtil.Values.put(bluetoothObj, "address", bluetoothDevice.getAddress());

                    // getType is only called on API 18 and above, so older devices omit
                    // blue_tooth_type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        JsonUtil.Values.put(bluetoothObj, "blue_tooth_type", bluetoothDevice.getType());
                    }

                    // Both flags come from the bond state: BOND_BONDED gives is_bounded true and
                    // is_bounding false, BOND_BONDING the reverse, and BOND_NONE false for both.
                    JsonUtil.Values.put(bluetoothObj, "is_bounded",
                            bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED);
                    JsonUtil.Values.put(bluetoothObj, "is_bounding",
                            bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING);
                    bluetoothDeviceArray.put(bluetoothObj);
                }
            }
        }
        put("ble_list", bluetoothDeviceArray);
    }

    @Override
    protected String getLac() {
        // Always "0", whatever the device reports; getCid and getMcc below do the same.
        return "0";
    }

    @Override
    protected String getCid() {
        return "0";
    }

    @Override
    protected String getMcc() {
        return "0";
    }
}
