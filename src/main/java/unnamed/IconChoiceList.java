package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Item rows are pushed down 15 pixels, and in mode 1 each row gets a right icon taken from the
 * matching result record.
 */
final class IconChoiceList extends CheckableList
{
    private final ContactManager owner;

    IconChoiceList(ContactManager owner, String title, String items[], boolean checked[], int reqCode, int amount)
    {
        super(title, items, checked, reqCode, amount);
        this.owner = owner;
    }

    public final void drawItem(Graphics graphics, int i, int y, int width, int heightWidth, int j)
    {
        super.drawItem(graphics, i, y + 15, width, heightWidth, j);
        // The size check skips rows that have no result behind them.
        if(ContactManager.getResults(owner).size() > i && ContactManager.getMode(owner) == 1)
        {
            Object rightIcon = ((Record)ContactManager.getResults(owner).get(i)).get(8721);
            // Only Integer values are drawn as icons.
            if(rightIcon != null && (rightIcon instanceof Integer))
            {
                int iconId = ((Integer)rightIcon).intValue();
                ImageUtil.drawIcon(graphics, iconId, y - 4, width);
            }
        }
    }
}
