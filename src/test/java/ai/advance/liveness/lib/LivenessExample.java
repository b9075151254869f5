/*
 * Runs under Robolectric and prints two JSON reports without asserting anything. It grants
 * permissions, then fills a DeviceInfoCollector with two made-up Wi-Fi scan results and two remote
 * Bluetooth devices and prints the collector's JSON. Next it drives a LivenessDetectionLogger
 * through preparation, a blink action, a mouth action that times out and is retried, an upload
 * with a passing server result, and finishLog, then prints buildResult. The helpers act,
 * scanResult and frame build the inputs those calls receive.
 */
package ai.advance.liveness.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.net.wifi.ScanResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ai.advance.deviceinfo.DeviceInfoCollector;

/**
 * Runs the library as an app would: collects the device's details, then logs one detection.
 * Started by the README's example command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LivenessExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted on the shadow application before any collection starts, so
        // everything that follows runs with them held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.BLUETOOTH,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE);

        // 1. The device's details.
        DeviceInfoCollector collector = new DeviceInfoCollector(app, "https://localhost/device", "POST");
        collector.addWifiList(Arrays.asList(scanResult("02:00:00:00:00:01", "home", -50),
                scanResult("02:00:00:00:00:02", "office", -70)));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Only the first device is marked bonded and the second keeps its default state, so the
        // printed list holds both cases.
        shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED);
        collector.addBluetoothList(Arrays.asList(headset, adapter.getRemoteDevice("00:11:22:33:44:66")));
        // toString(2) pretty-prints the JSON with a two-space indent.
        System.out.println("Device details:\n" + collector.toJson().toString(2));

        // 2. One detection: prepare, blink, a failed mouth action and its retry, upload, result.
        LivenessConfig.getExtraInfo().put("user_id", 1001);
        LivenessDetectionLogger logger = new LivenessDetectionLogger(app);
        logger.markPrepareStart();
        for (int i = 0; i < 3; i++) {
            // Of the three prepare frames, only the last (i == 2) has its snapshot flag set to
            // true.
            logger.onFrameResult(frame(LivenessDetection.Detector.PREPARE, null, null, i == 2));
        }
        logger.logPrepareDuration();
        act(logger, LivenessDetection.ActionType.BLINK);
        logger.onStageChanged(LivenessDetection.ActionType.MOUTH);
        act(logger, LivenessDetection.ActionType.MOUTH);
        logger.onDetectionFailed(LivenessDetection.FailureType.TIMEOUT);
        act(logger, LivenessDetection.ActionType.MOUTH);
        logger.onStageChanged(LivenessDetection.ActionType.DONE);
        logger.startUpload();
        // The static session id is set before the server result is passed to the logger.
        LivenessSession.livenessId = "example-liveness-id";
        ServerResults.Server.Result result = new ServerResults.Server.Result();
        result.success = true;
        result.result = "PASS";
        logger.onServerResult(result);
        logger.stopUpload();
        logger.finishLog();
        // buildResult is called only after finishLog has closed the log.
        System.out.println("Detection log:\n" + logger.buildResult().toString(2));
    }

    // One action's six frames, each with a log and its images, also kept in the histories.
    private static void act(LivenessDetectionLogger logger, LivenessDetection.ActionType action) throws Exception {
        logger.setCurrentType(action);
        logger.setStartTime(System.currentTimeMillis());
        for (int i = 1; i <= 6; i++) {
            FrameRecord frame = frame(LivenessDetection.Detector.ACTION, action,
                    "{\"frame\":" + i + ",\"action\":\"" + action + "\"}", false);
            frame.blinkFrame = "blink-" + i;
            frame.secondBlinkFrame = "blink2-" + i;
            frame.mouthFrame = "mouth-" + i;
            logger.onFrameResult(frame);
            logger.trackHistory(frame);
        }
    }

    private static ScanResult scanResult(String bssid, String ssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = ssid;
        result.level = level;
        // 2437 MHz is Wi-Fi channel 6 in the 2.4 GHz band.
        result.frequency = 2437;
        return result;
    }

    private static FrameRecord frame(LivenessDetection.Detector detector, LivenessDetection.ActionType action,
                                     String log, boolean snapshot) throws Exception {
        // Under org.json, putting a null value removes the key, so prepare frames, which pass a
        // null log, carry only "snapshot".
        return new FrameRecord(detector, action, new JSONObject().put("log", log).put("snapshot", snapshot));
    }
}
