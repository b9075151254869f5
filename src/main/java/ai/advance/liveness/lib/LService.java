package ai.advance.liveness.lib;

public class LService {
    // Switches frame recording on or off.
    public static boolean enabled = true;
}
