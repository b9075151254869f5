/*
 * Collects per-session liveness detection metrics as key/value entries through putValue:
 * durations, frame counts, failure reasons, give-up and failure counters, and server outcomes.
 * onFrameResult feeds per-detector counts, parsed action logs and snapshot frames. Snapshots are
 * buffered in a queue of at most 20 while the detector runs and are otherwise handed straight to
 * FrameRecorder. trackHistory keeps sampled sliding windows of mouth and blink frames, which
 * finishLog passes to FrameRecorder.attach before dropping them. buildResult attaches counts and,
 * unless markGiveUp was called, action logs, then clears both; giveUpTimes and failedTimes are
 * static, so they accumulate across logger instances.
 */
package ai.advance.liveness.lib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ai.advance.deviceinfo.BaseLogger;
import ai.advance.common.utils.LogUtil;

class LivenessDetectionLogger extends BaseLogger {

    /**
     * Last detector seen in onFrameResult; its running state decides whether snapshots are
     * buffered, whether action logs are kept and which give-up reason is logged.
     */
    private LivenessDetection.Detector detector;
    /**
     * Action that timings and frame counts belong to; its lower-case name prefixes the keys, e.g.
     * BLINK gives blink_duration.
     */
    private LivenessDetection.ActionType currentType;
    /**
     * Frames whose log was accepted for the current action; reset on stage change and on failure.
     */
    private int frameCount = 0;
    /**
     * Parsed per-frame log objects for the current action; cleared on each stage change and after
     * buildResult.
     */
    private List<JSONObject> actionLogs;
    /**
     * Names of completed actions, appended in onStageChanged and written out by finishLog.
     */
    private JSONArray successActionList;
    // Number of abandoned detections.
    private static int giveUpTimes;
    // Number of failed detections since the last server result.
    private static int failedTimes;
    // The start time of the current action.
    private long startTime;

    /**
     * True between startUpload and stopUpload; if still set when finishLog runs, the session is
     * reported as given up during upload.
     */
    private boolean uploadingPicture = false;
    // Are we giving up this detection?
    private boolean giveUpRequested;

    /**
     * Frame counts keyed by lower-case detector name, counted only while the detector is running;
     * written as prepare_log.
     */
    private Map<String, Integer> actionCounts;

    /**
     * Base time for prepare_duration, set by markPrepareStart.
     */
    private long prepareStartTime;
    /**
     * Zero until startUpload runs; zero means no upload duration is logged and getUploadDuration
     * returns -1.
     */
    private long uploadStartTime;

    /**
     * Latest snapshot frames taken while the detector runs, capped at 20; passed to FrameRecorder
     * by buildResult.
     */
    private ArrayBlockingQueue<FrameRecord> recentFrames;

    /**
     * Start time and sampled blink frames; the window slides once it is full, or once it has timed
     * out with enough entries.
     */
    private Pair<Long, ArrayList<String>> blinkHistory;
    /**
     * Parallel window of second blink frames, trimmed and appended in step with blinkHistory so
     * both keep the same length.
     */
    private Pair<Long, ArrayList<String>> secondBlinkHistory;
    /**
     * Frames still to skip before the next blink sample is stored.
     */
    private int blinkSkipCount;

    /**
     * Start time and sampled mouth frames, sliding by the same rules as the blink window.
     */
    private Pair<Long, ArrayList<String>> mouthHistory;
    private int mouthSkipCount;

    LivenessDetectionLogger(Context context) {
        super(context, "LIVENESS_DETECTION", LoggerDefaults.getBaseDir());
    }

    /**
     * Does nothing when LService.enabled is false; otherwise only frames flagged for saving are
     * stored.
     */
    private void recordFrame(FrameRecord frameRecord, boolean forceSave) {
        if (!LService.enabled) {
            return;
        }
        if (forceSave && frameRecord != null) {
            // While the detector is running, only the latest frames are kept in memory
            if (detector != null && detector.isRunning()) {
                if (recentFrames == null) {
                    recentFrames = new ArrayBlockingQueue<>(20);
                }
                // Evicts the oldest frame first so add never throws on a full queue; e.g. the 21st
                // snapshot drops the 1st.
                if (recentFrames.size() >= 20) {
                    recentFrames.poll();
                }
                recentFrames.add(frameRecord);
            } else {
                FrameRecorder.record(frameRecord);
            }
        }
        // Once the detector has stopped, buffered frames are dropped here instead of being
        // flushed.
        if (detector != null && !detector.isRunning() && recentFrames != null) {
            recentFrames.clear();
        }
    }

