import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet behind genshi: the first startApp builds the canvas and its screens, a later one
 * (the phone resuming the MIDlet) only resumes the canvas.
 */
public abstract class GmodeBoot extends MIDlet
{
    private MainCanvas canvas;
    
    public abstract void initScreens();
    
    public final void setScreen(final Screen screen, final int slot) {
        this.canvas.setScreen(screen, slot);
    }
    
    protected final void startApp() {
        if (this.canvas != null) {
            MainCanvas.resume(true);
            return;
        }
        this.canvas = new MainCanvas(this);
        this.initScreens();
        Display.getDisplay(this).setCurrent(this.canvas);
        new Thread(this.canvas).start();
    }
    
    protected final void pauseApp() {
        this.canvas.pause();
    }
    
    protected final void destroyApp(final boolean unconditional) {
    }
}
