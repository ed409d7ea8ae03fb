/*
 * Paints a mail alert on an ExternalDisplayCanvas: the mail icon centred at the top and the sender
 * name centred 4 pixels below it, or nothing while there is no sender name. It repaints whenever
 * shown.
 */
package unnamed;

import com.motorola.iden.lcdui.ExternalDisplayCanvas;

import javax.microedition.lcdui.Graphics;

final class ImageTextCanvas extends ExternalDisplayCanvas
{
    private final ExternalMailDisplay display;

    private ImageTextCanvas(ExternalMailDisplay data, byte unused)
    {
        display = data;
    }

    protected final void paint(Graphics graphics)
    {
        if(ExternalMailDisplay.getSenderName(display) != null)
        {
            graphics.setColor(0);
            int x = 0;
            int y = 0;
            graphics.setFont(ExternalMailDisplay.getAlertFont());
            // Anchor 17 is TOP | HCENTER, so x is the horizontal centre.
            graphics.drawImage(ExternalMailDisplay.getMailIcon(display), getWidth() / 2, 0, 17);
            y += ExternalMailDisplay.getMailIcon(display).getHeight() + 4;
            graphics.drawString(ExternalMailDisplay.getSenderName(display), getWidth() / 2, y, 17);
        }
    }

    public final void showNotify()
    {
        repaint();
    }

    ImageTextCanvas(ExternalMailDisplay data)
    {
        this(data, (byte)0);
    }
}