    private void logUploadDuration() {
        if (uploadStartTime == 0) {
            return;
        }
        this.putValue("upload_picture_duration",
                System.currentTimeMillis() - uploadStartTime);
    }

    private void logDetectionDuration() {
        // With no current type the prefix is empty, giving keys such as _duration.
        String action = getCurrentTypeName();
        putValue(action + "_detection_frame_count", frameCount);
        putValue(action + "_duration",
                System.currentTimeMillis() - startTime);
    }

    private void resetFrameCount() {
        frameCount = 0;
    }

    private void recordSuccessAction() {
        if (successActionList == null) {
            successActionList = new JSONArray();
        }
        successActionList.put(getCurrentTypeName());
    }

    private void clearActionLogs() {
        if (actionLogs != null) {
            actionLogs.clear();
        }
        // Also calls FrameRecorder.clear, so every stage change resets the recorder as well as the
        // action logs.
        FrameRecorder.clear();
    }

    private void countAction() {
        if (detector != null && detector.isRunning()) {
            if (actionCounts == null) {
                actionCounts = new HashMap<>();
            }
            String action = detector.name().toLowerCase();
            int count = 0;
            // A missing key counts from zero, so a detector's first running frame stores 1.
            if (actionCounts.containsKey(action)) {
                count = actionCounts.get(action);
            }
            actionCounts.put(action, count + 1);
        }
    }

    private void attachLogs() {
        if (logData == null) {
            return;
        }
        if (actionCounts != null) {
            JSONObject countLogs = LogUtil.toJson(actionCounts);
            try {
                logData.putOpt("prepare_log", countLogs);
            } catch (JSONException e) {
            }
        }
        // On give-up only the counts are attached; the action logs are left out.
        if (giveUpRequested) {
            return;
        }
        if (actionLogs != null && actionLogs.size() > 0) {
            JSONArray logs = new JSONArray();
            for (int j = 0; j < actionLogs.size(); j++) {
                logs.put(actionLogs.get(j));
            }
            try {
                logData.putOpt("action_log", logs);
            } catch (JSONException e) {
            }

        }
    }

    private void flushRecentFrames() {
        if (detector != null && detector.isRunning() && recentFrames != null && recentFrames.size()
                > 0) {
            // Buffered snapshots are handed over only while the detector is still running, then
            // the buffer is emptied.
            FrameRecorder.insertFrames(0, recentFrames);
            recentFrames.clear();
        }
    }

    private String getCurrentTypeName() {
        return currentType == null ? "" : currentType.name().toLowerCase();
    }

    private void logGiveUpTimes() {
        putValue("give_up_times", giveUpTimes);
    }

    private void logFailedTimes() {
        putValue("failed_times", failedTimes);
    }

    @Override
    public JSONObject buildResult() {
        JSONObject result = super.buildResult(logData);
        // A null base result yields an empty object and skips attaching and clearing.
        if (result == null) {
            return new JSONObject();
        }
        try {
            attachLogs();
            flushRecentFrames();
            // Clearing after attaching means each buildResult reports only what was gathered since
            // the previous call; exceptions are swallowed so the base result is still returned.
            if (actionLogs != null) {
                actionLogs.clear();
            }
            if (actionCounts != null) {
                actionCounts.clear();
            }
        } catch (Exception e) {
        }
        return result;
    }

