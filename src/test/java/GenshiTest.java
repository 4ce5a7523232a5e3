/*
 * Drives the genshi MIDlet in a headless emulator started once per JVM, sending key and pointer
 * events straight to the live MainCanvas and checking the static state of MenuScreen, AppFlags and
 * the record store. The MIDlet and its statics are shared by every test, so toMenuStart first
 * brings the menu back to mode 1 at item 0. Tests that must control the frame loop swap a Probe
 * into slot 0 by making the menu's paint throw, then put a fresh MenuScreen back. Timing rests on
 * sleeps and polling with a ten-second limit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each job through the MIDlet genshi, started once in this JVM as the phone starts it.
 */
public class GenshiTest
{
    /**
     * Taken from the display once start has reached the menu.
     */
    static MainCanvas canvas;
    /**
     * Read right after start, before any test flips the setting.
     */
    static int        optionAtStart;
    
    /** Stands in slot 0 for the tests that must hold the frame loop or make a screen fail. */
    static final class Probe extends Screen
    {
        /**
         * Tests wait on this count to learn that the loop has started the screen again.
         */
        volatile int     inits;
        volatile int     keys;
        /**
         * While true, update spins, so no frame takes the key events that pile up meanwhile.
         */
        volatile boolean hold;
        /**
         * Throws once and clears itself, so exactly one restart follows.
         */
        volatile boolean fail;
        volatile boolean failInit;
        /**
         * Recorded each frame so a test can see a repeat keep the key held and a release clear it.
         */
        volatile boolean held;
        
        public void init() throws Exception {
            this.inits++;
            if (this.failInit) {
                throw new Exception("probe");
            }
        }
        
        public void update() throws Exception {
            while (this.hold) {
                Thread.sleep(5);
            }
            if (this.fail) {
                this.fail = false;
                throw new Exception("probe");
            }
            // Key code 49, as these tests press it, arrives here as bit 1.
            if (this.canvas.isCurrentKey(1 << 1)) {
                this.keys++;
            }
            this.held = this.canvas.isKeyHeld(1 << 1);
        }
        
        public void paint(final Graphics graphics) {
        }
    }
    
    @BeforeClass
    public static void start() {
        // run() must replace this with the stored setting, which an empty store gives as off.
        MenuScreen.options[0] = 1;
        // The memory record store starts empty each JVM, and the 240 by 320 screen matches the
        // fixed pixel boxes the menu draws and touch hits.
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320", "genshi" });
        // Mode 1 appears only once MenuScreen.init has run in the loop.
        waitFor(() -> MenuScreen.mode == 1);
        canvas = (MainCanvas) Display.getDisplay(MainCanvas.midlet).getCurrent();
        optionAtStart = MenuScreen.options[0];
    }
    
    @Before
    public void toMenuStart() {
        if (MenuScreen.mode == 6) {
            // Key -7 is the back soft key, leaving settings.
            press(-7);
        }
        if (MenuScreen.item != 0) {
            // With two items, one step right wraps item 1 back to 0.
            press(54);
        }
    }
    
