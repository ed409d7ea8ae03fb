/*
 * Shows one mail account's messages as a scrolling list of two-line header rows, with a pop-up
 * folder picker and commands to open, reply, delete, move, multi-select, mark read or unread, and
 * block senders. Headers come from the active account's mail store as a window of rowsPerScreen +
 * 1 entries starting at scrollOffset. Key handling moves selectedRow and scrollOffset and sets
 * imageDirty or needsRedraw, and paintMessages rebuilds a cached off-screen image of the
 * unselected rows only when those flags ask for it. onShown saves the per-account view state into
 * Account fields, and handleLeftSoftKey reads it back. Store and task callbacks re-align the
 * window after syncs or deletions, and a background marquee thread scrolls the selected row's
 * second line when it is too wide.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.pelvitec.client.Z7Socrates;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tabbed screen showing various Folders within an account (tabs) and various messages within the folders
 * (rows).
 *
 */
public final class EmailFolderView extends CommandScreen
    implements ResponseCallback, AttachmentSource, CallbackListener, Runnable, CommandListener
{
    /**
     * The single shared view, built in the static initializer at the end of the class; the
     * constructor is private, so getInstance and getSharedInstance both return this object.
     */
    private static final EmailFolderView instance;
    /**
     * Set in handleLeftSoftKey as the content height divided by one two-line row, so it is valid
     * only after that call; static, so it is shared by every use of the class.
     */
    private static int rowsPerScreen;
    /**
     * One text line is the small font height plus 2 pixels, and every message row is two such
     * lines tall.
     */
    private static final int rowHeight = smallFont.getHeight() + 2;
    
    /**
     * Position of the shown folder in the mail store's folder list; it is passed to getFolder(i)
     * and mapped to a folder id with getFolderIndex.
     */
    private int messageIndex = 0;
    /**
     * Number of messages above the visible window; the absolute position of the selection is
     * scrollOffset + selectedRow.
     */
    private int scrollOffset = 0;
    /**
     * Row inside the window, or -1 when no message is selected and the title has focus; with -1,
     * fire opens the folder picker instead of a message.
     */
    private int selectedRow;

    /**
     * While true, drawContent overlays the folder picker and handleKey sends every key to it.
     */
    private boolean folderListOpen = false;
    /**
     * Highlight position inside the four visible picker lines, kept in 0..3; the chosen folder is
     * folderTop + folderCursor.
     */
    private int folderCursor = 0;
    private int folderTop = 0;

    // this is the equivalent of rows[], but used while selecting multiple for operations like mark/delete
    private Vector markedIds; // NULL if multi-select is off
    /**
     * Set when the row contents change; paintMessages clears it at the start of a paint and
     * redraws every row, and openMessage uses it to reload the window.
     */
    boolean needsRedraw = true;
    /**
     * Off-screen picture of all rows drawn unselected; it is reused as is, or shifted by one row
     * after a single-step scroll.
     */
    private Image cachedImage;
    /**
     * Game action of the last one-step scroll, 1 for up or 6 for down, read once by paintMessages
     * to shift cachedImage and then reset to 0.
     */
    private int lastKey = 0;
    /**
     * Set when scrollOffset changes, so the header window is fetched again and the cached image is
     * rebuilt.
     */
    private boolean imageDirty = true;
    /**
     * Holds one of the MODE_ constants; fire in the folder picker and confirmation in
     * handleCommand act on it.
     */
    private int mode;
    private MailHeader[] rows; // all the rows that are currently displayed on the screen
    /**
     * Data store cached lazily by getAccount.
     */
    private AccountHolder accountManager;
    /**
     * Rebuilt for each account in handleLeftSoftKey because their labels come from the active
     * account.
     */
    private Command markUnreadCommand, composeCommand;
    private static final int MODE_DEFAULT = 0;
    private static final int MODE_MOVE = 1;
    private static final int MODE_DELETE = 2;
    private static final int MODE_MULTISELECT = 3;
    /**
     * Written into extraHeight while the "don't deliver" confirmation is open, so handleCommand
     * can tell that dialog apart from the others.
     */
    private static final int DIALOG_NO_DELIVERAL = 10001;
    /**
     * marqueeActive keeps the run loop going, marqueeReset makes it start the scroll again from 0,
     * and marqueeNeeded tells drawRow to shift the selected row's second line.
     */
    private boolean marqueeActive, marqueeReset, marqueeNeeded;
    /**
     * Pixel shift grown by run in steps of 5; drawRow turns it into the visible offset.
     */
    private static int marqueeOffset;
    private Thread marqueeThread;
    /**
     * Absolute message position the marquee was set up for, or -1 when none; updateMarquee
     * measures the text again only when the selection moves to another position.
     */
    private int marqueeIndex = -1;
    /**
     * The wait dialog pushed for a batch delete; onResult dismisses it when the task finishes.
     */
    private InfoDialog pendingDialog;
    private Account pendingAccount;

    private EmailFolderView()
    {
        // Key repeat lets a held up or down key keep scrolling; rows stays null until
        // handleLeftSoftKey loads a window, and several methods check for that null.
        setKeyRepeatEnabled(true);
        selectedRow = -1;
        needsRelayout = true;
        setCommandListener(this);
    }

    public static final EmailFolderView getInstance()
    {
        return instance;
    }

    public final void onSelectionChanged(int index, boolean userDriven)
    {
        // Only changes made by the user switch accounts: the account at the given list index is
        // looked up, its position among the store's slots becomes the active index, and
        // handleLeftSoftKey reloads the view for it.
        if (userDriven)
        {
            AccountHolder accountHolder;
            index = (accountHolder = ClientCore.getDataStore()).
                            accounts.getSlots().indexOf(accountHolder.accounts.get(index));
            accountHolder.setActiveIndex(index);
            handleLeftSoftKey();
        }
    }

    public final void hideNotify()
    {
        // onShown stores the current selection, scroll, mode and marks into the active account and
        // stops the marquee before the screen is hidden, so switching away keeps the view state.
        onShown();
        super.hideNotify();
    }

    public final void showNotify()
    {
        // Restarts the marquee for the current selection when the screen comes back.
        updateMarquee();
        super.showNotify();
    }

    public final void onShown()
    {
        // The Account fields attempts, revision, queue and flags carry selectedRow, scrollOffset,
        // markedIds and mode between visits; handleLeftSoftKey reads the same four fields back.
        Account account;
        (account = ClientCore.getDataStore().getActiveAccount()).attempts = selectedRow;
        account.revision = scrollOffset;
        account.queue = markedIds;
        account.flags = mode;
        account.dirty = false;

        stopMarquee(true);
    }

    protected final void drawContent(Graphics g1)
    {
        // The message list is painted first so that the folder picker, when open, is drawn over
        // it.
        paintMessages(g1, 0);
        // draw folder list, if open
        if (folderListOpen)
        {
            EmailFolderView ef = this;
            MailDataStore rms;
            int count = (rms = getFolder()).folders.size();
            // The picker is as wide as its widest entry: name width plus 16 for the icon and 10 of
            // padding, and it stops growing once it reaches the screen width. For example, names
            // 40 and 70 pixels wide give 66 and then 96.
            int maxw = 0;
            for (int i = 0; i < count; i++)
            {
                Folder r = rms.getFolder(i);
                int w = smallFont.stringWidth(r.getName()) + 16 + 10;
                if (maxw < w && maxw < ef.getWidth())
                {
                    maxw = w;
                }
            }
            // The picker image is four text lines high plus 2 pixels for the border, so at most
            // four folders are visible at once.
            Image im;
            Graphics g;
            (g = (im = Image.createImage(maxw, (rowHeight) * 4 + 2)).getGraphics()).setFont(smallFont);
            g.setColor(0xffffff);
            g.fillRect(0, 0, im.getWidth(), im.getHeight());

            // highlight menu selection
            g.setColor(0xffff00);
            // folderCursor counts from folderTop, so the highlight always falls on one of the four
            // visible lines.
            g.fillRect(0, 1 + ef.folderCursor * rowHeight, im.getWidth(), rowHeight);

            // draw folders
            g.setColor(0x1177aa);
            // The picker shows up to four folder lines starting at folderTop, and the highlight
            // is drawn at folderCursor inside that window.
            for (int i = ef.folderTop; i < ef.folderTop + 4 && i < rms.folders.size(); i++)
            {
                Folder fr;
                String fn = (fr = rms.getFolder(i)).getName();
                // Folders with a positive priority are listed with a leading "-".
                if (fr.priority > 0)
                {
                    fn = "-" + fn;
                }
                int icon = ImageUtil.iconIndexForStatus(fr.kind);
                ImageUtil.drawIcon(g, icon, 2, (i - ef.folderTop) * rowHeight + 1);
                // Icons sit at x 2 and names at x 20; 0x14 is the TOP | LEFT anchor, and each line
                // is offset from folderTop so the first visible folder is on top.
                g.drawString(fn, 20, (i - ef.folderTop) * rowHeight + 1, 0x14);
            }
            // draw folder dialog scroll bar
            if (rms.folders.size() > 4)
            {
                // A scroll bar is drawn only when there are more folders than the four visible
                // lines.
                UiUtil.drawScrollBar(g, rms.folders.size(), 4, ef.folderTop, 0, im.getHeight());
            }
            // draw dialog border
            g.setColor(0x1177aa);
            g.drawRect(0, 0, im.getWidth() - 1, im.getHeight() - 1);

            // The picker opens under the currently selected tab.
            g1.drawImage(im, super.tabContainer.selectedTabX, 0, 0x14);
        }
    }

    /**
     * Synchronized with handleLeftSoftKey, onSyncUpdate and onResponse, which replace rows, so a
     * paint never sees a half-updated window.
     */
    private synchronized void paintMessages(Graphics g, int yOffset)
    {
        g.setFont(smallFont);
        Account account = ClientCore.getDataStore().getActiveAccount();
        // Each message takes two text lines; y positions are row index times rh, offset 4 pixels
        // from the top.
        int rh = 2 * rowHeight;
        int x = 20;
        // needsRedraw is read and cleared before drawing, so an update that arrives during this
        // paint sets it again for the next one.
        boolean messagesChanged = needsRedraw;
        needsRedraw = false;
        yOffset += 4;

        // The off-screen image is rebuilt only when the rows changed or the window scrolled;
        // otherwise the previous image is drawn unchanged.
        if (imageDirty || messagesChanged)
        {
            // draw all rows for unselected item to an offline image
            Image im;
            Graphics rg;
            (rg = (im = Image.createImage(getWidth(), rows.length * rh)).getGraphics())
                    .setFont(smallFont);
            rg.setColor(0xeefefe);
            rg.fillRect(0, 0, im.getWidth(), im.getHeight());

            if (messagesChanged)
            {
                // Drawing stops at the first null entry, which marks the end of the folder's
                // messages inside the window.
                int i = 0;
                while (i < rows.length && rows[i] != null)
                {
                    drawRow(rg, rows[i], x, i * rh, false);
                    i++;
                }
            }
            else
            {
                if (lastKey == 6)
                {
                    // all were shifted up by one line, so use the image that was previously drawn
                    // as a starting point
                    if (cachedImage != null)
                    {
                        // Drawn at y = -rh, the old image moves up one row. For example, with rh
                        // 30 the old second row lands at 0, and only the new last row is drawn
                        // afresh.
                        rg.drawImage(cachedImage, 0, -rh, 0x14);
                    }
                    // now we need to render the new (recycled) last item of the list
                    if (rows[rows.length - 1] != null)
                    {
                        drawRow(rg, rows[rows.length - 1], x, (rows.length - 1) * rh, false);
                    }
                }
                if (lastKey == 1)
                {
                    // the first item of the list was pushed down one line, so render the new
                    // (recycled) first row
                    drawRow(rg, rows[0], x, 0, false);

                    if (cachedImage != null)
                    {
                        // The old image is drawn one row lower, over the new first row except at
                        // its top, so the remaining rows are reused without drawing them again.
                        rg.drawImage(cachedImage, 0, rh, 0x14);
                    }
                }
            }
            // remember the image for the next go
            cachedImage = im;
            imageDirty = false;
        }
        // Cleared so a later rebuild does not shift the image a second time.
        lastKey = 0;
        if (cachedImage != null)
        {
            // The image of unselected rows goes down first at y 4, and the selected row is then
            // drawn over it with the highlight at 4 + selectedRow * rh.
            g.drawImage(cachedImage, 0, 4, 0x14);
            yOffset = 4 + selectedRow * rh;
        }
        // draw selected row
        if (selectedRow >= 0 && rows[selectedRow] != null)
        {
            drawRow(g, rows[selectedRow], x, yOffset, true);
        }
        MailDataStore rms = getFolder();
        Folder fr = rms.getFolder(messageIndex);
        // A folder with a null or empty id list counts as empty; it controls the empty-folder text
        // and the scroll bar.
        boolean empty = fr.ids == null || fr.ids.isEmpty();
        // rows[0]==null often indicates that the account hasn't synced yet, so display a message that it's coming soon.
        if (rows[0] == null)
        {
            g.setColor(0x1177aa);
            // lastSyncTime 0 means the account has never synced, so a waiting message is shown and
            // a RetrieveTimerTask is scheduled to check again later.
            if (account.lastSyncTime == 0L)
            {
                g.drawString("Retrieving messages ...", getWidth() / 2, getContentHeight() / 2, 17);
                // check for messages again after two minutes
                ClientCore.scheduleTask(new RetrieveTimerTask(this), 120L * 1000L);
            }
            else if (empty)
            {
                g.drawString("No recent messages", getWidth() / 2, getContentHeight() / 2, 17);
            }
        }
        if (!empty)
        {
            // The scroll bar spans all ids in the folder, with rowsPerScreen of them visible from
            // scrollOffset.
            UiUtil.drawScrollBar(g, fr.ids.size(), rowsPerScreen, scrollOffset, 0, getContentHeight());
        }
    }

    /**
     * Draws one message row at the given position
     */
    private void drawRow(Graphics g, MailHeader m, int x, int y, boolean selected)
    {
        // Icons are drawn at x off, text starts at x; rightEdge keeps 2 pixels of margin plus 6
        // for the scroll bar.
        int off = 2;

        int rightEdge = getWidth() - 2 - 6;

        if (selected)
        {
            g.setColor(0x4d4d4d);
            // The highlight starts 2 pixels above the row and covers both text lines plus one
            // pixel.
            g.fillRect(0, y - 2, getWidth() - 6, (rowHeight << 1) + 1);
        }

        // Draw From icon
        int icon = 13;
        // A row with a reminder id other than -1 takes its icon from the switch; otherwise read
        // messages get icon 12 and unread ones keep icon 13.
        if (m.reminderId != -1)
        {
            switch (m.reminderId)
            {
                case 6:
                case 4:
                    icon = 34;
                    break;
                case 3:
                    icon = 33;
                    break;
                case 5:
                    icon = 36;
                    break;
                default:
                    icon = 35;
            }
        }
        else if (!m.unread)
        {
            icon = 12;
        }
        // Unread rows use the regular font and read rows the small font; the date width below is
        // measured in whichever font is set here.
        g.setFont(m.unread ? font : smallFont);
        ImageUtil.drawIcon(g, icon, off, y);

        if (m.pinned)
        {
            int color = g.getColor();
            g.setColor(selected ? 0x4d4d4d : 0xeefefe);
            // The pinned mark is an 8-pixel triangle in the row's background colour, cut from the
            // lower-left corner of the 16-pixel icon area.
            g.fillTriangle(off, y + 16, off + 8, y + 16, off, y + 16 - 8);
            g.setColor(color);
        }
        if (m.hasAttachment)
        {
            // Attachment and answered or forwarded states are extra icons drawn at the same origin
            // as the main icon, on top of it.
            ImageUtil.drawIcon(g, 5, off, y);
        }

        // draw answered/forwarded/neither
        if (m.synced && m.forwarded)
        {
            ImageUtil.drawIcon(g, 47, off, y);
        }
        else if (m.forwarded)
        {
            ImageUtil.drawIcon(g, 23, off, y);
        }
        else if (m.synced)
        {
            ImageUtil.drawIcon(g, 46, off, y);
        }

        // draw "check" box for multi-select
        if (mode == MODE_MULTISELECT)
        {
            // The check box sits on the second line; markedIds must be non-null in this mode,
            // which holds because select-more creates it and toggleMarked clears it together with
            // the mode.
            g.setColor(selected ? 0xFFFFFF : 0);
            g.drawRect(off, y + rowHeight, 16, 16);
            if (markedIds.contains(new Integer(m.id)))
            {
                g.drawImage(ImageUtil.loadImage("marked.png"), off, y + rowHeight, 0x14);
            }
        }
        // draw excl/q marks
        if (m.priority > 5)
        {
            // Priority 5 gets no mark, and values above and below it get one of two different
            // icons.
            ImageUtil.drawIcon(g, 29, off, y);
        }
        else if (m.priority < 5)
        {
            ImageUtil.drawIcon(g, 30, off, y);
        }

        // The date is measured first so that the top-line text can be truncated to fit beside it.
        String dateStr = DateLabels.formatRelativeDate(m.timestamp);
        int dateWidth = g.getFont().stringWidth(dateStr);

        g.setColor(selected ? 0xFFFFFF : 0x000000);
        // For example, on a 240-pixel screen rightEdge is 232, so with x 20 and a 40-pixel date
        // the address gets 172 pixels.
        int subjectAreaWidth = rightEdge - x - dateWidth;
        // draw top left = subject
        g.drawString(UiUtil.truncate(m.address, subjectAreaWidth, g.getFont()), x, y, 20);

        g.setColor(selected ? 0xeefefe : 0x1177aa);
        // draw right = date
        g.drawString(dateStr, rightEdge, y, 24);

        int offset = 0;
        if (selected && marqueeNeeded)
        {
            // limit is how many pixels the second line overflows its space. For example, text 300
            // wide with rightEdge 232 and off 2 gives 86.
            int limit = g.getFont().stringWidth(m.displayName) - rightEdge + 16 + off;
            // The offset cycles through 0 to limit + 19 and is held at limit at the end of each
            // cycle. With limit 86, marqueeOffset 100 gives 100, clamped to 86, and 110 wraps to
            // 4.
            offset = marqueeOffset % (limit + 20);
            if (offset > limit)
            {
                offset = limit;
            }
        }

        // draw second line (contact and preview)
        int oldClipX = g.getClipX();
        // The clip is narrowed to start at x so the shifted second line cannot paint over the
        // icons; the old clip is restored right after drawing it.
        int oldClipWidth = g.getClipWidth();
        g.setClip(x, g.getClipY(), oldClipWidth - x - 6, g.getClipHeight());
        g.drawString(m.displayName, x - offset, y + rowHeight, 20);
        g.setClip(oldClipX, g.getClipY(), oldClipWidth, g.getClipHeight());
        // draw separator line
        g.setColor(0x4d4d4d);
        // The separator runs 2 pixels above the bottom of the two-line row.
        g.drawLine(6, y + (rowHeight << 1) - 2, getWidth() - 6, y + (rowHeight << 1) - 2);
    }

    // Title is the folder name followed by its unread count
    public final String getTitle()
    {
        // Returns an empty title before any mail store exists; otherwise the current folder's name
        // with its attempts count in brackets when positive, such as "Inbox(3)". Mark read and
        // mark unread lower and raise that count.
        MailDataStore rms;
        if ((rms = getFolder()) == null)
        {
            return "";
        }
        Folder fr = rms.getFolder(messageIndex);
        return fr.getName() + (fr.attempts > 0 ? "(" + fr.attempts + ")" : "");
    }

    public final synchronized void handleLeftSoftKey()
    {
        // Sets up the view for the active account, whatever the method's name suggests. For
        // example, a 280-pixel content height with rowHeight 20 gives 280 / 40 = 7 rows per screen
        // and a rows array of 8.
        rowsPerScreen = getContentHeight() / (rowHeight << 1);
        Log.info("INIT ACCOUNT W");
        scrollOffset = 0;
        messageIndex = 0;
        folderCursor = 0;
        folderTop = 0;
        Account activeAccount = ClientCore.getDataStore().getActiveAccount();
        Log.info("ACTIVE:" + activeAccount.accountName);
        needsRedraw = true;
        // Registering as the store listener routes later sync updates to onSyncUpdate.
        MailDataStore rms = getFolder();
        rms.listener = this;
        rows = new MailHeader[rowsPerScreen + 1];
        // Keeps the selection from before the reload; if it was -1, the restored selection and
        // scroll are dropped below.
        int indexOrig = selectedRow;
        // This restores the per-account selection, scroll, mode and marked list that onShown saved
        // in these Account fields. Switching tabs therefore brings back the previous view
        // state.
        selectedRow = activeAccount.attempts;
        scrollOffset = activeAccount.revision;
        mode = activeAccount.flags;
        markedIds = activeAccount.queue;

        // Fills the window from scrollOffset in the first folder, since messageIndex was reset to
        // 0 above.
        rows = rms.getHeaderWindow(rows, scrollOffset, messageIndex, true);
        if (selectedRow == -1 && rows[0] != null)
        {
            // With messages present but no saved selection, the first row becomes selected.
            selectedRow = 0;
        }
        // When there are no rows, any restored selection is cleared so that the code indexing
        // rows[selectedRow] is never reached.
        if (indexOrig == -1 || (selectedRow != -1 && rows[0] == null))
        {
            selectedRow = -1;
            scrollOffset = 0;
        }
        // Command type 1 is Command.SCREEN, and priorities 3 and 8 decide where the two commands
        // appear in the menu.
        composeCommand = new Command(activeAccount.getCommandLabel("commandCompose"), 1, 3);
        markUnreadCommand = new Command(activeAccount.getCommandLabel("commandMarkUnread"), 1, 8);
        activeAccount.dirty = false;
        updateCommands();
    }

    public final synchronized void onSyncUpdate(Account accountStatus, int folderID, BaseCommand command,
                                                boolean folderChanged)
    {
        // && binds before ||, so the update is ignored when it names another account, or at any
        // time before a window has been loaded.
        if (accountStatus != null && accountStatus != getAccount() || rows == null)
        {
            return;
        }
        MailDataStore rms = getFolder();
        int i = 0;
        // A null command always counts as found, which forces the window to refill; handleKey and
        // the folder switch use this.
        boolean foundUids = command == null;
        while (!foundUids && i < rows.length)
        {
            // if this row is NULL then we need to force a fresh as there may
            // be something we're currently missing
            if (rows[i] == null || rows[i].toSearchKey().equals(command))
            {
                // A null row means the window is not full, so new messages could belong in it; a
                // row matching the command means a visible header changed.
                foundUids = true;
            }
            else
            {
                i++;
            }
        }
        // Only updates for the folder on screen cause a refill and a redraw.
        if (folderID == rms.getFolderIndex(messageIndex))
        {
            if (foundUids)
            {
                rows = rms.fillHeaderWindow(rows, scrollOffset, folderID, folderChanged);
            }

            needsRedraw = true;
            firstPaintDone = false;
        }
    }

    public final boolean hasNextMessage()
    {
        Folder fr = getFolder().getFolder(messageIndex);
        // True while the absolute selection is before the last id. For example, 10 ids with
        // scrollOffset 3 and selectedRow 5 gives 8 < 9.
        return scrollOffset + selectedRow < fr.ids.size() - 1;
    }

    public final void openNextMessage()
    {
        Folder fr = getFolder().getFolder(messageIndex);
        // At the last message nothing moves and the same message opens again; scrolling sets
        // imageDirty so openMessage refetches the window first.
        if (scrollOffset + selectedRow < fr.ids.size() - 1)
        {
            // The selection moves down within the screen until the last visible row, then the
            // window scrolls instead.
            if (selectedRow < rowsPerScreen - 1)
            {
                selectedRow++;
            }
            else
            {
                scrollOffset++;
                imageDirty = true;
            }
        }
        openMessage();
    }

    public final boolean hasPreviousMessage()
    {
        // Any absolute position above 0 has a message before it.
        return scrollOffset + selectedRow > 0;
    }

    public final void openPreviousMessage()
    {
        // This moves to the previous message (the reverse of openNextMessage) and opens it. At the
        // first message it reopens that message.
        if (scrollOffset + selectedRow > 0)
        {
            if (selectedRow > 0)
            {
                selectedRow--;
            }
            else
            {
                scrollOffset--;
                imageDirty = true;
            }
        }
        openMessage();
    }

    private MailHeader getSelectedRow()
    {
        // Callers must have a selection; with selectedRow at -1 this index throws
        // ArrayIndexOutOfBoundsException.
        return rows[selectedRow];
    }

    public final int[] getSelection(int index)
    {
        Account account;
        int[] result;
        // Builds the icon ids for one account's tab. The first entry comes from the account's
        // locale, and a dirty account that is not the one on screen gets 39 as a second entry.
        if ((account = ClientCore.getDataStore().accounts.get(index)).dirty)
        {
            if (ClientCore.getDataStore().getActiveAccount() == account &&
                    ClientCore2.getCoreInstance().tabbedForm.getSelectedTab() == this)
            {
                // The dirty account being viewed right now shows no second entry.
                result = new int[1];
            }
            else
            {
                result = new int[2];
                result[1] = 39;
            }
        }
        else
        {
            result = new int[1];
        }
        result[0] = StringTable.getIconId(account.locale);
        // For the generic icon, syncMode is packed above bit 16, assigning a slot first when it is
        // 0. For example, icon id 7 with syncMode 2 gives 7 | 0x20000 = 131079.
        if (result[0] == StringTable.getIconId("generic_isp.png"))
        {
            if (account.syncMode == 0)
            {
                UiUtil.assignSlot(ClientCore.getDataStore().accounts.getSlots(), account);
            }
            result[0] |= account.syncMode << 16;
        }
        return result;
    }

    private void openMessage()
    {
        MailDataStore rms = getFolder();
        // Rows are reloaded before reading rows[selectedRow], because a scroll just done by the
        // caller leaves the visible window out of date.
        if (imageDirty || needsRedraw)
        {
            // needsRedraw is passed on to the store as the refresh flag.
            rows = rms.getHeaderWindow(rows, scrollOffset, messageIndex, needsRedraw);
        }
        Folder fr = rms.getFolder(messageIndex);
        MailHeader m = rows[selectedRow];
        // Type 4 headers go straight to the composer; any other type shows a wait dialog while a
        // ReceiptTask runs on its own thread.
        if (m.type == 4)
        {
            MessageComposer cc = new MessageComposer(m, rms);
            Z7Socrates.setCurrent(cc);
        }
        else
        {
            CommandScreen.showDialog("Please Wait...", 128, null);
            DateUtils.startThread(new ReceiptTask(this, m, fr, rms));
        }
    }

    private void updateCommands()
    {
        clearCommands();
        // Multi-select shows only delete-marked and cancel, replacing every other command until
        // the mode ends.
        if (mode == MODE_MULTISELECT)
        {
            addCommand(cmdDeleteMarked);
            addCommand(cmdCancel);
            return;
        }
        addCommand(cmdCheckMail);
        addCommand(composeCommand);
        addCommand(cmdSettings);
        if (PlatformInfo.minimizable)
        {
            addCommand(cmdMinimize);
        }
        // Commands that act on a message are offered only when a row is selected.
        if (selectedRow > -1)
        {
            if (PlatformInfo.oldSonyEricsson)
            {
                addCommand(cmdDeleteItem);
            }
            else
            {
                addCommand(cmdDelete);
            }
            Folder f;
            // Folders of kind 2 get no reply or read-state commands.
            if ((f = getFolder().getFolder(messageIndex)).kind != 2)
            {
                addCommand(cmdReply);
                // A missing row is treated like an unread one and offers mark-read.
                MailHeader m = rows.length > selectedRow ? rows[selectedRow] : null;
                if (m == null || m.unread)
                {
                    addCommand(cmdMarkRead);
                }
                else
                {
                    addCommand(markUnreadCommand);
                }
            }
            addCommand(cmdSelectMore);
            addCommand(cmdDontDeliver);
        }
        addCommand(cmdExit);
    }

    private void toggleMarked()
    {
        // Ids are stored as Integer objects; Vector.contains and removeElement compare with
        // equals, so a new Integer with the same value finds the stored one.
        Integer i = new Integer(getSelectedRow().id);
        if (!markedIds.contains(i))
        {
            markedIds.addElement(i);
        }
        else
        {
            markedIds.removeElement(i);
            // Removing the last mark leaves multi-select and restores the normal commands.
            if (markedIds.isEmpty())
            {
                mode = MODE_DEFAULT;
                markedIds = null;
                updateCommands();
            }
        }
    }

    protected final Command getMenuCommand(int i)
    {
        // The index is not used; delete is offered whenever a row is selected.
        return selectedRow >= 0 ? CommandScreen.cmdDelete : null;
    }

    public final boolean handleKey(int i)
    {
        EmailFolderView ef;
        MailDataStore rms;
        Folder fr;
        boolean changed = false;
        int j;
        // getGameAction maps the key code to MIDP game actions: 1 up, 6 down, 2 left, 5 right, 8
        // fire. The switch has only a default branch, so every key runs the code below.
        switch (j = getGameAction(i))
        {
            default:

                // folder list open
                if (folderListOpen)
                {
                    // While the picker is open, each key goes to it and is reported as handled.
                    ef = this;
                    rms = getFolder();
                    switch (j)
                    {
                        case 6:
                            // go one folder down
                            if(ef.folderTop + ef.folderCursor < rms.folders.size()-1)
                                {
                                // The cursor moves down the four visible slots, then folderTop
                                // scrolls, stopping at the last folder. For example, with 6
                                // folders, cursor 3 and top 2 already point at folder 5, so
                                // nothing moves.
                                if (ef.folderCursor < 3)
                                {
                                    ef.folderCursor++;
                                }
                                else
                                {
                                    ef.folderTop++;
                                }
                            }
                            break;

                        case 1:
                            // go one folder up
                            if(ef.folderTop > 0 || ef.folderCursor >= 0)
                                {
                                // The cursor moves up to the top slot, then folderTop scrolls
                                // back; at the first folder nothing changes.
                                if (ef.folderCursor > 0)
                                {
                                    ef.folderCursor--;
                                }
                                else
                                {
                                    if (ef.folderTop > 0)
                                    {
                                        ef.folderTop--;
                                    }
                                }
                            }
                            break;

                        case 8:
                            // select new folder (executing move)
                            if (ef.messageIndex != ef.folderCursor + ef.folderTop)
                            {
                                // Picking the folder already shown only closes the picker. In move
                                // mode the marked messages go to the chosen folder's id on a
                                // Flusher thread and the selection is cleared; otherwise the
                                // chosen folder becomes the one shown.
                                if (ef.mode == MODE_MOVE)
                                {
                                    SyncMapDataStore manager;
                                    short rListId = (manager = ClientCore.getDataStore()
                                                        .getActiveAccount().getDataStore())
                                                        .getMailDataStore()
                                                        .getFolderIndex(ef.folderCursor + ef.folderTop);
                                    if (ef.markedIds != null && ef.markedIds.size() > 0)
                                    {
                                        CommandScreen.showDialog("Please Wait...", 256,
                                                                 null);
                                        ef.selectedRow = -1;
                                        DateUtils.startThread(new Flusher(ef, manager, rListId));
                                    }
                                    ef.mode = MODE_DEFAULT;
                                    ef.needsRedraw = true;
                                }
                                else
                                {
                                    ef.messageIndex = ef.folderCursor + ef.folderTop;
                                    // The null account and null command make onSyncUpdate refill
                                    // the window for the new folder.
                                    ef.onSyncUpdate(null, ef.getFolder().getFolderIndex(ef.messageIndex), null,
                                                            true);
                                    ef.needsRedraw = true;
                                    Log.info("Folder Changed to " + ef.getTitle());
                                }
                            }
                            ef.updateCommands();
                            ef.folderListOpen = false;
                            break;

                        case 2:

                        case 5:
                            // cancel folder selection
                            ef.folderListOpen = false;
                            // Left or right closes the picker, leaves move mode and drops any
                            // marks.
                            ef.mode = MODE_DEFAULT;
                            if (ef.markedIds != null)
                            {
                                ef.markedIds.removeAllElements();
                                ef.markedIds = null;
                            }
                            ef.updateCommands();
                            break;
                    }
                    return true;
                }

                // main area
                rms = getFolder();
                // Outside the picker, up and down move through messages and fire acts on the
                // selection; rms and fr are also used after the switch.
                fr = rms.getFolder(messageIndex);
                // Move selected header down
                if (j == 6)
                {
                    // Down is allowed while the window is empty or the selection is before the
                    // last message; from the last message it wraps to the top.
                    if (rows[0] == null || selectedRow + scrollOffset < fr.ids.size() - 1)
                    {
                        if (selectedRow < rowsPerScreen - 1)
                        {
                            if (rows.length <= selectedRow + 1 || rows[selectedRow + 1] == null)
                            {
                                return true;
                            }
                            // Moving from -1 (title focus) to the first row adds the commands for
                            // a selected message.
                            if (++selectedRow == 0)
                            {
                                updateCommands();
                            }
                        }
                        else
                        {
                            scrollOffset++;
                            imageDirty = true;
                        }
                    }
                    else if(rows[0] != null)
                        {
                        // return to start after the last one
                        selectedRow = 0;
                        // The wrap puts the selection back at the first message, and both flags
                        // make the window and the image build again from the top.
                        scrollOffset = 0;
                        needsRedraw = true;
                        imageDirty = true;
                    }
                    // Recording the key lets paintMessages shift the old image instead of drawing
                    // every row.
                    lastKey = j;
                    changed = true;
                }
                else if (j == 1)
                {
                    // Up moves the selection, then scrolls, and from the first message moves focus
                    // to the title, which is not allowed in multi-select.
                    if (scrollOffset > 0 || selectedRow >= 0)
                    {
                        if (selectedRow > 0)
                        {
                            selectedRow--;
                        }
                        else if (scrollOffset > 0)
                        {
                            scrollOffset--;
                            imageDirty = true;
                        }
                        else if (selectedRow == 0 && mode != MODE_MULTISELECT)
                        {
                            // This path returns at once after dropping the message commands and
                            // stopping the marquee, so the mark-read swap below is skipped.
                            selectedRow--;
                            updateCommands();
                            stopMarquee(true);
                            return true;
                        }
                        lastKey = j;
                        changed = true;
                    }
                }
                else if (j == 8)
                {
                    // Fire toggles the mark in multi-select, opens the message otherwise, and
                    // opens the folder picker when no row is selected.
                    Log.info("SELECTED HEADER=" + selectedRow);
                    if (selectedRow > -1)
                    {
                        if (mode == MODE_MULTISELECT)
                        {
                            toggleMarked();
                            needsRedraw = true;
                        }
                        else
                        {
                            openMessage();
                        }
                    }
                    else
                    {
                        // handle folder list show
                        clearCommands();
                        // While the picker is open, Cancel is its only command.
                        addCommand(CommandScreen.cmdCancel);
                        folderListOpen = true;
                    }
                    Log.info("FolderList Open:" + folderListOpen);
                    return true;
                }
        }
        if (imageDirty)
        {
            // After a scroll the window is fetched again at the new scrollOffset; the null command
            // forces the refill.
            onSyncUpdate(null, rms.getFolderIndex(messageIndex), null, needsRedraw);
        }
        updateMarquee();
        // make sure mark/unmark read switches when moved
        if (fr.kind != 2 && changed && selectedRow != -1 && !hasDialogs() && mode == MODE_DEFAULT)
        {
            // After moving to another row, mark read and mark unread are swapped to match it, but
            // only with the normal command set and no dialog open.
            if (getSelectedRow().unread)
            {
                addCommand(cmdMarkRead);
                removeCommand(markUnreadCommand);
            }
            else
            {
                removeCommand(cmdMarkRead);
                addCommand(markUnreadCommand);
            }
            return true;
        }
        return false;
    }

    public final void commandAction(Command cmd, Displayable dis)
    {
        MailDataStore rms = getFolder();
        if (cmd == cmdSettings)
        {
            Z7Socrates.setCurrent(new MainSettingsScreen());
        }
        else if (cmd == cmdCheckMail)
        {
            // A check is started only when the account is not already syncing; otherwise the user
            // is told so.
            Account activeAccount = ClientCore.getDataStore().getActiveAccount();
            if (!AccountList.isBusy(activeAccount))
            {
                CommandScreen.showDialog("Please Wait...", 128, null);
                TaskScheduler.submitCheckForUpdates(activeAccount, null);
            }
            else
            {
                CommandScreen.showDialog("Account is currently being synchronized.", 512,
                                                  null);
            }
        }
        else if (cmd == cmdReply)
        {
            // Reply is offered only with a selected row, so getSelectedRow has a valid index here.
            MailHeader m;
            // create reply
            (m = new MailHeader(getSelectedRow())).type = -1;
            m.flags = 2;
            Z7Socrates.setCurrent(new MessageComposer(m, rms));
        }
        else if (cmd == composeCommand)
        {
            Z7Socrates.setCurrent(new MessageComposer(null, rms));
        }
        else if (cmd == cmdDelete || cmd == cmdDeleteItem)
        {
            // Delete mode tells handleCommand to delete once the dialog is confirmed; this view
            // gets that callback.
            mode = MODE_DELETE;
            CommandScreen.showDialog("Delete message?", 2, this);
        }
        else if (cmd == cmdMoveTo || cmd == cmdMoveMarkedTo)
        {
            // Move mode opens the picker; fire there moves the marked messages.
            mode = MODE_MOVE;
            folderListOpen = true;
            clearCommands();
            addCommand(CommandScreen.cmdCancel);
        }
        else if (cmd == cmdMinimize)
        {
            ClientCore2.sendPendingChanges();
        }
        else if (cmd == CommandScreen.cmdCancel)
        {
            // Cancel drops marks in multi-select and closes the picker in move mode or when it is
            // open; every path ends in default mode with the commands rebuilt.
            if (mode == MODE_MULTISELECT)
            {
                if (markedIds != null)
                {
                    markedIds.removeAllElements();
                    markedIds = null;
                }
            }
            else if (mode == MODE_MOVE)
            {
                folderListOpen = false;
            }
            else if (folderListOpen)
            {
                folderListOpen = false;
            }
            needsRedraw = true;
            mode = MODE_DEFAULT;
            updateCommands();
        }
        else if (cmd == CommandScreen.cmdMarkRead)
        {
            // Mark read updates the header, lowers the folder's count, and saves both before
            // swapping the commands.
            MailHeader m = getSelectedRow();
            Folder f = rms.getFolder(messageIndex);
            m.unread = false;
            f.decrementAttempts();
            rms.saveFolder(f);
            rms.refreshHeader(m);
            needsRedraw = true;
            addCommand(markUnreadCommand);
            removeCommand(CommandScreen.cmdMarkRead);
        }
        else if (cmd == markUnreadCommand)
        {
            // Mark unread is the reverse: it raises the folder count and offers mark-read again.
            MailHeader m;
            (m = getSelectedRow()).unread = true;
            needsRedraw = true;
            Folder f;
            (f = rms.getFolder(messageIndex)).incrementAttempts();
            rms.saveFolder(f);
            rms.refreshHeader(m);
            removeCommand(markUnreadCommand);
            addCommand(CommandScreen.cmdMarkRead);
        }
        else if (cmd == cmdSelectMore)
        {
            // Multi-select starts with a new list that already holds the selected row's id.
            mode = MODE_MULTISELECT;
            markedIds = new Vector();
            toggleMarked();
            updateCommands();
            needsRedraw = true;
        }
        else if (cmd == CommandScreen.cmdDeleteMarked)
        {
            // The confirmation names how many messages are marked.
            mode = MODE_DELETE;
            CommandScreen.showDialog(MessageFormatter.formatTemplate(
                    "Do you really want to delete the {0} selected messages?",
                    new String[]{Integer.toString(markedIds.size())}), 2, this);
        }
        else if (cmd == cmdDontDeliver)
        {
            // extraHeight tags the dialog so handleCommand knows which action to take when it is
            // confirmed.
            extraHeight = DIALOG_NO_DELIVERAL;
            Object[] o = new Object[1];
            Preferences.getInstance().fillAttributes(new AttributeKey((short) 256, 0, 12), o,
                                                       new short[1]);
            Vector bl = (ArrayItemList) o[0];
            MailHeader m = getSelectedRow();
            // The sender address is compared against the stored blocked list; a sender already
            // there gets a notice, otherwise a confirmation carrying the address as user data.
            String from = rms.getMessage(m.index, m.type).getSender().getAddress();
            String[] args = {from};
            if(bl.contains(from))
                {
                CommandScreen.showNotice(MessageFormatter.formatTemplate(
                    "Address {0} is already on the 'Don't deliver from' list.", args));
            }
            else
                {
                CommandScreen
                    .showDialog(MessageFormatter.formatTemplate("Don't deliver email from {0}?", args),
                                32, this).setUserData(from);
            }
        }
        else if (cmd == cmdExit)
        {
            // The exit dialog has no listener of this view.
            CommandScreen.showDialog(DateLabels.getExitMessage(), 1, null);
        }
    }

    public final void handleCommand(Command carg, InfoDialog dialog)
    {
        // When extraHeight is 10002, the selected row's receipt is sent, with true if the primary
        // command was chosen and false otherwise.
        if (10002 == extraHeight)
        {
            MailHeader header = this.rows[this.selectedRow];
            MailDataStore fStore = this.getFolder();
            if (carg == dialog.primaryCommand)
            {
                fStore.sendReceipt(header, true);
            }
            else
            {
                fStore.sendReceipt(header, false);
            }
        }

        if (carg == dialog.primaryCommand)
        {
            if (mode == MODE_DELETE)
            {
                // With marks, deletion runs as a task with this view as callback and a wait dialog
                // in front; without marks, only the selected message is deleted right away.
                if (markedIds != null && markedIds.size() != 0)
                {
                    pendingAccount = ClientCore.getDataStore().getActiveAccount();
                    int id = TaskScheduler.submitFolderView(pendingAccount, (short) 256, markedIds, this);
                    CommandScreen.clearDialogs();
                    pendingDialog = new InfoDialog("Please Wait...", 256, id);
                    CommandScreen.pushDialog(pendingDialog);
                }
                else
                {
                    getFolder().deleteMail(getSelectedRow());
                    CommandScreen.dismissDialog(dialog);
                    needsRedraw = true;
                    updateCommands();
                }
                mode = MODE_DEFAULT;
                UiController.flushSink();
            }
            else
            {
                mode = MODE_DEFAULT;
                switch (extraHeight)
                {
                    // A confirmed block adds the sender to the stored list only if absent, then
                    // refreshes the blocked senders from it.
                    case DIALOG_NO_DELIVERAL:
                        String sender = (String) dialog.getUserData();
                        Object[] o = new Object[1];
                        Preferences.getInstance().fillAttributes(new AttributeKey((short) 256, 0, 12),
                                                                   o, new short[1]);
                        Bundle stored = (Bundle) o[0];
                        ArrayItemList blackList = (ArrayItemList) stored.head(0, stored.size() - 1);
                        if(!blackList.contains(sender))
                        {
                            blackList.add(sender);
                            BarredSendersManager.refreshBarredList(blackList);
                        }
                }
                extraHeight = 0;
                CommandScreen.dismissDialog(dialog);
            }
        }
        else
        {
            // Cancelling a delete goes back to multi-select while marks remain, otherwise to
            // default mode.
            if (mode == MODE_DELETE)
            {
                // cancel delete operation
                if (markedIds != null && markedIds.size() > 0)
                {
                    mode = MODE_MULTISELECT;
                }
                else
                {
                    mode = MODE_DEFAULT;
                }
            }
            extraHeight = 0;
            CommandScreen.dismissDialog(dialog);
        }

        // The "don't show again" choice is saved only when the dialog was confirmed.
        if (carg == dialog.primaryCommand && dialog.isDontShowAgainChecked())
        {
            dialog.saveDismissed();
        }
    }

    public final synchronized void onResponse(int accountID, ChangeRecord sm, int operation)
    {
        MailDataStore rms;
        Folder fr = (rms = getFolder()).getFolder(messageIndex);

        // Responses for another account, another folder kind or with no record only pull the
        // selection back inside the list. For example, with 5 ids, scrollOffset 2 and selectedRow
        // 3, position 5 is past the end, so scrollOffset becomes 1.
        if (sm == null || fr == null || accountID != ClientCore.getDataStore().getActiveAccount().accountId ||
                fr.kind != sm.getHandle())
        {
            if (fr != null)
            {
                if (selectedRow + scrollOffset >= fr.ids.size())
                {
                    if (scrollOffset > 0)
                    {
                        scrollOffset--;
                        imageDirty = true;
                    }
                    else if (selectedRow > -1)
                    {
                        selectedRow--;
                    }
                }
            }
        }
        else
        {
            // Finds the changed header and its position in its folder, to compare with the
            // absolute selection.
            MailHeader mh = rms.findHeader(sm);
            Folder f = (Folder) rms.folders.get(mh.type);
            int index = f.indexOfId(mh.id);
            // At the very top, operation 1 keeps row 0 selected only if another message follows
            // it.
            if (selectedRow == 0 && scrollOffset == 0)
            {
                if (operation == 1)
                {
                    selectedRow = hasNextMessage() ? 0 : -1;
                }
            }
            else if (selectedRow == -1 && f.ids.size() > 0)
            {
                // With no selection in a non-empty folder, operation 0 selects the first row.
                if (operation == 0)
                {
                    selectedRow = 0;
                }
            }
            else if (selectedRow > -1)
            {
                switch (operation)
                {
                    case 0:
                        // The selection is pushed down by one to stay on the same message. For
                        // example, index 2 with scrollOffset 0 and selectedRow 4 of 7 moves the
                        // selection to 5.
                        if (index <= scrollOffset + selectedRow)
                        {
                            // A message was added at or before the selected one
                            if (scrollOffset > 0)
                            {
                                // We're scrolled down
                                scrollOffset++;
                                imageDirty = true;
                            }
                            else if (selectedRow < rowsPerScreen - 1)
                            {
                                // no scroll down
                                selectedRow++;
                            }
                            else
                            {
                                // selection is on the last row of the screen
                                scrollOffset++;
                                imageDirty = true;
                            }
                        }
                        break;
                    case 1:
                        // && binds first: the selection moves back when the change is before it,
                        // or when it is the last id and is the selected one.
                        if (index < scrollOffset + selectedRow || index == f.ids.size() - 1 &&
                                index == scrollOffset + selectedRow)
                        {
                            if (scrollOffset > 0)
                            {
                                scrollOffset--;
                                imageDirty = true;
                            }
                            else if (selectedRow > -1)
                            {
                                selectedRow--;
                            }
                        }
                        break;
                }
                Log
                    .info("Changed to:" + index + " drawOffset:" + scrollOffset + " selectedI:" +
                                                      selectedRow);
            }
        }
        // Every response ends in a redraw, a command rebuild and a flush.
        needsRedraw = true;
        updateCommands();
        UiController.flushSink();
    }

    public final synchronized void onEvent(Object eventData)
    {
        // Runs only when both platform flags allow event notifications; the data must be an int[]
        // holding account id, folder list index and message handle.
        if (PlatformInfo.flags[10] && PlatformInfo.eventMenu)
        {
            if (!(eventData instanceof int[]))
            {
                Log.fatal("Wrong type of eventData for new mail notification: " +
                                               eventData.getClass().getName());
                return;
            }
            int[] data = (int[]) eventData;
            int folderListIndex = data[1];
            int messageHandle = data[2];
            int accountID = data[0];
            Log.info("Event notification: a=" + accountID + " f=" + folderListIndex + " h=" +
                                              messageHandle);
            // Switches to the account's tab and then to the folder that holds the message.
            super.tabContainer.selectTabById(accountID);
            MailDataStore rms;
            short actualMessageIndex = (rms = getFolder()).findFolderIndex(folderListIndex);
            Folder fr = rms.getFolder(actualMessageIndex);
            messageIndex = actualMessageIndex;
            int index;
            // A message id that is not in the folder leaves the view on that folder without
            // opening anything.
            if ((index = fr.indexOfId((short) messageHandle)) > -1)
            {
                selectedRow = index;
                scrollOffset = 0;
                // A message further down than one screen is brought into view by scrolling.
                // selectedRow ends up as rowsPerScreen - 1, the last visible row.
                // Example: index 10 with 7 rows per screen gives scrollOffset 4 and a selection of
                // 6.
                if (selectedRow > rowsPerScreen - 1)
                {
                    scrollOffset += selectedRow - (rowsPerScreen - 1);
                    selectedRow -= selectedRow - (rowsPerScreen - 1);
                }
                // Saving the new position into the account before opening keeps it when the view
                // is set up again.
                onShown();
                needsRedraw = true;
                openMessage();
            }
            return;
        }
        else
        {
            Log.error("Event called but events are diabled or not supported!");
            return;
        }
    }

    private Account getAccount()
    {
        EmailFolderView ef = this;
        // The data store is looked up once, but the active account is read on every call, so the
        // result follows account switches.
        if (accountManager == null)
        {
            ef.accountManager = ClientCore.getDataStore();
        }
        return ef.accountManager.getActiveAccount();
    }

    private MailDataStore getFolder()
    {
        // Returns the active account's mail store rather than a folder; single folders come from
        // getFolder(i) with messageIndex.
        return getAccount().getDataStore().getMailDataStore();
    }

    /**
     * Provide notification that new messages have arrived on a given account.
     *
     * @param accountStatus the account that has new messages
     */
    public static void notifyNewMail(Account accountStatus)
    {
        // The account's settings value holds three bits: 4 popup, 2 light, 1 vibrate. For example,
        // 5 gives popup and vibrate.
        int settings = ((Integer) accountStatus.getServiceContent((short) 256)
                            .getValue(0, -1)).intValue();
        boolean popup = (settings & 4) != 0;
        boolean light = (settings & 2) != 0;
        boolean vibrate = (settings & 1) != 0;
        if (popup || light || vibrate)
        {
            // Any alert first asks to bring the application forward.
            Z7Socrates.activeApp.resumeRequest();
            try
            {
                if(!PlatformInfo.nokia)
                    {
                    // DeviceControl is looked up by name first, and any exception on the way is
                    // ignored so other devices go on.
                    Class.forName("com.nokia.mid.ui.DeviceControl");
                    DeviceControl.setLights(0, 100);
                }
            }
            catch (Exception e)
            {
                // ignore exception - device doesn't support nokia ui
            }
        }
        if (popup)
        {
            // The popup runs on its own thread so the caller is not blocked.
            DateUtils.startThread(new NotifyTask(accountStatus));
        }
        if (light)
        {
            // Backlight flash and vibration each last 1000 ms.
            Display.getDisplay(Z7Socrates.activeApp).flashBacklight(1000);
        }
        if (vibrate)
        {
            Display.getDisplay(Z7Socrates.activeApp).vibrate(1000);
        }
        // redraw, so the account's tab shows its new-mail icon
        UiController.repaintCurrent();
    }

    public final boolean shouldShowStatusBar()
    {
        // True whenever a row is selected; updateMarquee also uses it to check that the selected
        // row exists.
        return selectedRow > -1;
    }

    private void updateMarquee()
    {
        if (rows != null)
        {
            // A selected row with no display name has nothing to scroll, so the marquee is
            // cleared.
            if (shouldShowStatusBar() && rows[selectedRow].displayName == null)
            {
                stopMarquee(true);
                return;
            }
            // With false, stopMarquee resets only if the selection has moved off the position the
            // marquee was set up for.
            stopMarquee(false);
            int newIndex = selectedRow + scrollOffset;
            if (marqueeIndex != newIndex)
            {
                String text = rows[selectedRow].displayName;
                // Space for the second line is the width less margins of 2, 6, 16 and 2. For
                // example, a 240-pixel screen leaves 214.
                int avail = getWidth() - 2 - 6 - 16 - 2;
                marqueeNeeded = text != null && smallFont.stringWidth(text) > avail;
                marqueeIndex = newIndex;
                if (marqueeNeeded)
                {
                    marqueeActive = true;
                    // A new thread starts only when none is running; a live thread is told to
                    // restart from offset 0.
                    if (marqueeThread == null || !marqueeThread.isAlive())
                    {
                        marqueeThread = DateUtils.startThread(this);
                    }
                    else
                    {
                        marqueeReset = true;
                    }
                }
            }
            return;
        }
        stopMarquee(true);
    }

    private void stopMarquee(boolean clear)
    {
        Log.verbose("stopMarquee [" + (Object) marqueeThread + "] " + clear + " index:" +
                                          marqueeIndex + " != " + (selectedRow + scrollOffset));
        // Clears when asked to, or when the selection has left the marquee's position.
        if (clear || marqueeIndex >= 0 && marqueeIndex != selectedRow + scrollOffset)
        {
            marqueeActive = false;
            marqueeNeeded = false;
            marqueeOffset = 0;
            marqueeIndex = -1;
            if (marqueeThread != null)
            {
                // notify must be called while holding the thread's monitor, or it throws
                // IllegalMonitorStateException; waking the thread ends its current wait early so
                // it sees marqueeActive false.
                synchronized (marqueeThread)
                {
                    long start = System.currentTimeMillis();
                    marqueeThread.notify();
                    Log.verbose("notify :" + marqueeThread);
                    Log.verbose("end :" + marqueeThread + "  " +
                                                      (System.currentTimeMillis() - start));
                }
            }
        }
    }

    // marquee display of active message's preview text
    public final void run()
    {
        // The loop uses the marqueeThread object as the monitor that stopMarquee notifies, and it
        // ends once marqueeActive is false or marqueeThread is null.
        Log.verbose("marquee thread started " + marqueeThread);
        Thread thread;
        if ((thread = marqueeThread) == null)
        {
            return;
        }
        int textInitialDelay = 3;
        marqueeOffset = 0;
        while (marqueeActive)
        {
            try
            {
                // While a dialog or menu is open the text stays unshifted and the thread checks
                // again every 900 ms; the current displayable must be a CommandScreen for this
                // cast.
                if (hasDialogs() || ((CommandScreen) ScreenController.getCurrentDisplayable()).menuOpen)
                {
                    marqueeOffset = 0;
                    synchronized (thread)
                    {
                        Log.verbose("Marquee - waiting...");
                        thread.wait(900);
                    }
                    continue;
                }
                if (marqueeReset)
                {
                    marqueeOffset = 0;
                    marqueeReset = false;
                    // A reset also restores the starting pause.
                    textInitialDelay = 3;
                }
                if ((thread = marqueeThread) == null)
                {
                    break;
                }
                synchronized (thread)
                {
                    Log.verbose("Marquee - delaying...");
                    // Each tick waits up to 300 ms, so the three-tick starting pause lasts about
                    // 900 ms before the text moves.
                    thread.wait(300);
                }
                if (textInitialDelay == 0)
                {
                    // Each later tick shifts the text 5 pixels and flushes to repaint.
                    marqueeOffset += 5;
                    UiController.flushSink();
                }
                else
                {
                    textInitialDelay--;
                }
            }
            catch (InterruptedException e)
            {
                Log.error("EmailFolderView: unexpected interruption (2)");
            }
        }
        Log.verbose("marquee thread exit " + thread);
    }

    public final void onResult(Task task, Z7Result result)
    {
        // Only a task of type 12 closes the wait dialog pushed for a batch delete.
        if (task.getType() == 12)
        {
            CommandScreen.dismissDialog(pendingDialog);
        }
    }

    static Vector getMarkedIds(EmailFolderView view)
    {
        // These static package-level accessors let other classes in the package reach private
        // state and methods of a given view.
        return view.markedIds;
    }

    static void refreshCommands(EmailFolderView view)
    {
        view.updateCommands();
    }

    static Account getAccountOf(EmailFolderView view)
    {
        return view.getAccount();
    }

    static EmailFolderView getSharedInstance()
    {
        return instance;
    }

    static
    {
        // Built once when the class loads; rowHeight above must already be set, since painting
        // uses it.
        instance = new EmailFolderView();
    }
}
