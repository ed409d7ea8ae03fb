/*
 * Scrolling vertical list of BaseItems kept in a Record, addressed by caller ids for storage and
 * by position for selection and drawing. Three values tie it together: selectedIndex, the pixel
 * scrollOffset of the viewport, and contentHeight, the sum of each item's height plus 4 pixels of
 * spacing. Keys go first to the selected item; unused UP and DOWN move the selection through
 * findSelectable, which swaps item commands, updates selection heights and scrolls the new item
 * into view. Back returns the owner displayable.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ItemListScreen extends CommandScreen {

    /**
     * A position among the items, not an id; getSelectedId maps it to the id.
     */
    public int selectedIndex;

    /**
     * Pixels of content hidden above the viewport.
     */
    private int scrollOffset;

    private Record items;

    private Displayable owner;

    /**
     * Kept in step by putItem and updateItemState so scrolling need not re-measure items.
     */
    private int contentHeight = 0;

    public int anchor;

    public ItemListScreen(Displayable d) {
        owner = d;
        initialize();
    }

    public Displayable handleLeftSoftKey() {
        return owner;
    }

    private void addCommands(Vector commands) {
        if (commands == null)
            return;
        for (int i = 0; i < commands.size(); i++) {
            addCommand((Command) commands.elementAt(i));
        }
    }

    public final void setDisplayable(Displayable displayable) {
        owner = displayable;
    }

    public void initialize() {
        reset(true);
    }

    /**
     * With center false the items are cleared but selection and scroll position are kept.
     */
    public final void reset(boolean center) {
        items = new Record();
        contentHeight = 0;
        if (center) {
            selectedIndex = 0;
            scrollOffset = 0;
            UiController.flushSink();
        }
    }

    public final void putItem(int id, BaseItem item) {
        // Replacing an item swaps its share of contentHeight: an old item of height 20 removes 24,
        // a new one of 30 adds 34, net +10.
        BaseItem old = (BaseItem) items.put(id, item);
        if (old != null) {
            contentHeight -= old.getHeight() + 4;
        }
        if (null != item) {
            item.parent = this;
            contentHeight += item.getHeight() + 4;
            BaseItem selected = getSelectedItem();
            // A focusable new item takes the selection when nothing usable is selected; the search
            // starts at the last position and goes down.
            if (item.focusable
                && (null == selected
                    || (!selected.focusable || selected == item))) {
                findSelectable(items.size() - 1, Canvas.DOWN, false);
                addCommands(item.commands);
            }
            UiController.flushSink();
        }
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final int getSelectedId() {
        return items.keyAt(selectedIndex);
    }

    public final BaseItem getSelectedItem() {
        return (BaseItem) items.valueAt(selectedIndex);
    }

    public final BaseItem getItemById(int id) {
        return (BaseItem) items.get(id);
    }

    public final BaseItem getItemAt(int index) {
        return (BaseItem) items.valueAt(index);
    }

    public final int getItemCount() {
        return items.size();
    }

    protected void drawContent(Graphics g) {
        int h = getContentHeight();
        g.setColor(0xEEFEFE);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        int y = 0;
        int leftX, width;
        width = getWidth();
        leftX = 1;

        // Items wholly above the viewport are skipped, and drawing stops once an item starts more
        // than a view height below the offset; anchor 20 is TOP | LEFT.
        for (int i = 0; i < items.size(); i++) {
            BaseItem item;
            if ((item = getItemAt(i)) != null) {
                int ih = item.getHeight();
                if (y + ih >= scrollOffset) {
                    if (y - h > scrollOffset) {
                        break;
                    }
                    item.paint(g, leftX, y - scrollOffset, 20);
                    // Focus is painted for the selected item when it is focusable or carries a
                    // record.
                    if (i == selectedIndex
                        && (item.focusable || item.record != null)) {
                        item.paintFocus(g, y - scrollOffset);
                    }
                }
                y += ih + 4;
            }
        }

        int temp_contentHeight = contentHeight;
        // A scroll bar appears only when content is taller than the visible area.
        if (temp_contentHeight > h) {
            UiUtil.drawScrollBar(g, temp_contentHeight, h, scrollOffset, 0, h);
        }

    }

    public final int getContentWidth() {
        // Width minus 8 pixels of margin.
        return super.getWidth() - 6 - 2;
    }

    /**
     * Subclasses return true to claim a key; handleKey then returns true and skips flushSink.
     */
    public boolean consumesKey(int key) {
        return false;
    }

    protected final boolean handleKey(int keyCode) {
        boolean handled = false;
        // With no valid selection, such as an empty list, only consumesKey can handle the key.
        if (!(selectedIndex < 0 || selectedIndex >= items.size())) {
            BaseItem item = getSelectedItem();
            getContentHeight();
            // Digit, star and pound keys on an InputField whose kind is not -1 open a DialTask
            // instead of reaching the item.
            if (((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
                || (keyCode == Canvas.KEY_POUND) || (keyCode == Canvas.KEY_STAR))
                && item instanceof InputField && item.kind != -1) {
                Z7Socrates.setCurrent(new DialTask((InputField) item));
                handled = true;
            } else {
                int action = getGameAction(keyCode);
                // The item sees the game action first; only if it declines do UP and DOWN move the
                // selection.
                if (item.handleKey(action)) {
                    scrollIntoView(action, true);
                    handled = true;
                } else if (action == Canvas.DOWN) {
                    if (moveSelection(Canvas.DOWN)) {
                        updateItemState(item, false);
                        handled = true;
                    }
                } else if (action == Canvas.UP) {
                    if (moveSelection(Canvas.UP)) {
                        updateItemState(item, false);
                        handled = true;
                    }
                }
            }
        }
        // Before passing the key on to the system let's see if this UI
        // wants to absorb it
        if (consumesKey(keyCode))
            return true;
        UiController.flushSink();
        return handled;
    }

    /**
     * Selection can change an item's height; the difference goes into contentHeight, e.g. growing
     * from 20 to 32 adds 12.
     */
    private void updateItemState(BaseItem item, boolean selected) {
        int oldHeight = item.getHeight();
        item.setSelected(selected);
        int h = item.getHeight();
        if (oldHeight != h) {
            contentHeight += h - oldHeight;
        }
    }

    /**
     * Move selection to a new selected item
     *
     * @param direction
     *            - Canvas.UP or Canvas.DOWN
     * @return TRUE if there is one to move to, false otherwise
     */
    private boolean moveSelection(int direction) {
        // UP first checks that the selected item's top lies in the viewport; if not, it scrolls
        // there and does not move. DOWN always tries the next position.
        if (direction == Canvas.DOWN || direction == Canvas.UP) {
            int h = getContentHeight();
            int y = measureItemsBefore(selectedIndex);
            // The position we're testing against the current selection is
            // just within the visible region. A move in either direction
            // is ok. This is just to ensure a current selection visible.
            int bottom = scrollOffset + h - 1;
            int scroll = 0;
            if (direction == Canvas.UP) {
                if (y < scrollOffset || y > bottom) {
                    scrollIntoView(direction, true);
                } else {
                    scroll = -1;
                }
            } else {
                scroll = 1;
            }
            if (scroll != 0) {
                // When no focusable item lies in that direction the view scrolls 10 pixels
                // instead, down only while content remains below, and false is returned.
                if (!findSelectable(selectedIndex + scroll, direction, true)) {
                    if (direction == Canvas.UP && scrollOffset > 0) {
                        int offset = 10;
                        // Below 10 the step is the offset itself, so an offset of 4 becomes 0.
                        if (scrollOffset < 10)
                            offset = scrollOffset;
                        scrollOffset -= offset;
                    } else if (direction == Canvas.DOWN
                        && contentHeight > scrollOffset + getContentHeight()) {
                        scrollOffset += 10;
                    }
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when the selected item is not fully visible. Going UP the target is the larger of
     * one page up and the item top; e.g. offset 200, view 100 and item top 150 give 150, item top
     * 40 gives 100. Going DOWN the target is one page lower, or the item top when the item fits
     * within two pages or starts past the page; offset 0, view 100, item 150 to 169 gives 150.
     * With softScroll the item's computeScroll picks the final offset.
     */
    public final void scrollIntoView(int direction, boolean softScroll) {
        BaseItem item = getSelectedItem();
        int h = getContentHeight();
        int contentTop = measureItemsBefore(selectedIndex);
        int itemBottom = contentTop + getSelectedItem().getHeight() - 1;
        // only scroll if the item is not fully within the visible range
        if (itemBottom > scrollOffset + h || contentTop < scrollOffset) {

            int optimum;
            if (direction == Canvas.UP) {
                optimum = scrollOffset - h;
                if (optimum <= contentTop) {
                    optimum = contentTop;
                }
            } else {
                optimum = scrollOffset + h;
                int bottom = scrollOffset + h - 1;
                if (bottom + h >= itemBottom + 4 || contentTop > optimum) {
                    optimum = contentTop;
                }
            }
            scrollOffset
                = softScroll ? item.computeScroll(optimum, scrollOffset,
                                                  contentTop, h) : optimum;
        }
    }

    /**
     * Top of a position in content pixels: heights 20 and 30 put position 2 at 24 + 34 = 58.
     */
    private int measureItemsBefore(int selection) {
        int y = 0;
        for (int i = 0; i < selection; i++) {
            BaseItem item;
            if ((item = getItemAt(i)) != null) {
                y += item.getHeight() + 4;
            }
        }
        return y;
    }

    /**
     * Finds the key's position, then selects the first focusable item from there downward; an
     * unknown key changes nothing.
     */
    public final void selectById(int key) {
        int[] keys = items.getKeys();
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                findSelectable(i, Canvas.DOWN, false);
                return;
            }
        }
    }

    /**
     * Given a start position try to move the current selection to a new
     * selectable item
     *
     * @param startingIndex
     *            - Starting index
     * @param direction
     *            - Canvas.UP or Canvas.DOWN
     * @return TRUE if there is an item to select
     */
    private boolean findSelectable(int startingIndex, int direction,
                                   boolean softScroll) {
        int size = items.size();
        int increment = (direction == Canvas.DOWN) ? 1 : -1;
        // The scan stops at either end; if no focusable item is found, false is returned and the
        // selection is unchanged.
        for (int i = startingIndex; i >= 0 && i < size; i += increment) {
            BaseItem nextSelected;
            if ((nextSelected = getItemAt(i)) != null && nextSelected.focusable) {
                // deselect old, if any
                BaseItem old = getItemAt(selectedIndex);
                if (null != old) {
                    // The old item's commands are removed even when it is reselected; they are
                    // added back just below.
                    Vector commands = old.commands;
                    if (null != commands) {
                        for (int x = 0; x < commands.size(); x++) {
                            removeCommand((Command) commands.elementAt(x));
                        }
                    }
                    if (old != nextSelected) {
                        updateItemState(old, false);
                    }
                }
                selectedIndex = i;
                addCommands(nextSelected.commands);
                updateItemState(nextSelected, true);
                scrollIntoView(direction, softScroll);
                return true;
            }
        }
        return false;
    }
}
