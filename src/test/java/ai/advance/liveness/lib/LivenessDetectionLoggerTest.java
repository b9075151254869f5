/*
 * Robolectric tests of LivenessDetectionLogger. Each test drives it through its callbacks (frame
 * results, stage changes, failures, server results, give-up and upload steps) and reads the
 * outcome back through buildResult, FrameRecorder and LivenessSession. Much of that state is
 * static and shared across loggers and tests: FrameRecorder's frames and histories,
 * LivenessSession.stage, LivenessConfig's settings and extra info, and the failure count. setUp
 * therefore clears the recorded frames and resets the failure count before each test.
 */
package ai.advance.liveness.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import ai.advance.liveness.lib.LivenessDetection.ActionType;
import ai.advance.liveness.lib.LivenessDetection.Detector;

@RunWith(RobolectricTestRunner.class)
public class LivenessDetectionLoggerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LivenessDetectionLogger logger;

    @Before
    public void setUp() {
        // Frames are static, so frames recorded by an earlier test would spoil the frame-count
        // assertions.
        FrameRecorder.clear();
        // failedTimes is shared by all loggers; a server result resets it.
        new LivenessDetectionLogger(app).onServerResult(new ServerResults.Server.Result());
        // A separate logger is built for the test itself; the one above only carried the resetting
        // server result.
        logger = new LivenessDetectionLogger(app);
    }

    private static FrameRecord frame(Detector detector, ActionType action, String log, boolean snapshot)
            throws Exception {
        // The extras hold the frame's log text, which may be null, and its snapshot flag, the two
        // keys FrameRecord documents.
        return new FrameRecord(detector, action, new JSONObject().put("log", log).put("snapshot", snapshot));
    }

    private void act(ActionType action, String... logs) throws Exception {
        // Each log string becomes one non-snapshot ACTION frame of the given action, sent in
        // order.
        for (String log : logs) {
            logger.onFrameResult(frame(Detector.ACTION, action, log, false));
        }
    }

    @Test
    public void actionsToDoneGiveDurationsCountsAndSuccessList() throws Exception {
        // Two blink frames, then one mouth frame, then DONE. The counts come out as 2 and 1, and
        // success_action_list names the actions in the order they were passed.
        logger.setCurrentType(ActionType.BLINK);
        logger.setStartTime(System.currentTimeMillis());
        act(ActionType.BLINK, "{\"f\":1}", "{\"f\":2}");
        logger.onStageChanged(ActionType.MOUTH);
        act(ActionType.MOUTH, "{\"f\":3}");
        logger.onStageChanged(ActionType.DONE);
        logger.finishLog();

        JSONObject result = logger.buildResult();
        assertEquals(2, result.getInt("blink_detection_frame_count"));
        assertEquals(1, result.getInt("mouth_detection_frame_count"));
        assertTrue(result.getLong("blink_duration") >= 0);
        assertTrue(result.has("mouth_duration"));
        assertEquals("[\"blink\",\"mouth\"]", result.getJSONArray("success_action_list").toString());
        assertTrue(result.getBoolean("sdk_detection_success"));
    }

    @Test
    public void buildResultAppendsTheLogLineToItsFile() throws Exception {
        // The first call writes a line before camera_view_size is set, so the file ends up with
        // two lines and the second reflects the later value.
        logger.buildResult();
        logger.putValue("camera_view_size", "640x480");
        JSONObject result = logger.buildResult();

        // The path joins the base folder, the log folder and the file name from LoggerDefaults
        // under the app's files folder.
        File file = new File(app.getFilesDir(), "advance_logs/liveness/liveness_detection.log");
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(2, lines.size());
        // Each line is the prefix, the tag and the same JSONObject returned by buildResult,
        // separated by spaces.
        assertEquals("liveness LIVENESS_DETECTION " + result, lines.get(1));
    }

    @Test
    public void failuresAreCountedUntilTheServerResult() throws Exception {
        logger.setCurrentType(ActionType.MOUTH);
        // Two TIMEOUT failures during MOUTH give the reason "mouth_timeout" and a failure count of
        // 2.
        logger.onDetectionFailed(LivenessDetection.FailureType.TIMEOUT);
        logger.onDetectionFailed(LivenessDetection.FailureType.TIMEOUT);
        JSONObject result = logger.buildResult();
        assertEquals("mouth_timeout", result.getString("failed_reason"));
        assertEquals(2, result.getInt("failed_times"));
        assertFalse(result.getBoolean("sdk_detection_success"));

        ServerResults.Server.Result noResponse = new ServerResults.Server.Result();
        noResponse.result = "NO_RESPONSE";
        noResponse.message = "timeout";
        // A NO_RESPONSE result changes the reason to picture_upload_failed and records no server
        // message, even though message is set.
        logger.onServerResult(noResponse);
        assertEquals("picture_upload_failed", logger.buildResult().getString("failed_reason"));
        assertFalse(logger.buildResult().has("server_detection_failed_message"));

        ServerResults.Server.Result rejected = new ServerResults.Server.Result();
        rejected.message = "spoof";
        // This result's result field is null and success is false. The message is kept, the
        // failure count drops to 0 and final_success is false.
        logger.onServerResult(rejected);
        result = logger.buildResult();
        assertEquals("spoof", result.getString("server_detection_failed_message"));
        assertEquals(0, result.getInt("failed_times"));
        assertFalse(result.getBoolean("final_success"));
    }

    @Test
    public void prepareCountsAndValidActionLogsAreAttached() throws Exception {
        logger.onFrameResult(frame(Detector.PREPARE, null, "{\"p\":1}", false));
        // A PREPARE frame with a null log still counts, so prepare reaches 2.
        logger.onFrameResult(frame(Detector.PREPARE, null, null, false));
        logger.setCurrentType(ActionType.BLINK);
        // Only the first log survives. "{bad}" has the braces but is not JSON, and "not json"
        // lacks them.
        act(ActionType.BLINK, "{\"f\":1}", "{bad}", "not json");

        JSONObject result = logger.buildResult();
        assertEquals(2, result.getJSONObject("prepare_log").getInt("prepare"));
        assertEquals("[{\"f\":1}]", result.getJSONArray("action_log").toString());
    }

    @Test
    public void giveUpKeepsPrepareLogAndDropsActionLog() throws Exception {
        logger.onFrameResult(frame(Detector.PREPARE, null, null, false));
        // Giving up during preparation leaves the stage at PREPARE and keeps the prepare count of
        // 1.
        logger.onPrepareGiveUp();
        JSONObject result = logger.buildResult();
        assertSame(DetectionStage.PREPARE, LivenessSession.stage);
        assertEquals("prepare_give_up", result.getString("failed_reason"));
        assertTrue(result.has("prepare_duration"));
        assertEquals(1, result.getJSONObject("prepare_log").getInt("prepare"));

        logger.setCurrentType(ActionType.MOUTH);
        act(ActionType.MOUTH, "{\"f\":1}");
        // After a mouth frame, the give-up reports the mouth stage and its duration, and
        // action_log is gone from the result.
        logger.markGiveUp();
        logger.onPrepareGiveUp();
        result = logger.buildResult();
        assertSame(DetectionStage.MOUTH, LivenessSession.stage);
        assertEquals("mouth_give_up", result.getString("failed_reason"));
        assertTrue(result.has("mouth_duration"));
        assertFalse(result.has("action_log"));

        // Once DONE is reached, the stage is CHECKING, and a later give-up leaves it there.
        logger.onStageChanged(ActionType.DONE);
        logger.onPrepareGiveUp();
        assertSame(DetectionStage.CHECKING, LivenessSession.stage);
    }

    @Test
    public void snapshotsReachTheRecorderNewestFirst() throws Exception {
        FrameRecord actionSnapshot = frame(Detector.ACTION, ActionType.BLINK, null, true);
        logger.onFrameResult(actionSnapshot);
        // 25 prepare snapshots follow one action snapshot, and a last non-snapshot frame is sent.
        FrameRecord[] prepare = new FrameRecord[25];
        for (int i = 0; i < prepare.length; i++) {
            prepare[i] = frame(Detector.PREPARE, null, null, true);
            logger.onFrameResult(prepare[i]);
        }
        logger.onFrameResult(frame(Detector.PREPARE, null, null, false));

        logger.buildResult();
        // 21 frames remain: the last 20 prepare snapshots (indexes 5 to 24, in the order sent)
        // come first, then the earlier action snapshot. The non-snapshot frame is not recorded.
        assertEquals(21, FrameRecorder.frames.size());
        assertSame(prepare[5], FrameRecorder.frames.get(0));
        assertSame(prepare[24], FrameRecorder.frames.get(19));
        assertSame(actionSnapshot, FrameRecorder.frames.get(20));
    }

    @Test
    public void finishLogMarksAnUnfinishedUploadAndAddsExtraInfo() throws Exception {
        // Extra info is static, so the entry is removed at the end. The integer 1001 is read back
        // as the string "1001".
        LivenessConfig.getExtraInfo().put("user_id", 1001);
        // An upload started but never finished makes finishLog report upload_picture_give_up in
        // the CHECKING stage, with its duration.
        logger.startUpload();
        logger.finishLog();

        JSONObject result = logger.buildResult();
        assertSame(DetectionStage.CHECKING, LivenessSession.stage);
        assertEquals("upload_picture_give_up", result.getString("failed_reason"));
        assertTrue(result.has("upload_picture_duration"));
        assertEquals("1001", result.get("user_id"));
        LivenessConfig.getExtraInfo().remove("user_id");
    }

    @Test
    public void historiesKeepEverySkippedFrameInTheirWindow() throws Exception {
        // The mouth history uses the prepare settings and both blink histories use the blink
        // settings. The 60 s prepare timeout is never reached, while the 5 ms sleeps pass the 1 ms
        // blink timeout.
        LivenessConfig.prepareSkipFrames = 3;
        LivenessConfig.prepareMinActions = 2;
        LivenessConfig.prepareTimeoutMs = 60000;
        LivenessConfig.blinkSkipFrames = 0;
        LivenessConfig.blinkTimeoutMs = 1;
        LivenessConfig.minActionCount = 1;
        for (int i = 1; i <= 9; i++) {
            FrameRecord frame = frame(Detector.ACTION, ActionType.MOUTH, null, false);
            frame.mouthFrame = "mouth-" + i;
            logger.trackHistory(frame);
        }
        for (int i = 1; i <= 3; i++) {
            FrameRecord frame = frame(Detector.ACTION, ActionType.BLINK, null, false);
            frame.blinkFrame = "blink-" + i;
            frame.secondBlinkFrame = "second-" + i;
            logger.trackHistory(frame);
            Thread.sleep(5);
        }
        logger.finishLog();

        // Calls 3, 6 and 9 are kept, two at most; past its timeout a history keeps minActionCount.
        assertEquals(Arrays.asList("mouth-6", "mouth-9"), FrameRecorder.mouthHistory);
        assertEquals(Arrays.asList("blink-3"), FrameRecorder.blinkHistory);
        assertEquals(Arrays.asList("second-3"), FrameRecorder.secondBlinkHistory);

        // With a negative skip count, one more mouth frame (with no mouthFrame set) leaves the
        // attached mouth history empty.
        LivenessConfig.prepareSkipFrames = -1;
        logger.trackHistory(frame(Detector.ACTION, ActionType.MOUTH, null, false));
        logger.finishLog();
        assertTrue(FrameRecorder.mouthHistory.isEmpty());
    }
}
