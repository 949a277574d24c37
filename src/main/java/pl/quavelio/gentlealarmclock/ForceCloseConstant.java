package pl.quavelio.gentlealarmclock;

public class ForceCloseConstant {
    /**
     * A static field, so it resets to true on every process start.
     */
    public static boolean wasForceStopped = true; //we assume in the beggining that app was closed
}
