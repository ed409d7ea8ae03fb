/*
 * Hosts several CommandScreen tabs keyed by id, draws a row of tab headers above the selected
 * tab's body, and routes keys, menu commands and key commands to that tab. Tabs are addressed by
 * their position in tabItems through selectedTab, while callers use ids, and addTab, removeTab and
 * selectTabById translate between the two. Each tab switch goes through selectTab and then
 * notifyTabChanged, which rebuilds this screen's command set from the new tab plus tabList and
 * tells the old and new tabs of the change. LEFT and RIGHT cycle through the tabs with
 * wrap-around.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class TabScreen extends CommandScreen {

    /**
     * Commands added to this screen after the selected tab's commands.
     */
    private Vector tabList = new Vector();

    /**
     * Stores the mapping of Ids to a tab.
     */
    private Record tabItems = new Record();

    /**
     * Position of the shown tab in tabItems, not its id. getSelectedTab, drawing and key handling
     * all index by it.
     */
    private int selectedTab = 0;

    /**
     * Height of the header row. It is recomputed by addTab and used by drawContent to offset and
     * clip the tab body.
     */
    int tabBarHeight = 0;

    /**
     * Left edge of the selected tab's header, updated on each paint.
     */
    public int selectedTabX = 0;

    /**
     * Sets the header height to the small font height plus 8. It is raised to at least 16 when any
     * tab already present reports a first selection entry other than -1, so a 6-pixel font gives
     * 14, raised to 16. The new tab is linked back to this screen before being stored under its
     * id.
     */
    public final synchronized void addTab(int id, CommandScreen tab) {
        tab.tabContainer = this;
        int h = smallFont.getHeight() + 2 + 6;
        for (int i = tabItems.size() - 1; i >= 0; i--) {
            CommandScreen cs = (CommandScreen) tabItems.valueAt(i);
            int currId = tabItems.keyAt(i);
            int[] chars = cs.getSelection(currId);
            int temp1 = chars[0];
            if (temp1 != -1) {
                if (16 > h) {
                    h = 16;
                }
            }

        }
        tabBarHeight = h;
        tabItems.put(id, tab);
        Log.info("Adding tab to id:" + id + " c:"
            + tab.getClass().getName());
    }

    /**
     * Afterwards selects the tab one position before the current one, or position 0 when the first
     * was selected. It passes false, so the removed tab gets no deselection call.
     */
    public final synchronized void removeTab(int id) {
        tabItems.remove(id);
        if (selectedTab == 0) {
            selectedTab = 1;
        }
        selectTab(selectedTab - 1, false);
    }

    public final CommandScreen getTab(int id) {
        return (CommandScreen) tabItems.get(id);
    }

    public final CommandScreen getSelectedTab() {
        return (CommandScreen) tabItems.valueAt(selectedTab);
    }

    /**
     * Returns false only when a tab that shows the status bar consumed the key, and every other
     * path returns true. Tabs that hide the status bar get the key first only while needsRelayout
     * is set, and the sink is then flushed.
     */
    protected final boolean handleKey(int keyCode) {

        int action = getGameAction(keyCode);
        CommandScreen tabItem = (CommandScreen)tabItems
            .valueAt(selectedTab);
        // give the selected tab the first chance at the key. If it consumes
        // the key, nothing else is done here.
        boolean handleTabOnly = !tabItem.shouldShowStatusBar();
        if (handleTabOnly == false) {
            if (tabItem.handleKey(keyCode)) {
                return false;
            }
        }

        if (handleTabOnly == true && tabItem.needsRelayout == true) {
            if (tabItem.handleKey(keyCode)) {
                UiController.flushSink();
                return true;
            }
        }
        switch (action) {

        // user changes a tab
            case Canvas.LEFT :

                tabItem.onShown();

                if (selectedTab > 0) {
                    selectTab(selectedTab - 1, true);
                } else {
                    // wrap around
                    selectTab(tabItems.size() - 1, true);
                }
                break;
            case Canvas.RIGHT :
                tabItem.onShown();
                if (selectedTab < tabItems.size() - 1) {
                    selectTab(selectedTab + 1, true);
                } else {
                    // wrap around
                    selectTab(0, true);
                }
                break;


            // DOWN reaches the tab here only for tabs that hide the status bar and do not need
            // relayout, since other cases were already offered the key above.
            case Canvas.DOWN :
                if (handleTabOnly == true) {
                    if (tabItem.needsRelayout == false) {
                        tabItem.handleKey(keyCode);
                    }
                }
                break;

            // FIRE is always passed to the tab here, even if the tab was already offered the key
            // and declined it above.
            case Canvas.FIRE :
                tabItem.handleKey(keyCode);
                break;

            default :
                break;
        }
        return true;
    }

    /**
     * Draws each header from left to right. A header is 20 pixels wide with icons or 4 without,
     * and the selected one grows by its title width plus 2 and, for an EmailFolderView, by the
     * arrow width. So icons plus a 40-pixel title make 62.
     */
    protected final synchronized void drawContent(Graphics g) {

        g.setColor(0xBCBCBC);
        g.fillRect(0, 0, getWidth(), tabBarHeight);

        int currX = 0;
        g.setFont(smallFont);
        int postSelectedTabX = 0;
        for (int i = 0; i < tabItems.size(); i++) {

            CommandScreen currTab = (CommandScreen)tabItems.valueAt(i);
            g.setColor(0xEEFEFE);

            int currId = tabItems.keyAt(i);
            int chars[] = currTab.getSelection(currId);

            int tabWidth = chars.length > 0 ? 20 : 4;
            String title;
            boolean drawTitle = (title = currTab.getTitle()) != null;
            int offsetX = 0;
            int updateOffsetX = 0;
            if (i == selectedTab) {
                if (drawTitle) {
                    tabWidth += g.getFont().stringWidth(title) + 2;
                    if (currTab instanceof EmailFolderView) {
                        updateOffsetX
                            = ImageUtil.loadImage("/down_arrow.png")
                                .getWidth();
                        tabWidth += updateOffsetX;
                    }
                }

                selectedTabX = currX;
                g.setColor(0xFFFF00);
            }
            g.fillRoundRect(currX, 3, tabWidth, tabBarHeight + 3,
                            6, 6);
            g.setColor(0x1177AA);
            g.drawRoundRect(currX, 3, tabWidth, tabBarHeight + 3,
                            6, 6);

            if (chars.length > 0) {
                currX += 2;
                for (int x = 0; x < chars.length; x++) {

                    // Each selection entry packs a status LED value in its upper 16 bits and an
                    // icon id in its lower 16, and all of a tab's icons are drawn at the same x.
                    offsetX = chars[x] >> 16;
                    if (offsetX > 0) {
                        UiUtil.drawStatusLed(g, offsetX, currX, 6);
                    }

                    ImageUtil.drawIcon(g, (short)chars[x], currX, 6);
                }
                // Together with the 2 added before the loop, this advances past the 20 pixels
                // reserved for icons.
                currX += 18;
            }
            g.setColor(0);
            if (i == selectedTab) {

                if (drawTitle) {

                    g.drawString(title, currX, 6,
                                 Graphics.TOP | Graphics.LEFT);
                    currX += (g.getFont().stringWidth(title) + 2);
                    if (currTab instanceof EmailFolderView) {
                        // Centres the arrow vertically in the header, so a bar 18 high and an
                        // arrow 7 high give (18 + 3 - 7) / 2 = 7.
                        offsetX
                            = (tabBarHeight
                                + 3
                                - ImageUtil.loadImage("/down_arrow.png")
                                    .getHeight()) / 2;
                        g.drawImage(ImageUtil.loadImage("/down_arrow.png"),
                                    currX, offsetX, 0);
                        currX += updateOffsetX;
                    }
                }

                postSelectedTabX = currX;
            }
            currX += 3;

        }
        g.setColor(0x1177AA);
        // The baseline is drawn to the left and right of the selected header but not under it, so
        // that header opens into the body below.
        g.drawLine(0, tabBarHeight - 1, selectedTabX,
                   tabBarHeight - 1);

        g.drawLine(postSelectedTabX, tabBarHeight - 1, getWidth(),
                   tabBarHeight - 1);

        g.setColor(0xEEFEFE);
        g.fillRect(0, tabBarHeight, getWidth(), 7);

        // paint the selected tab below the tab bar
        g.translate(0, tabBarHeight);
        // The body is painted with its origin below the header row and clipped to the remaining
        // content height, and the translation is then undone.
        g.setClip(0, 0, getWidth(), getContentHeight() - tabBarHeight);
        ((CommandScreen)(tabItems.valueAt(selectedTab))).paintBody(g);

        g.translate(0, -tabBarHeight);

    }

    /**
     * Tabs that hide the status bar get no menu commands.
     */
    protected final Command getMenuCommand(int location) {
        if (((CommandScreen)tabItems.valueAt(selectedTab))
            .shouldShowStatusBar()) {
            return ((CommandScreen)tabItems.valueAt(selectedTab))
                .getMenuCommand(location);
        } else {
            return null;
        }
    }

    /**
     * Does nothing when the index is already selected. With updateTitleBar, the outgoing tab gets
     * onShown and its index is passed on for deselection; otherwise -1 is passed, so no old tab is
     * told.
     */
    private void selectTab(int selectTabIndex, boolean updateTitleBar) {
        if (selectedTab != selectTabIndex) {
            int newTab = selectTabIndex;
            int oldTab;
            if (updateTitleBar) {
                getSelectedTab().onShown();
                oldTab = selectedTab;
            } else {
                oldTab = -1;
            }
            selectedTab = newTab;

            notifyTabChanged(oldTab);
        }
    }

    /**
     * Treats each position in the getKeys array as the tab index. An id with no match leaves the
     * selection unchanged.
     */
    public final void selectTabById(int id) {
        int[] tabKeys = tabItems.getKeys();

        for (int i = tabItems.size() - 1; i >= 0; i--) {
            if (id == tabKeys[i]) {
                selectTab(i, true);
            }

        }
    }

    /**
     * oldTab is a tab index, or -1 when there is no old tab to tell, or -2 from showNotify, where
     * no tab is told of a selection change and only the commands are rebuilt. The contact manager
     * opens only on a real switch onto the tab with id 261.
     */
    private void notifyTabChanged(int oldTab) {
        // clear current commands from the old tab
        super.clearCommands();

        // inform the old tab it's been deselected
        if (oldTab >= 0) {
            ((CommandScreen)tabItems.valueAt(oldTab))
                .onSelectionChanged(tabItems.keyAt(oldTab),
                                    false);
        }
        int newTabId = tabItems.keyAt(selectedTab);
        if (oldTab > -1 && (newTabId == 261)) {
            // switching to tab 261 opens the contact manager on this screen
            ContactManager.open(this);
        }

        CommandScreen item = (CommandScreen)tabItems
            .valueAt(selectedTab);

        // inform the current tab it's been selected
        if (oldTab > -2) {
            item.onSelectionChanged(newTabId, true);
        }
        // add the commands back
        item.copyCommandsTo(this);

        // add this screen's own commands
        for (Enumeration e = tabList.elements(); e.hasMoreElements();) {
            super.addCommand((Command)e.nextElement());
        }
        // The previous listener stays in place when the new tab has none.
        if (item.commandListener != null) {
            setCommandListener(item.commandListener);
        }

        // notify the new tab if this screen is showing
        Z7Socrates.getPlatform();
        // The new tab gets showNotify only if this screen is the display's current one.
        if (Display.getDisplay(Z7Socrates.activeApp).getCurrent() == this) {
            item.showNotify();
        }
    }

    public final void showNotify() {
        super.showNotify();
        // Passing -2 rebuilds the commands and listener for the current tab without any selection
        // callbacks.
        notifyTabChanged(-2);
    }

    /**
     * The selected tab's key command wins, and this screen's own is used only when the tab returns
     * null.
     */
    protected final Command getKeyCommand(int key) {
        Command c = ((CommandScreen)tabItems.valueAt(selectedTab))
            .getKeyCommand(key);
        if (c != null) {
            return c;
        } else {
            return super.getKeyCommand(key);
        }
    }

    /**
     * Every tab is told it is hidden, not only the selected one, before this screen's own handling
     * runs.
     */
    public final void hideNotify() {
        for (int i = tabItems.size() - 1; i >= 0; i--) {
            ((CommandScreen)tabItems.valueAt(i)).hideNotify();
        }
        super.hideNotify();
    }

}
