/*
 * Runs the main menu and the settings page as one screen, switched by the static mode. Each frame,
 * update reads the key bits from the canvas, steps, chooses or flips, then asks for a repaint, and
 * paint draws whichever page mode names. Choosing item 0 moves to mode 6 and shows the change and
 * back commands. Back stores options[0] through ConfigLoader.save, and init returns to mode 1 at
 * item 0 with the select command.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Mode 1 is the main menu, one item at a time in the bottom box; mode 6 is the settings page,
 * options[0] in the middle box. The boxes are the ones MainCanvas.pointerPressed hit-tests.
 */
public final class MenuScreen extends Screen
{
    /**
     * Only 1 and 6 are acted on; any other value leaves update with nothing but refresh, and paint
     * with only the background and command bar.
     */
    public static int                  mode;
    /**
     * Kept at 0 or 1 by the flip 1 - x, provided it starts at one of them.
     */
    public static int[]                options = new int[1];
    public static int                  item;
    private static final String[]      ITEMS = { "设置", "退出" };
    private final Command              selectCommand = new Command("选择", Command.OK, 1);
    private final Command              changeCommand = new Command("变更", Command.OK, 1);
    private final Command              backCommand = new Command("返回", Command.BACK, 1);
    
    public final void init() {
        MenuScreen.mode = 1;
        MenuScreen.item = 0;
        this.canvas.setCommands(this.selectCommand, null);
    }
    
    public final void update() {
        // Bits as mapKey gives them: 4, 5 and 6 are digits, 13 left, 14 right, 16 fire, 17 and
        // 18 the soft keys.
        if (MenuScreen.mode == 1) {
            if (this.canvas.isCurrentKey(1 << 4 | 1 << 13)) {
                // Adding length - 1 before the modulo steps back without going negative: with two
                // items, from 0 it gives (0 + 2 - 1) % 2 = 1.
                MenuScreen.item = (MenuScreen.item + MenuScreen.ITEMS.length - 1) % MenuScreen.ITEMS.length;
            }
            else if (this.canvas.isCurrentKey(1 << 6 | 1 << 14)) {
                MenuScreen.item = (MenuScreen.item + 1) % MenuScreen.ITEMS.length;
            }
            else if (this.canvas.isCurrentKey(1 << 5 | 1 << 16 | 1 << 17)) {
                // Only index 0 opens settings; every other index exits.
                if (MenuScreen.item == 0) {
                    MenuScreen.mode = 6;
                    this.canvas.setCommands(this.changeCommand, this.backCommand);
                }
                else {
                    MainCanvas.exit();
                }
            }
        }
        else if (MenuScreen.mode == 6) {
            // The back soft key, bit 18, is not in this mask, so leaving the page never flips the
            // value.
            if (this.canvas.isCurrentKey(1 << 4 | 1 << 5 | 1 << 6 | 1 << 13 | 1 << 14 | 1 << 16 | 1 << 17)) {
                MenuScreen.options[0] = 1 - MenuScreen.options[0];
            }
            else if (this.canvas.isCurrentKey(1 << 18)) {
                // Flips are written only on leaving the page; init then returns to the menu at
                // item 0.
                ConfigLoader.save(MenuScreen.options[0]);
                this.init();
            }
        }
        // Runs every frame, whether or not a key came.
        this.canvas.refresh();
    }
    
    public final void paint(final Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setColor(0xFFFFFF);
        final int anchor = Graphics.HCENTER | Graphics.BASELINE;
        if (MenuScreen.mode == 1) {
            // Box and text positions are fixed pixels; only the background fill follows the screen
            // size.
            graphics.drawRect(27, 230, 194, 42);
            graphics.drawString("<", 48, 256, anchor);
            // An item outside ITEMS makes paint throw, which the tests use on purpose by setting
            // item to 99.
            graphics.drawString(MenuScreen.ITEMS[MenuScreen.item], 122, 256, anchor);
            graphics.drawString(">", 197, 256, anchor);
        }
        else if (MenuScreen.mode == 6) {
            graphics.drawRect(0, 124, 239, 66);
            graphics.drawString("<", 22, 162, anchor);
            graphics.drawString(MenuScreen.options[0] == 1 ? "开" : "关", 116, 162, anchor);
            graphics.drawString(">", 218, 162, anchor);
        }
        MainCanvas.drawCommands(graphics);
    }
}
