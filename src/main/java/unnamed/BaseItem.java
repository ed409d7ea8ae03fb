package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One row of an ItemListScreen. The list lays items out one under the other by their height,
 * moves the selection over the focusable ones, paints the selected one's focus and passes it the
 * game actions; an item tells its listener about the actions it takes. Used as it is, an item is
 * an empty spacer of the given width that cannot take focus.
 */
public class BaseItem {

    /** Item kind: -1 plain, -2 time, -3 date, -4 check box, -5 editable text; 0 otherwise. */
    public int kind;

    public int width;

    public int height;

    /** The text the item shows or holds. */
    public String text;

    /** The item's value; the text and input items keep it equal to text. */
    public String value;

    public Font font = CommandScreen.smallFont;

    /** A disabled item is drawn greyed out. */
    public boolean enabled = true;

    /**
     * Whether the list may move its selection onto this item; input items take focus from the
     * start, other items once they get a listener.
     */
    public boolean focusable;

    public int backgroundColor = 0xEEFEFE;

    public int foregroundColor = 0x000000;

    public int focusColor = 0x006699;

    /** Told about the actions the item takes. */
    public EventHandler listener;

    /** The list holding the item, set when it is put there. */
    public ItemListScreen parent;

    /** Commands added to the list while the item is selected. */
    public Vector commands;

    /** The record the item was built from, if any. */
    public Record record;

    /** Caller data kept with the item. */
    public Object payload;

    public BaseItem(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getKind() {
        return kind;
    }

    public final void setListener(EventHandler listener) {
        this.listener = listener;
        // an item that reports its actions can be picked
        focusable = true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    /**
     * Adds a command that the list shows while this item is selected; when it is selected now,
     * the command goes on the list at once.
     */
    public final void addCommand(Command c) {
        if (commands == null) {
            commands = new Vector();
        }
        if (!commands.contains(c)) {
            commands.addElement(c);
            if (parent != null && parent.getSelectedItem() == this) {
                parent.addCommand(c);
            }
        }
    }

    public final void removeCommand(Command c) {
        if (commands != null && commands.removeElement(c)
            && parent != null && parent.getSelectedItem() == this) {
            parent.removeCommand(c);
        }
    }

    /**
     * Draws the item with its top left corner at x, y.
     */
    public void paint(Graphics g, int x, int y, int anchor) {
    }

    /**
     * Draws the selection mark of an item whose top is at y.
     */
    public void paintFocus(Graphics g, int y) {
    }

    /**
     * Takes a game action while the item is selected; true when the item used it, so the list
     * does not move its selection.
     */
    public boolean handleKey(int action) {
        return false;
    }

    /**
     * Called when the list selects or leaves the item.
     */
    public void setSelected(boolean selected) {
        onSelectionChanged(selected);
    }

    protected void onSelectionChanged(boolean focused) {
    }

    /**
     * Chooses the scroll offset that shows the item; by default the offset the list proposes.
     *
     * @param optimum the offset the list proposes
     * @param current the current offset
     * @param top the item's top in list coordinates
     * @param viewHeight the height of the view
     */
    public int computeScroll(int optimum, int current, int top, int viewHeight) {
        return optimum;
    }
}
