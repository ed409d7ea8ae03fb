package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Item text is pushed 15 pixels right, and in mode 1 each row gets an icon in that space, taken
 * from the matching result record.
 */
final class IconChoiceList extends CheckableList
{
    private final ContactManager owner;

    IconChoiceList(ContactManager owner, String title, String items[], boolean checked[], int reqCode, int amount)
    {
        super(title, items, checked, reqCode, amount);
        this.owner = owner;
    }

    public final void drawItem(Graphics graphics, int i, int x, int y, int align, int boxWidth)
    {
        super.drawItem(graphics, i, x + 15, y, align, boxWidth);
        // The size check skips rows that have no result behind them.
        if(ContactManager.getResults(owner).size() > i && ContactManager.getMode(owner) == 1)
        {
            Object rightIcon = ((Record)ContactManager.getResults(owner).get(i)).get(8721);
            // Only Integer values are drawn as icons.
            if(rightIcon != null && (rightIcon instanceof Integer))
            {
                int iconId = ((Integer)rightIcon).intValue();
                ImageUtil.drawIcon(graphics, iconId, x - 4, y);
            }
        }
    }
}
