/*
 * Reads device, app, network, telephony, hardware-feature, battery, storage, memory and CPU
 * details from Android system services, Build constants, system properties and Linux files under
 * /proc and /sys. Nothing is cached: each getter queries its source again, and the only instance
 * state is the Context given at construction. Getters that can throw go through read, which turns
 * any Exception into null, so a boxed return type (Boolean, Integer, Long, String) can mean
 * "unavailable". Getters returning primitives or plain Build fields are not wrapped. The private
 * helpers packageInfo, memoryInfo, dataFs, battery, telephony, wifi and metrics each build or
 * fetch their source object anew on every call.
 */
package ai.advance.device;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.json.JSONArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * Reads the device's details from Android and Linux at each call. A value whose source is absent,
 * denied or throws is null.
 */
public class DeviceInfo {
    /**
     * The trailing slash matters because cpuFreq appends a bare file name. Only cpu0 is read, so
     * every frequency getter reports the first core.
     */
    private static final String CPU_FREQ_DIR = "/sys/devices/system/cpu/cpu0/cpufreq/";
    /**
     * Every system-service, package-manager and settings lookup in this class goes through this
     * Context.
     */
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * Catches Exception, not Throwable, so Errors still propagate. A NullPointerException from a
     * missing service or intent and a SecurityException from a denied permission both become null.
     * A lambda returning a primitive is boxed here, which is why wrapped getters return Integer,
     * Long or Boolean.
     */
    private static <T> T read(Callable<T> source) {
        try {
            return source.call();
        } catch (Exception e) {
            return null;
        }
    }

    private ContentResolver resolver() {
        return context.getContentResolver();
    }

    /**
     * Looks up this app's own package with the given flags. NameNotFoundException is left for the
     * caller's read wrapper to turn into null.
     */
    private PackageInfo packageInfo(int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }

    /**
     * Returns null only when the package-manager call throws; otherwise it passes on true or false
     * from hasSystemFeature.
     */
    private Boolean feature(String name) {
        return read(() -> context.getPackageManager().hasSystemFeature(name));
    }

    /**
     * A fresh MemoryInfo is filled on every call. getTotalMemory, getAvailableMemory, isLowMemory
     * and getMemoryThreshold therefore each query separately and may see different snapshots.
     */
    private ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    /**
     * StatFs for the data partition. The storage getters report its sizes in bytes.
     */
    private StatFs dataFs() {
        return new StatFs(Environment.getDataDirectory().getPath());
    }

    /**
     * Registering a null receiver for the sticky battery broadcast returns the last such Intent
     * without subscribing. If there is none, the result is null and the callers' getIntExtra
     * throws inside read, giving null.
     */
    private Intent battery() {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private WifiManager wifi() {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private DisplayMetrics metrics() {
        return context.getResources().getDisplayMetrics();
    }

    // The value of the first "key : value" line of /proc/cpuinfo whose key is one of keys.
    private static String cpuInfo(String... keys) {
        // The keys are tried against each line in file order. cpuInfo("Processor", "model name")
        // therefore returns whichever of the two lines comes first, not the first key's line.
        return read(() -> {
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // Splitting at the first colon only keeps values that contain colons whole.
                    // The key is trimmed because the key column is padded with whitespace before
                    // the colon.
                    String[] pair = line.split(":", 2);
                    if (pair.length == 2 && Arrays.asList(keys).contains(pair[0].trim())) {
                        return pair[1].trim();
                    }
                }
            }
            // Returned when no line has a listed key; an unreadable file yields null through read.
            return null;
        });
    }

    /**
     * Returns the file's first line, trimmed, as text. A missing or unreadable file, or an empty
     * one (readLine returns null, then trim throws), gives null.
     */
    private static String cpuFreq(String file) {
        return read(() -> {
            try (BufferedReader reader = new BufferedReader(new FileReader(CPU_FREQ_DIR + file))) {
                return reader.readLine().trim();
            }
        });
    }

    // The first non-loopback IPv4 address of any interface.
    public String getLocalIpAddress() {
        // getNetworkInterfaces returns null when there are no interfaces, and Collections.list
        // then throws, so that case is null too. IPv6 and loopback addresses are skipped, and
        // interfaces are taken in the order the enumeration gives.
        return read(() -> {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            return null;
        });
    }

