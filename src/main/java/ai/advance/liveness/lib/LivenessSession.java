package ai.advance.liveness.lib;

/**
 * The current detection's stage and its liveness id.
 */
public class LivenessSession {
    static DetectionStage stage;
    static String livenessId;

    static void setStage(DetectionStage detectionStage) {
        stage = detectionStage;
    }

    // After the last action (DONE) the picture is checked.
    static void setStage(LivenessDetection.ActionType type) {
        stage = type == null ? null : type == LivenessDetection.ActionType.DONE
                ? DetectionStage.CHECKING : DetectionStage.valueOf(type.name());
    }

    public static String getLivenessId() {
        return livenessId;
    }
}
