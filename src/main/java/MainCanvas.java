/*
 * Runs a full-screen game canvas in which one thread drives a fixed 100 ms frame loop over two
 * Screen slots. Platform key codes are mapped to indices 0–18, then both queued in a 32-entry ring
 * buffer and set as bits in a pressed-key mask. Each frame pops at most one queued key into
 * currentKey and copies the mask into heldKeys before calling the current screen's update.
 * Painting is passed to the current screen once run() sets running. Slot 0 must be filled through
 * setScreen before run starts, and exit() makes run destroy the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Runnable
{
    /**
     * Stays 0 until run() finishes its five warm-up refreshes, so paint draws nothing before the
     * first screen starts.
     */
    private static int                   running;
    /**
     * 1 keeps runLoop iterating, -2 marks an exception from paint or update, and Integer.MIN_VALUE
     * comes from exit(); paint and exit may write it while the game thread reads it.
     */
    private static volatile int          loopStatus;
    /**
     * Slot of screens that run() reads again each time runLoop returns; run sets it to 0.
     */
    private static volatile int          screenIndex;
    private static volatile int          pendingIndex;
    private static Screen                currentScreen;
    private static Screen[]              screens;
    private static boolean                     ready;
    /**
     * Keeps only the most recent exception caught in paint or runLoop.
     */
    private static Exception             lastError;
    public static int                  screenWidth;
    public static int                  screenHeight;
    public static int                  offsetX;
    public static int                  offsetY;
    public static MIDlet                       midlet;
    private static boolean                     paused;
    private static volatile Command      leftCommand;
    private static volatile Command      rightCommand;
    public static int                   hideCount = 0;
    public static boolean                      wasHidden = false;
    private Font                          font;
    /**
     * drawCommands anchors the soft buttons to this 240x320 layout, not to the real screen size.
     */
    private static int                  referenceHeight = 320;
    private static int                  referenceWidth = 240;
    public static Image   buttonImage = null;
    
    /**
     * Copy of pressedKeys taken at the start of each frame; resetInput sets it to -1, so every bit
     * reads as held until the next frame copies the mask again.
     */
    private int                          heldKeys;
    /**
     * Index popped from the queue for this frame, or -1 when the queue was empty.
     */
    private int                          currentKey;
    /**
     * Bit n is set while the key mapped to index n is down; the key callbacks write it and the
     * game thread reads it.
     */
    private static int                  pressedKeys = 0;
    /**
     * Platform codes -6 and -21 count as the left soft key, and -7 and -22 as the right one.
     */
    private int                          softLeftKey;
    private int                          softRightKey;
    private int                          altSoftLeftKey;
    private int                          altSoftRightKey;
    
    // ring buffer of mapped key codes, read once per frame
    private static int                  keyReadPos = 0;
    /**
     * Positions wrap with & 0x1F, so they stay in 0–31 and index keyQueue directly.
     */
    private static int                  keyWritePos = 0;
    private static int[]   keyQueue = new int[32];
    
    public MainCanvas(final MIDlet midlet) {
        this.font              = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.softLeftKey       = -6;
        this.softRightKey      = -7;
        this.altSoftLeftKey    = -21;
        this.altSoftRightKey   = -22;
        this.setFullScreenMode(true);
        MainCanvas.midlet      = midlet;
        MainCanvas.running          = 0;
        MainCanvas.keyQueue    = new int[32];
        MainCanvas.screenWidth    = this.getWidth();
        MainCanvas.screenHeight   = this.getHeight();
        MainCanvas.offsetX     = 0;
        MainCanvas.offsetY     = 0;
        // Centres the 240x320 layout: a 320-pixel-wide screen gives offsetX (320 - 240) / 2 = 40,
        // and a screen no larger than the layout keeps 0.
        if (MainCanvas.screenWidth - 240 > 0) {
            MainCanvas.offsetX = (MainCanvas.screenWidth - 240) / 2;
        }
        if (MainCanvas.screenHeight - 320 > 0) {
            MainCanvas.offsetY = (MainCanvas.screenHeight - 320) / 2;
        }
        // Both slots stay null until setScreen fills them.
        MainCanvas.screens     = new Screen[2];
        MainCanvas.screenIndex = -1;
        MainCanvas.pendingIndex = -1;
    }
    
    /**
     * An exception here is recorded and sets loopStatus to -2, which ends runLoop, so run() calls
     * init on the screen again.
     */
    public final void paint(final Graphics graphics) {
        if (MainCanvas.running == 0) {
            return;
        }
        if (MainCanvas.loopStatus == -2) {
            return;
        }
        try {
            graphics.setFont(this.font);
            MainCanvas.currentScreen.paint(graphics);
        }
        catch (Exception ex) {
            MainCanvas.lastError = ex;
            MainCanvas.loopStatus = -2;
        }
    }
    
    /**
     * serviceRepaints blocks until the queued paint is done, so the caller knows the frame was
     * drawn when this returns.
     */
    public final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Records that the canvas left the display and starts hideCount again at 0, for code that
     * reads these public fields.
     */
    protected final void hideNotify() {
        MainCanvas.wasHidden = true;
        MainCanvas.hideCount = 0;
    }
    
    protected final void showNotify() {
    }
    
    /**
     * Synchronized on the canvas, the same lock the key callbacks hold; drawCommands uses only
     * each command's label.
     */
    public final synchronized void setCommands(final Command leftCommand, final Command rightCommand) {
        MainCanvas.leftCommand = leftCommand;
        MainCanvas.rightCommand = rightCommand;
    }
    
    /**
     * Loads button.png on the first call; if loading fails, buttonImage stays null and the load is
     * tried again on the next call. A null command, or a label not listed here, draws nothing on
     * that side.
     */
    static void drawCommands(final Graphics graphics) {
        if (MainCanvas.buttonImage == null) {
            try {
                MainCanvas.buttonImage = Image.createImage("/button.png");
            }
            catch (Exception ex) {}
        }
        // Each known label picks a 50x27 cell of button.png, at column x 0 or 50 and a row y that
        // is a multiple of 27. The left button's bottom left corner sits at x 0 and y 320
        // (referenceHeight).
        if (MainCanvas.leftCommand != null && MainCanvas.leftCommand.getLabel().equals("确定")) {
            graphics.drawRegion(MainCanvas.buttonImage, 50, 81, 50, 27, Sprite.TRANS_NONE, 0, MainCanvas.referenceHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        else if (MainCanvas.leftCommand != null && MainCanvas.leftCommand.getLabel().equals("是")) {
            graphics.drawRegion(MainCanvas.buttonImage, 0, 0, 50, 27, Sprite.TRANS_NONE, 0, MainCanvas.referenceHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        else if (MainCanvas.leftCommand != null && MainCanvas.leftCommand.getLabel().equals("变更")) {
            graphics.drawRegion(MainCanvas.buttonImage, 0, 27, 50, 27, Sprite.TRANS_NONE, 0, MainCanvas.referenceHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        else if (MainCanvas.leftCommand != null && MainCanvas.leftCommand.getLabel().equals("选择")) {
            graphics.drawRegion(MainCanvas.buttonImage, 0, 54, 50, 27, Sprite.TRANS_NONE, 0, MainCanvas.referenceHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        else if (MainCanvas.leftCommand != null && MainCanvas.leftCommand.getLabel().equals("菜单")) {
            graphics.drawRegion(MainCanvas.buttonImage, 0, 81, 50, 27, Sprite.TRANS_NONE, 0, MainCanvas.referenceHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        else if (MainCanvas.leftCommand != null && MainCanvas.leftCommand.getLabel().equals("继续")) {
            graphics.drawRegion(MainCanvas.buttonImage, 50, 54, 50, 27, Sprite.TRANS_NONE, 0, MainCanvas.referenceHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (MainCanvas.rightCommand != null && MainCanvas.rightCommand.getLabel().equals("返回")) {
            // The right button's bottom right corner sits at x 238 (referenceWidth - 2) and y 320.
            graphics.drawRegion(MainCanvas.buttonImage, 50, 27, 50, 27, Sprite.TRANS_NONE, MainCanvas.referenceWidth - 2, MainCanvas.referenceHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // This is a separate check from the one above, but a label can match only one of them, so
        // at most one right button is drawn.
        if (MainCanvas.rightCommand != null && MainCanvas.rightCommand.getLabel().equals("否")) {
            graphics.drawRegion(MainCanvas.buttonImage, 50, 0, 50, 27, Sprite.TRANS_NONE, MainCanvas.referenceWidth - 2, MainCanvas.referenceHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (MainCanvas.rightCommand != null && MainCanvas.rightCommand.getLabel().equals("重设")) {
            graphics.drawRegion(MainCanvas.buttonImage, 0, 108, 50, 27, Sprite.TRANS_NONE, MainCanvas.referenceWidth - 2, MainCanvas.referenceHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
    
    /**
     * n is a bitmask of key indices, and this tests bit currentKey: currentKey 5 with n = 1 << 5
     * gives true. For currentKey -1, Java uses only the low five bits of the shift count and tests
     * bit 31, which mapKey never produces.
     */
    public final boolean isCurrentKey(final int n) {
        return (1 << this.currentKey & n) != 0x0;
    }
    
    /**
     * True when the key was popped this frame or its bit was set in this frame's copy of the mask.
     */
    protected final boolean isKeyHeld(final int n) {
        return this.isCurrentKey(n) || (this.heldKeys & n) != 0x0;
    }
    
    /**
     * Digit codes 48–57 give 0–9, '*' (42) gives 10 and '#' (35) gives 11. The game actions UP,
     * LEFT, RIGHT, DOWN and FIRE give 12–16, the soft keys give 17 and 18, and anything else gives
     * -1. A soft-key code still reaches the default branch, so a game action reported for it
     * replaces 17 or 18.
     */
    private synchronized int mapKey(final int n) {
        int n2 = -1;
        if (n == this.softLeftKey || n == this.altSoftLeftKey) {
            n2 = 17;
        }
        if (n == this.softRightKey || n == this.altSoftRightKey) {
            n2 = 18;
        }
        switch (n) {
            case 48: {
                n2 = 0;
                break;
            }
            case 49: {
                n2 = 1;
                break;
            }
            case 50: {
                n2 = 2;
                break;
            }
            case 51: {
                n2 = 3;
                break;
            }
            case 52: {
                n2 = 4;
                break;
            }
            case 53: {
                n2 = 5;
                break;
            }
            case 54: {
                n2 = 6;
                break;
            }
            case 55: {
                n2 = 7;
                break;
            }
            case 56: {
                n2 = 8;
                break;
            }
            case 57: {
                n2 = 9;
                break;
            }
            case 42: {
                n2 = 10;
                break;
            }
            case 35: {
                n2 = 11;
                break;
            }
            default: {
                switch (this.getGameAction(n)) {
                    case 1: {
                        n2 = 12;
                        break;
                    }
                    case 2: {
                        n2 = 13;
                        break;
                    }
                    case 5: {
                        n2 = 14;
                        break;
                    }
                    case 6: {
                        n2 = 15;
                        break;
                    }
                    case 8: {
                        n2 = 16;
                        break;
                    }
                }
                break;
            }
        }
        return n2;
    }
    
    /**
     * A tap in the bottom 32 pixels, under 55 pixels from either side, becomes a soft-key press.
     * In MenuScreen modes 1 and 6, fixed regions send codes 52, 54 and 53, which mapKey turns into
     * indices 4, 6 and 5. These regions use raw screen pixels and ignore offsetX and offsetY.
     */
    protected final void pointerPressed(final int n, final int n2) {
        super.pointerPressed(n, n2);
        if (n > 0 && n < 55 && n2 > MainCanvas.screenHeight - 27 - 5 && n2 < MainCanvas.screenHeight) {
            this.keyPressed(this.softLeftKey);
        }
        else if (n > MainCanvas.screenWidth - 50 - 5 && n < MainCanvas.screenWidth && n2 > MainCanvas.screenHeight - 27 - 5 && n2 < MainCanvas.screenHeight) {
            this.keyPressed(this.softRightKey);
        }
        if (MenuScreen.mode == 1) {
            if (n > 27 && n < 70 && n2 > 230 && n2 < 270) {
                this.keyPressed(52);
                return;
            }
            if (n > 174 && n < 221 && n2 > 232 && n2 < 270) {
                this.keyPressed(54);
                return;
            }
            if (n > 70 && n < 174 && n2 > 235 && n2 < 272) {
                this.keyPressed(53);
                return;
            }
        }
        else if (MenuScreen.mode == 6) {
            if (n > 0 && n < 44 && n2 > 134 && n2 < 185) {
                this.keyPressed(52);
                return;
            }
            if (n > 196 && n < 240 && n2 > 134 && n2 < 185) {
                this.keyPressed(54);
                return;
            }
            if (n > 59 && n < 174 && n2 > 124 && n2 < 190) {
                this.keyPressed(53);
            }
        }
    }
    
    /**
     * Moving the read position up to the write position drops every queued key without touching
     * the buffer.
     */
    public final void resetInput() {
        MainCanvas.keyReadPos = MainCanvas.keyWritePos;
        MainCanvas.pressedKeys = 0;
        this.heldKeys = -1;
        this.currentKey = -1;
    }
    
    /**
     * The masked difference is the number of queued entries: read 30 and write 2 give (2 - 30) &
     * 31 = 4. Presses beyond 29 queued are left out of the queue but still set their held bit.
     */
    protected final synchronized void keyPressed(final int n) {
        final int mapKey = this.mapKey(n);
        if (mapKey != -1) {
            if (((MainCanvas.keyWritePos - (MainCanvas.keyReadPos & 0x1F)) & 0x1F) < 30) {
                MainCanvas.keyQueue[MainCanvas.keyWritePos] = mapKey;
                MainCanvas.keyWritePos = (MainCanvas.keyWritePos + 1) & 0x1F;
            }
            MainCanvas.pressedKeys |= 1 << mapKey;
        }
    }
    
    /**
     * Repeats only set the held bit and are never queued, so currentKey shows one event per
     * physical press.
     */
    protected final synchronized void keyRepeated(final int n) {
        final int mapKey = this.mapKey(n);
        if (mapKey != -1) {
            MainCanvas.pressedKeys |= 1 << mapKey;
        }
    }
    
    protected final synchronized void keyReleased(final int n) {
        final int mapKey = this.mapKey(n);
        if (mapKey != -1) {
            MainCanvas.pressedKeys &= ~(1 << mapKey);
        }
    }
    
    /**
     * Empties the slot first, which runs System.gc when it was occupied; run() uses the slot the
     * next time it reads screenIndex.
     */
    public final void setScreen(final Screen screen, final int n) {
        this.clearScreen(n);
        MainCanvas.screens[n] = screen;
    }
    
    private synchronized void clearScreen(final int n) {
        if (MainCanvas.screens[n] != null) {
            MainCanvas.screens[n] = null;
            System.gc();
        }
    }
    
    /**
     * Waits in 100 ms steps until AppFlags.loaded, then copies optionEnabled into
     * MenuScreen.options[0] as 1 or 0. The five refreshes run while running is 0, so paint returns
     * at once.
     */
    public final void run() {
        do {
            try {
                Thread.sleep(100L);
            }
            catch (Exception ex) {}
        } while (!AppFlags.loaded);
        if (AppFlags.optionEnabled) {
            MenuScreen.options[0] = 1;
        }
        else {
            MenuScreen.options[0] = 0;
        }
        for (int i = 0; i < 5; ++i) {
            this.refresh();
        }
        MainCanvas.running = 1;
        MainCanvas.screenIndex = 0;
        MainCanvas.ready = false;
        // Each pass re-reads screenIndex and calls init again on that slot's screen. A -2 result
        // clears the soft commands and waits one 100 ms frame first. Only Integer.MIN_VALUE
        // leaves: it destroys the MIDlet, and this thread then yields forever.
        while (true) {
            final int screenIndex = MainCanvas.screenIndex;
            // The chosen slot must hold a screen, since init and update are called on it without a
            // null check.
            MainCanvas.currentScreen = MainCanvas.screens[screenIndex];
            // Gives the screen a reference back to this canvas before its init runs.
            MainCanvas.currentScreen.canvas = this;
            final int status = this.runLoop();
            if (status == -2) {
                this.setCommands(null, null);
                try {
                    Thread.sleep(100L);
                }
                catch (Exception ex) {}
            }
            else {
                if (status != Integer.MIN_VALUE) {
                    continue;
                }
                MainCanvas.midlet.notifyDestroyed();
                while (true) {
                    Thread.yield();
                }
            }
        }
    }
    
    /**
     * Calls init after clearing input, then runs frames until loopStatus leaves 1. Each frame pops
     * one key, copies the held mask and calls update, and any exception, including one from init
     * or sleep, ends the loop with -2.
     */
    private int runLoop() {
        try {
            this.resetInput();
            MainCanvas.currentScreen.init();
            MainCanvas.loopStatus = 1;
            while (MainCanvas.loopStatus == 1) {
                final int i;
                if (MainCanvas.keyReadPos == MainCanvas.keyWritePos) {
                    i = -1;
                }
                else {
                    i = MainCanvas.keyQueue[MainCanvas.keyReadPos];
                    MainCanvas.keyReadPos = (MainCanvas.keyReadPos + 1) & 0x1F;
                }
                this.heldKeys = MainCanvas.pressedKeys;
                this.currentKey = -1;
                if (i != -1) {
                    this.currentKey = i;
                }
                // The frame budget is 100 ms: if update takes 30 ms, the loop sleeps the other 70.
                // If update runs over budget, or the clock moves back by more than 100 ms, it does
                // not sleep at all.
                final long deadline = System.currentTimeMillis() + 100L;
                MainCanvas.currentScreen.update();
                final long remaining = deadline - System.currentTimeMillis();
                if (remaining > 0L && remaining <= 100L) {
                    Thread.sleep(remaining);
                }
            }
        }
        catch (Exception ex) {
            MainCanvas.lastError = ex;
            MainCanvas.loopStatus = -2;
        }
        return MainCanvas.loopStatus;
    }
    
    /**
     * Also clears input, so keys pressed before the pause are not handled after it.
     */
    public final void pause() {
        MainCanvas.paused = true;
        this.resetInput();
    }
    
    /**
     * Ends the update loop with Integer.MIN_VALUE, so run() destroys the MIDlet.
     */
    public static void exit() {
        MainCanvas.loopStatus = Integer.MIN_VALUE;
    }
    
    public static void resume(final boolean b) {
        MainCanvas.paused = false;
    }
    
    public static int identity(final int n) {
        return n;
    }
    
    public static boolean isPaused()                                         {
        return MainCanvas.paused;
    }
    
    /**
     * Indices 0–3 all give the small plain system font, and any other index gives null.
     */
    public static Font fontFor(final int n)    {
        if (n == 0) {
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        if (n == 1) {
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        if (n == 2) {
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        if (n == 3) {
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return null;
    }
}
