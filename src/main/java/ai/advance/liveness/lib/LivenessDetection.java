package ai.advance.liveness.lib;

public class LivenessDetection {

    /**
     * The actions a user is asked for, and DONE after the last one.
     */
    public enum ActionType {
        BLINK,
        MOUTH,
        POS_YAW,
        DONE
    }

    public enum FailureType {
        TIMEOUT,
        FACE_MISSING,
        MULTIPLE_FACE
    }

    public enum Detector {
        // The face is still being placed.
        PREPARE,
        // The actions are checked.
        ACTION;

        public boolean isRunning() {
            return this == PREPARE;
        }
    }
}
