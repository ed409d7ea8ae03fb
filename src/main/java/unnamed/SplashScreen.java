package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen shown while the client starts and before the first account exists: the splash image
 * on the light background, with the start-up dialogs drawn over it. Its commands go to the core.
 */
public final class SplashScreen extends CommandScreen {

    public SplashScreen(ClientCore2 core) {
        setCommandListener(core);
    }

    /**
     * Keys only reach the dialogs and the soft keys.
     */
    protected final boolean handleKey(int keyCode) {
        return false;
    }

    /**
     * Draws the splash when the common splash drawing is off, e.g. once the start-up has finished
     * and this screen is still up.
     */
    protected final void drawContent(Graphics g) {
        g.setColor(0xEEFEFE);
        g.fillRect(0, 0, getWidth(), getContentHeight());
        Image splash = ImageUtil.loadImage("splash_image.png", "", false);
        if (splash != ImageUtil.placeholderImage) {
            g.drawImage(splash, getWidth() / 2, getContentHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
