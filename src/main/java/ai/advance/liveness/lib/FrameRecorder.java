/*
 * Process-wide, static store of the current detection's recorded frames and of the three frame
 * histories attached at its end. frames keeps FrameRecords in the order they are added or
 * inserted. attach replaces all three history lists together. The mutators synchronize on the
 * class, but the fields are read directly.
 */
package ai.advance.liveness.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds the recorded frames of the current detection and the histories attached at its end.
 */
class FrameRecorder {
    static final List<FrameRecord> frames = new ArrayList<>();
    static List<String> blinkHistory;
    static List<String> secondBlinkHistory;
    static List<String> mouthHistory;

    static synchronized void record(FrameRecord frameRecord) {
        frames.add(frameRecord);
    }

    static synchronized void insertFrames(int index, Collection<FrameRecord> frameRecords) {
        frames.addAll(index, frameRecords);
    }

    /**
     * Empties frames only; the three histories keep their last attached lists.
     */
    static synchronized void clear() {
        frames.clear();
    }

    static synchronized void attach(List<String> blink, List<String> secondBlink, List<String> mouth) {
        blinkHistory = blink;
        secondBlinkHistory = secondBlink;
        mouthHistory = mouth;
    }
}
