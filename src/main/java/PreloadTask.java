import javax.microedition.lcdui.Image;

/**
 * Loads the soft-key art in the background, so the first frames don't wait for it.
 */
public final class PreloadTask implements Runnable
{
    public PreloadTask() {
        new Thread(this).start();
    }
    
    public final void run() {
        try {
            MainCanvas.buttonImage = Image.createImage("/button.png");
        }
        catch (Exception ex) {}
    }
}
