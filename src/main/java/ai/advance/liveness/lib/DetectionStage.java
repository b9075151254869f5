/*
 * Stage values the detection logger reports through LivenessSession.setStage when a session is
 * abandoned.
 */
package ai.advance.liveness.lib;

public enum DetectionStage {
    AUTH,
    PREPARE,
    BLINK,
    MOUTH,
    POS_YAW,
    CHECKING
}
