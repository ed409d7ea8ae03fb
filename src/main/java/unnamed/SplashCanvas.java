package unnamed;

import com.sprintpcs.lcdui.ExternalCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays the splash screen: an account logo and name, or the brand logo.
 */
public final class SplashCanvas extends ExternalCanvas {
    private String title;

    private Image logo;

    private Font font;

    private int width, height;

    private boolean hasContact;

    /**
     * Creates the splash screen.
     */
    public SplashCanvas(SplashFormFactorDisplay disp) {
        // Sets the external display mode with the value this device uses for the splash.
        setLCD(29);

        title = "";
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                            Font.SIZE_SMALL);
        width = getWidth();
        height = getHeight();
    }

    /**
     * Selects the contact to display on the splash screen, or clears the
     * contact to use the brand logo.
     *
     * @param c
     *            the contact to use, or null to clear the contact
     */
    public final void showContact(Account c) {
        if (c != null) {
            String h = c.host;
            // trim the domain off the user's email address, if present
            int at = h.indexOf('@');
            if (at != -1) {

                h = h.substring(0, at);
            }
            logo = ImageUtil.loadImage(c.locale,
                                       "_title.png",
                                       false);
            // Falls back to the account image when the title image is missing or only the
            // placeholder came back.
            if (logo == null || logo == ImageUtil.placeholderImage) {
                logo = ImageUtil.loadAccountImage(c.locale);
            }
            title = h;
            hasContact = true;
        } else {
            // Clearing keeps the old logo and title; paint just stops using them.
            hasContact = false;
        }
        if (isShown()) {
            repaint();
        }
    }

    protected final void sizeChanged(int w, int h) {
        width = w;
    }

    protected final void paint(Graphics g) {
        width = getWidth();
        height = getHeight();
        Image l;
        if (hasContact) {
            l = logo;
        } else {
            String filename = "/brand_title.png";
            l = ImageUtil.loadImage(filename);
        }
        // Logo and one line of text are centred together vertically.
        int y = (height - (l.getHeight() + font.getHeight())) / 2;
        g.setColor(0xFFEEF5FE);
        g.fillRect(0, 0, width, height);
        // center the title and logo
        g.setFont(font);
        g.drawImage(l, width / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += l.getHeight();
        g.setColor(0x1370AB);
        // draw account or product title
        if (hasContact) {
            g.drawString(title, width / 2, y, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.setColor(0);
            g.drawString("System SEVEN", width / 2, y, Graphics.TOP
                | Graphics.HCENTER);
        }
    }
}
