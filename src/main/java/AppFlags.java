/**
 * Set by ConfigLoader at start and polled by MainCanvas.run() from its own thread.
 */
public final class AppFlags
{
    public static volatile boolean loaded = false;
    public static boolean          optionEnabled = false;
}
