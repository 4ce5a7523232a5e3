import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * In a JVM of its own: after notifyDestroyed the canvas thread spins for good.
 */
public class ExitTest
{
    @Test
    public void exitItemDestroysMidlet() {
        GenshiTest.start();
        GenshiTest.press(54);
        GenshiTest.press(53);
        GenshiTest.waitFor(() -> MIDletBridge.getMIDletContext(MainCanvas.midlet) == null);
        assertNull(MIDletBridge.getMIDletContext(MainCanvas.midlet));
    }
}
