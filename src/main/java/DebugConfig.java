/**
 * Holds debug switches as compile-time constants, all false, plus two mutable memory counters, and
 * a log method that prints each line to standard output without checking any switch.
 */
public final class DebugConfig {
    public static final boolean enabled = false;
    public static final boolean memoryLog = false;
    public static final boolean traceErrors = false;
    public static final boolean configLog = false;
    public static final boolean keyLog = false;
    public static final boolean collisionView = false;
    public static final boolean collisionOverlay = false;
    public static long freeBefore = 0L;
    public static long usedMemory = 0L;

    public static final void log(String line) {
        System.out.println(line);
    }
}
