package ai.advance.liveness.lib;

public class ServerResults {

    public static class Server {

        /**
         * The server's verdict on a detection. result is "NO_RESPONSE" when none arrived.
         */
        public static class Result {
            public boolean success;
            public String result;
            public String message;
        }
    }
}
