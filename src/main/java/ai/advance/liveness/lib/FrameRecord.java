package ai.advance.liveness.lib;

import org.json.JSONObject;

/**
 * One frame's result. extras holds the frame's "log" text and its "snapshot" flag; the frame
 * fields are its images as strings.
 */
public class FrameRecord {
    public LivenessDetection.Detector detector;
    public JSONObject extras;
    public String blinkFrame;
    public String secondBlinkFrame;
    public String mouthFrame;
    private final LivenessDetection.ActionType action;
    boolean processed;

    public FrameRecord(LivenessDetection.Detector detector, LivenessDetection.ActionType action,
                       JSONObject extras) {
        this.detector = detector;
        this.action = action;
        this.extras = extras;
    }

    public LivenessDetection.ActionType getAction() {
        return action;
    }

    public void discard() {
        blinkFrame = null;
        secondBlinkFrame = null;
        mouthFrame = null;
    }

    public void markProcessed() {
        processed = true;
    }
}
