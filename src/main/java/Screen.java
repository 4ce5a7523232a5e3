import javax.microedition.lcdui.Graphics;

/**
 * What a slot of MainCanvas holds. MainCanvas sets canvas before init, then calls update once a
 * frame; an exception from either starts the screen again with init.
 */
public abstract class Screen
{
    public MainCanvas canvas;
    
    public abstract void init() throws Exception;
    
    public abstract void update() throws Exception;
    
    public abstract void paint(final Graphics graphics);
}