    /**
     * getIpAddress gives 0 when there is no address, which is mapped to null below.
     */
    public String getWifiIpAddress() {
        Integer ip = read(() -> wifi().getConnectionInfo().getIpAddress());
        // The int holds the first octet in its lowest byte, so the bytes are taken from low to
        // high. The last one uses >>> so a high bit does not sign-extend. Example: 0x0101A8C0
        // gives 192.168.1.1.
        return ip == null || ip == 0 ? null : String.format(Locale.US, "%d.%d.%d.%d",
                ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >>> 24);
    }

    public Boolean hasVpnInterface() {
        return read(() -> {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // matches needs the whole name to fit, so ".*" admits suffixes such as tun0.
                // Interfaces that are down are ignored even if their names match.
                if (nif.isUp() && nif.getName().matches("(tun|ppp|pptp|ipsec).*")) {
                    return true;
                }
            }
            return false;
        });
    }

    public Boolean isDebuggable() {
        return read(() -> (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    public String getAppName() {
        return read(() -> context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString());
    }

    public Integer getAppVersionCode() { return read(() -> packageInfo(0).versionCode); }
    public String getAppVersionName() { return read(() -> packageInfo(0).versionName); }
    public String getPackageName() { return context.getPackageName(); }

    public String getSignature() {
        // Only the first signature is used. An empty or missing signatures array throws inside
        // read and yields null.
        return read(() -> packageInfo(PackageManager.GET_SIGNATURES).signatures[0].toCharsString());
    }

    public JSONArray getPermissions() {
        // requestedPermissions is null when the app requests none, and Arrays.asList then throws.
        // That case therefore returns null rather than an empty array.
        return read(() -> new JSONArray(Arrays.asList(packageInfo(PackageManager.GET_PERMISSIONS).requestedPermissions)));
    }

    public String getTimeZone() { return TimeZone.getDefault().getID(); }
    public String getOsName() { return System.getProperty("os.name"); }
    public String getReleaseVersion() { return Build.VERSION.RELEASE; }
    public int getSdkVersion() { return Build.VERSION.SDK_INT; }

    public String getInternetType() {
        // getActiveNetworkInfo returns null with no active network, which makes this getter return
        // null.
        return read(() -> ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo().getTypeName());
    }

    /**
     * elapsedRealtime counts time spent in deep sleep; uptimeMillis on the next line does not.
     */
    public long getElapsedRealtime() { return SystemClock.elapsedRealtime(); }
    public long getUptime() { return SystemClock.uptimeMillis(); }
    public String getUserAgent() { return System.getProperty("http.agent"); }
    public String getDevice() { return Build.DEVICE; }
    public String getTags() { return Build.TAGS; }
    public long getBuildTime() { return Build.TIME; }
    public String getBuildType() { return Build.TYPE; }

    // A build signed with test keys, or an su binary on the system paths.
    public boolean isRooted() {
        // Either test is enough. The su check only tests whether each fixed path exists, not
        // whether it can run.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public String getUser() { return Build.USER; }
    public String getCodename() { return Build.VERSION.CODENAME; }

    public Boolean isGpsEnabled() {
        return read(() -> ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    public long getCurrentTimeMillis() { return System.currentTimeMillis(); }

    public Integer getScreenBrightness() {
        // Throws SettingNotFoundException when the setting is missing, which read turns into null.
        // getScreenBrightnessMode supplies a default instead.
        return read(() -> Settings.System.getInt(resolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    // -1 when the setting is absent.
    public int getScreenBrightnessMode() {
        return Settings.System.getInt(resolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
    }

    public Boolean isAdbEnabled() {
        // True only for the value 1. A missing setting throws and gives null.
        return read(() -> Settings.Global.getInt(resolver(), Settings.Global.ADB_ENABLED) == 1);
    }

    /**
     * Without the phone-state permission getDeviceId throws SecurityException, and this returns
     * null.
     */
    public String getImei() { return read(() -> telephony().getDeviceId()); }

    public Boolean hasSimCard() {
        // Only SIM_STATE_READY counts; an absent, locked or unknown SIM gives false.
        return read(() -> telephony().getSimState() == TelephonyManager.SIM_STATE_READY);
    }

    public String getMacAddress() { return read(() -> wifi().getConnectionInfo().getMacAddress()); }

    public String getAndroidId() {
        return read(() -> Settings.Secure.getString(resolver(), Settings.Secure.ANDROID_ID));
    }

    public String getBluetoothAddress() {
        // getDefaultAdapter returns null on devices without Bluetooth, and the chained call then
        // throws, giving null.
        return read(() -> BluetoothAdapter.getDefaultAdapter().getAddress());
    }

    /**
     * getRadioVersion is read at run time, unlike the Build.RADIO constant on the next line.
     * getSerial may throw SecurityException without permission, giving null.
     */
    public String getBasebandVersion() { return read(Build::getRadioVersion); }
    public String getRadioVersion() { return Build.RADIO; }
    public String getSerialNumber() { return read(Build::getSerial); }
    public String getBoard() { return Build.BOARD; }
    public String getBootloader() { return Build.BOOTLOADER; }
    public String getBrand() { return Build.BRAND; }
    public String getCpuAbi() { return Build.CPU_ABI; }
    public String getCpuAbi2() { return Build.CPU_ABI2; }
    public String getDisplay() { return Build.DISPLAY; }
    public String getFingerprint() { return Build.FINGERPRINT; }
    public String getHardware() { return Build.HARDWARE; }
    public String getHost() { return Build.HOST; }
    public String getId() { return Build.ID; }
    public String getManufacturer() { return Build.MANUFACTURER; }
    public String getModel() { return Build.MODEL; }
    public String getProduct() { return Build.PRODUCT; }
    public String getIncremental() { return Build.VERSION.INCREMENTAL; }

    public String getScreenSize() {
        // Width comes before height in the text, for example "1080x1920".
        return read(() -> metrics().widthPixels + "x" + metrics().heightPixels);
    }

    public Integer getScreenDensity() { return read(() -> metrics().densityDpi); }
    public Boolean hasWifiFeature() { return feature(PackageManager.FEATURE_WIFI); }
    public Boolean hasWifiDirectFeature() { return feature(PackageManager.FEATURE_WIFI_DIRECT); }
    public Boolean hasGpsFeature() { return feature(PackageManager.FEATURE_LOCATION_GPS); }
    public Boolean hasTelephonyFeature() { return feature(PackageManager.FEATURE_TELEPHONY); }
    public Boolean hasNfcFeature() { return feature(PackageManager.FEATURE_NFC); }

    public Boolean hasNfcHceFeature() {
        return feature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }

    public Boolean hasBluetoothFeature() { return feature(PackageManager.FEATURE_BLUETOOTH); }
    public Boolean hasBluetoothLeFeature() { return feature(PackageManager.FEATURE_BLUETOOTH_LE); }
    public Boolean hasUsbHostFeature() { return feature(PackageManager.FEATURE_USB_HOST); }

    public Boolean hasUsbAccessoryFeature() {
        return feature(PackageManager.FEATURE_USB_ACCESSORY);
    }

    // BatteryManager's plug type: 0 on battery, else AC, USB or wireless.
    public Integer getChargingState() {
        // -1 when the extra is absent from the intent; null when there is no battery intent at
        // all.
        return read(() -> battery().getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
    }

    // The charge in percent.
    public Integer getBatteryLevel() {
        return read(() -> {
            Intent battery = battery();
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Integer division truncates: level 57 on scale 200 gives 28. A missing extra or a
            // zero scale gives null instead of dividing.
            return level < 0 || scale <= 0 ? null : level * 100 / scale;
        });
    }

    public Long getTotalStorage() { return read(() -> dataFs().getTotalBytes()); }
    public Long getAvailableStorage() { return read(() -> dataFs().getAvailableBytes()); }
    public Long getTotalMemory() { return read(() -> memoryInfo().totalMem); }
    public Long getAvailableMemory() { return read(() -> memoryInfo().availMem); }
    public Boolean isLowMemory() { return read(() -> memoryInfo().lowMemory); }
    public Long getMemoryThreshold() { return read(() -> memoryInfo().threshold); }
    /**
     * The heap limit of this process, not the device's RAM.
     */
    public long getMaxMemory() { return Runtime.getRuntime().maxMemory(); }
    /**
     * The processors available to the runtime, which can be fewer than the physical cores.
     */
    public int getCpuCoreCount() { return Runtime.getRuntime().availableProcessors(); }
    public String getProcessorName() { return cpuInfo("Processor", "model name"); }
    public String getCpuHardware() { return cpuInfo("Hardware"); }
    public String getCpuSerial() { return cpuInfo("Serial"); }
    /**
     * Returned as the kernel's text, which is in kHz for these cpufreq files.
     */
    public String getCpuSetSpeed() { return cpuFreq("scaling_setspeed"); }
    public String getCpuMaxFreq() { return cpuFreq("cpuinfo_max_freq"); }
    public String getCpuMinFreq() { return cpuFreq("cpuinfo_min_freq"); }
    public String getCpuCurrentFreq() { return cpuFreq("scaling_cur_freq"); }
}
