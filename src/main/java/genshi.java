/**
 * Builds the preload and config helpers, then puts a new MenuScreen in slot 0.
 */
public class genshi extends GmodeBoot
{
    public final void initScreens() {
        new PreloadTask();
        new ConfigLoader();
        this.setScreen(new MenuScreen(), 0);
    }
}