    static void waitFor(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test once the limit passes, rather than hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
        }
    }
    
    static void sleep(final long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) {}
    }
    
    /** A key pressed and let go, then time for the loop to take it. */
    static void press(final int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        // Press and release go in before the wait, so the loop sees a single tap.
        sleep(250);
    }
    
    static void touch(final int x, final int y) {
        canvas.pointerPressed(x, y);
        sleep(250);
    }
    
    /** Puts the probe in slot 0 and makes the menu's paint throw, so the loop moves to it. */
    static Probe installProbe() {
        final Probe probe = new Probe();
        canvas.setScreen(probe, 0);
        MenuScreen.item = 99;
        // A count of 1 shows the loop has moved to the probe and run its init.
        waitFor(() -> probe.inits == 1);
        return probe;
    }
    
    static void removeProbe(final Probe probe) {
        canvas.setScreen(new MenuScreen(), 0);
        // The probe's failing update makes the loop start slot 0 again, which is now the fresh
        // MenuScreen; its init setting item to 0 confirms the swap.
        probe.fail = true;
        waitFor(() -> MenuScreen.item == 0);
    }
    
    @Test
    public void startReachesMenu() {
        assertTrue(AppFlags.loaded);
        assertSame(canvas, Display.getDisplay(MainCanvas.midlet).getCurrent());
        assertEquals(1, MenuScreen.mode);
        assertEquals(0, GenshiTest.optionAtStart);
    }
    
    @Test
    public void keysQueueAtMost30OneAFrameAndRepeatsOnlyHold() {
        final Probe probe = installProbe();
        probe.hold = true;
        for (int i = 0; i < 40; i++) {
            // 40 presses while no frame runs; only 30 are counted once frames resume, one per
            // frame.
            canvas.keyPressed(49);
        }
        canvas.keyReleased(49);
        // A repeat after the release marks the key held again, and only the second release clears
        // it.
        canvas.keyRepeated(49);
        probe.hold = false;
        sleep(4000);
        assertEquals(30, probe.keys);
        assertTrue(probe.held);
        canvas.keyReleased(49);
        waitFor(() -> !probe.held);
        removeProbe(probe);
    }
    
    @Test
    public void menuStepsAndChooses() {
        // Key 42 is not in any menu mask, so nothing changes.
        press(42);
        assertEquals(0, MenuScreen.item);
        assertEquals(1, MenuScreen.mode);
        press(54);
        assertEquals(1, MenuScreen.item);
        press(-4);
        assertEquals(0, MenuScreen.item);
        press(-3);
        assertEquals(1, MenuScreen.item);
        press(52);
        assertEquals(0, MenuScreen.item);
        // Each of these chooses item 0 and opens settings; -7 then returns.
        final int[] choose = { 53, -5, -6 };
        for (int i = 0; i < choose.length; i++) {
            press(choose[i]);
            assertEquals(6, MenuScreen.mode);
            press(-7);
            assertEquals(1, MenuScreen.mode);
        }
    }
    
    @Test
    public void settingsFlipAndBackStores() {
        press(53);
        final int[] flip = { 52, 54, 53, -3, -4, -5, -6 };
        for (int i = 0; i < flip.length; i++) {
            final int before = MenuScreen.options[0];
            press(flip[i]);
            assertEquals(1 - before, MenuScreen.options[0]);
        }
        press(-7);
        assertEquals(1, MenuScreen.mode);
        // A new ConfigLoader rereads the store, showing back wrote the value.
        new ConfigLoader();
        assertEquals(MenuScreen.options[0] == 1, AppFlags.optionEnabled);
    }
    
    @Test
    public void settingSurvivesRestartAndStartsOff() throws Exception {
        try {
            // Deleting the store lets the constructor see no record; a missing store's exception
            // is ignored.
            RecordStore.deleteRecordStore("genshi");
        }
        catch (Exception ex) {}
        // Set against the expected values first, so the asserts prove the constructor sets both.
        AppFlags.optionEnabled = true;
        AppFlags.loaded = false;
        new ConfigLoader();
        assertTrue(AppFlags.loaded);
        assertFalse(AppFlags.optionEnabled);
        ConfigLoader.save(1);
        new ConfigLoader();
        assertTrue(AppFlags.optionEnabled);
        ConfigLoader.save(0);
        new ConfigLoader();
        assertFalse(AppFlags.optionEnabled);
    }
    
    @Test
    public void touchBoxesAndCornersSendKeys() {
        // The right end of the bottom box steps forward, the left end steps back, the middle
        // chooses.
        touch(190, 250);
        assertEquals(1, MenuScreen.item);
        touch(40, 250);
        assertEquals(0, MenuScreen.item);
        touch(120, 250);
        assertEquals(6, MenuScreen.mode);
        // On the settings page both ends and the middle of the box each flip the value.
        final int[][] flip = { { 20, 160 }, { 220, 160 }, { 100, 160 } };
        for (int i = 0; i < flip.length; i++) {
            final int before = MenuScreen.options[0];
            touch(flip[i][0], flip[i][1]);
            assertEquals(1 - before, MenuScreen.options[0]);
        }
        // Bottom corners act as soft keys: right is back, left chooses item 0 and reopens
        // settings.
        touch(230, 315);
        assertEquals(1, MenuScreen.mode);
        touch(20, 315);
        assertEquals(6, MenuScreen.mode);
    }
    
    @Test
    public void softKeyButtonsDrawnFromPreloadedArt() {
        final Image screen = Image.createImage(240, 320);
        MainCanvas.drawCommands(screen.getGraphics());
        final int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 10, 310, 1, 1);
        // Left and right buttons are expected in different colours, so each side is checked.
        assertEquals(0xC0C0C0, pixel[0] & 0xFFFFFF);
        screen.getRGB(pixel, 0, 1, 230, 310, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        final Probe probe = installProbe();
        // Cleared, then reloaded on PreloadTask's own thread, which the wait observes.
        MainCanvas.buttonImage = null;
        new PreloadTask();
        waitFor(() -> MainCanvas.buttonImage != null);
        assertEquals(135, MainCanvas.buttonImage.getHeight());
        removeProbe(probe);
    }
    
    @Test
    public void pauseDropsKeysAndResumeRunsOn() throws Exception {
        final MIDletAccess phone = MIDletBridge.getMIDletAccess(MainCanvas.midlet);
        final Probe probe = installProbe();
        probe.hold = true;
        canvas.keyPressed(49);
        // The key is queued while the probe holds the loop, then the MIDlet is paused.
        phone.pauseApp();
        assertTrue(MainCanvas.isPaused());
        probe.hold = false;
        sleep(300);
        // No key and no held state after release shows pause dropped the queued press.
        assertEquals(0, probe.keys);
        assertFalse(probe.held);
        // A second startApp only resumes, keeping the same canvas on the display.
        phone.startApp();
        assertFalse(MainCanvas.isPaused());
        assertSame(canvas, Display.getDisplay(MainCanvas.midlet).getCurrent());
        removeProbe(probe);
        // The menu still takes keys after resume.
        press(54);
        assertEquals(1, MenuScreen.item);
    }
    
    @Test
    public void failingScreenLosesCommandsAndStartsAgain() throws Exception {
        final Probe probe = installProbe();
        final Field leftCommand = MainCanvas.class.getDeclaredField("leftCommand");
        leftCommand.setAccessible(true);
        // Null while the probe runs: moving away from the failed menu left no commands.
        assertNull(leftCommand.get(null));
        probe.fail = true;
        // One failed update gives exactly one more init.
        waitFor(() -> probe.inits == 2);
        // A screen whose init keeps failing is started again once a frame, not in a busy loop.
        probe.failInit = true;
        probe.fail = true;
        sleep(500);
        probe.failInit = false;
        // Snapshot taken once init stops failing, so the next wait proves the loop still starts
        // it.
        final int inits = probe.inits;
        assertTrue(inits < 12);
        waitFor(() -> probe.inits > inits);
        removeProbe(probe);
        // The fresh menu's init has set the select command again.
        assertEquals("选择", ((javax.microedition.lcdui.Command) leftCommand.get(null)).getLabel());
    }
}
