package im.crisp.client.external;

/**
 * Log levels of the SDK.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * Levels from the most verbose to the least: a level shows its own messages and those of the
     * levels after it.
     */
    public enum Level {
        DEBUG,
        INFO,
        WARN;

        /**
         * @return true if this level is as verbose as the given one or more, e.g. DEBUG is at least INFO.
         */
        public boolean isAtLeast(Level level) {
            return ordinal() <= level.ordinal();
        }
    }
}