    @Deprecated
    @Override
    public JSONObject buildResult(JSONObject logData) {
        // Passes straight through without attaching counts, action logs or buffered frames.
        return super.buildResult(logData);
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    void onDetectionFailed(LivenessDetection.FailureType failureType) {
        failedTimes++;
        logFailedTimes();
        logDetectionDuration();
        // Reason is the current type plus the failure name, lower-cased; e.g. type BLINK with
        // failure X gives blink_x.
        putValue("failed_reason",
                (getCurrentTypeName() + "_" + failureType.name()).toLowerCase());
        putValue("sdk_detection_success", false);
        putValue("final_success", false);
        resetFrameCount();
    }

    void setCurrentType(LivenessDetection.ActionType type) {
        currentType = type;
    }

    void onServerResult(ServerResults.Server.Result serverResult) {
        try {
            // The count is logged before the reset, so each server result carries how many local
            // failures came before it.
            logFailedTimes();
            failedTimes = 0;
            putValue("server_detection_success", serverResult.success);
            putValue("final_success", serverResult.success);
            putValue("liveness_id", LivenessSession.getLivenessId());
            // NO_RESPONSE is reported as an upload failure rather than as a server message.
            if ("NO_RESPONSE".equals(serverResult.result)) {
                putValue("failed_reason", "picture_upload_failed");
            } else if (!serverResult.success) {
                putValue("server_detection_failed_message",
                        serverResult.message);
            }
            logUploadDuration();
        } catch (Exception e) {
        }
    }

    void setCameraViewSize(String size) {
        putValue("camera_view_size", size);
    }

    void setCameraPreviewSizeList(JSONArray sizes) {
        putValue("camera_preview_size_list", sizes);
    }

    void setUiCallbackResult(boolean success) {
        putValue("ui_callback_result", success);
    }

    void onStageChanged(LivenessDetection.ActionType nextActionType) {
        // Closes out the finished action before switching type; switching first would put its
        // duration, frame count and success entry under the next action's name.
        logDetectionDuration();
        resetFrameCount();
        recordSuccessAction();
        setCurrentType(nextActionType);
        clearActionLogs();
        // Reaching DONE is what marks the local detection as successful.
        if (nextActionType == LivenessDetection.ActionType.DONE) {
            putValue("sdk_detection_success", true);
        }
    }

    void onFrameResult(FrameRecord frameRecord) {
        // Stored before the null check, so a null detector also affects later calls such as
        // onPrepareGiveUp.
        detector = frameRecord.detector;
        if (detector == null) {
            return;
        }
        countAction();
        final boolean isRunning = detector.isRunning();
        if (frameRecord.extras != null) {
            String str = frameRecord.extras.optString("log");
            if (!TextUtils.isEmpty(str)) {
                try {
                    // A log string is kept only if LogUtil.isValidLog accepts it and the detector
                    // is not running; parse errors are ignored.
                    if (LogUtil.isValidLog(str) && !isRunning) {
                        JSONObject object = new JSONObject(str);
                        if (actionLogs == null) {
                            actionLogs = new ArrayList<>();
                        }
                        actionLogs.add(object);
                        frameCount++;
                    }
                } catch (Exception e) {
                }
            }

            // The snapshot flag, false when absent, decides whether the frame is saved.
            recordFrame(frameRecord, frameRecord.extras.optBoolean("snapshot", false));
        }
    }

    // Keeps a rolling history of frames for the mouth and blink actions.
    void trackHistory(FrameRecord frameRecord) {
        if (frameRecord == null) {
            return;
        }
        // When disabled, the frame is discarded and no history is kept.
        if (!LivenessConfig.isEnabled()) {
            frameRecord.discard();
            return;
        }
        frameRecord.markProcessed();
        if (frameRecord.getAction() == LivenessDetection.ActionType.MOUTH
                && LivenessConfig.getPrepareTimeoutMs() > 0) {
            if (mouthHistory == null) {
                // The start time is set once and never moved as the window slides, so once the
                // timeout passes it stays passed.
                mouthHistory = new Pair<>(System.currentTimeMillis(), new ArrayList<String>());
                mouthSkipCount = LivenessConfig.getPrepareSkipFrames();
            }
            // With skip value N the counter runs down to 0, so one frame in N is stored; N of 0 or
            // 1 stores every frame and a negative N stores none.
            if (mouthSkipCount > 0) {
                --mouthSkipCount;
            }
            if (mouthSkipCount != 0) {
                return;
            }
            boolean timeout = System.currentTimeMillis() - mouthHistory.first
                    > LivenessConfig.getPrepareTimeoutMs();
            boolean enough = mouthHistory.second.size() >= LivenessConfig.getMinActionCount();
            boolean full = mouthHistory.second.size() >= LivenessConfig.getPrepareMinActions();
            // Drops the oldest sample when the window holds at least getPrepareMinActions entries,
            // or has timed out with at least getMinActionCount; e.g. with 5 and 5 stored, the next
            // sample evicts the first so the size stays 5.
            if ((full || (timeout && enough)) && mouthHistory.second.size() > 0) {
                mouthHistory.second.remove(0);
            }
            mouthHistory.second.add(frameRecord.mouthFrame);
            mouthSkipCount = LivenessConfig.getPrepareSkipFrames();
        } else if (frameRecord.getAction() == LivenessDetection.ActionType.BLINK
                && LivenessConfig.getBlinkTimeoutMs() > 0) {
            if (blinkHistory == null) {
                blinkHistory = new Pair<>(System.currentTimeMillis(), new ArrayList<String>());
                secondBlinkHistory = new Pair<>(System.currentTimeMillis(),
                        new ArrayList<String>());
                blinkSkipCount = LivenessConfig.getBlinkSkipFrames();
            }
            if (blinkSkipCount > 0) {
                --blinkSkipCount;
            }
            if (blinkSkipCount != 0) {
                return;
            }
            boolean timeout =
                    System.currentTimeMillis() - blinkHistory.first
                            > LivenessConfig.getBlinkTimeoutMs();
            boolean enough = blinkHistory.second.size() >= LivenessConfig.getMinActionCount();
            // The blink window uses the same getPrepareMinActions limit as the mouth window.
            boolean full = blinkHistory.second.size() >= LivenessConfig.getPrepareMinActions();

            // Both blink windows are trimmed together so their indices keep lining up.
            if (full || (timeout && enough)) {
                if (blinkHistory.second.size() > 0) {
                    blinkHistory.second.remove(0);
                }
                if (secondBlinkHistory.second.size() > 0) {
                    secondBlinkHistory.second.remove(0);
                }
            }

            blinkHistory.second.add(frameRecord.blinkFrame);
            secondBlinkHistory.second.add(frameRecord.secondBlinkFrame);
            blinkSkipCount = LivenessConfig.getBlinkSkipFrames();
        }
    }

    @Override
    protected String getLogDir() {
        return LoggerDefaults.getDefaultLogDir();
    }

    @Override
    protected String getLogName() {
        return LoggerDefaults.getDefaultLogName();
    }

    @Override
    protected String getLogPrefix() {
        return LivenessConfig.getLogPrefix();
    }

    void markGiveUp() {
        // Makes attachLogs omit the action logs from the result.
        giveUpRequested = true;
    }

    void markPrepareStart() {
        prepareStartTime = System.currentTimeMillis();
    }

    void logPrepareDuration() {
        putValue("prepare_duration",
                System.currentTimeMillis() - prepareStartTime);
    }

    void startUpload() {
        uploadingPicture = true;
        uploadStartTime = System.currentTimeMillis();
    }

    void stopUpload() {
        uploadingPicture = false;
    }

    long getUploadDuration() {
        if (uploadStartTime != 0) {
            return System.currentTimeMillis() - uploadStartTime;
        } else {
            return -1;
        }
    }

    public void finishLog() {
        try {
            // Windows that were never started are passed as null.
            FrameRecorder.attach(
                    blinkHistory == null ? null : blinkHistory.second,
                    secondBlinkHistory == null ? null : secondBlinkHistory.second,
                    mouthHistory == null ? null : mouthHistory.second
            );
            logUploadDuration();
            if (authStartTime != 0) {
                this.putValue("auth_duration",
                        System.currentTimeMillis() - authStartTime);
            }
            if (authInProgress) {
                putValue("failed_reason", "auth_give_up");
                LivenessSession.setStage(DetectionStage.AUTH);
            }
            if (successActionList != null) {
                putValue("success_action_list", successActionList);
            }
            // Runs after the auth check, so when both hold, CHECKING and upload_picture_give_up
            // are the values set last.
            if (uploadingPicture) {
                LivenessSession.setStage(DetectionStage.CHECKING);
                putValue("failed_reason", "upload_picture_give_up");
            }
            if (logData != null) {
                JSONObject extraInfo = LivenessConfig.getExtraInfo();
                // Each extra-info entry is written as a string at the top level of the log,
                // replacing any key with the same name.
                for (Iterator<String> iter = extraInfo.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    String value = extraInfo.optString(key);
                    logData.put(key, value);
                }
            }
        } catch (Exception ignored) {
        }
        // Cleared even if a step above threw, so the next session starts with fresh windows and
        // start times.
        blinkHistory = null;
        secondBlinkHistory = null;
        mouthHistory = null;
    }

    void onPrepareGiveUp() {
        giveUpTimes++;
        logGiveUpTimes();
        // A running detector means the user quit during prepare; otherwise the give-up is charged
        // to the current action, e.g. mouth_give_up.
        if (detector != null && detector.isRunning()) {
            LivenessSession.setStage(DetectionStage.PREPARE);
            logPrepareDuration();
            putValue("failed_reason", "prepare_give_up");
        } else {
            LivenessSession.setStage(currentType);
            putValue("failed_reason", getCurrentTypeName() + "_give_up");
            logDetectionDuration();
        }
    }
}
