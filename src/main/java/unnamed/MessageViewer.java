/*
 * Displays one stored mail message as scrollable text under a block of header rows, and handles
 * the actions offered on it: reply, forward, delete, mark, navigation, meeting responses and
 * attachments. open must run first, because it loads the message, sets the size counters and row
 * layout, and builds the command menu that the other methods depend on. cursorRow moves between
 * the header rows and the body, and drawContent shows the header block only while the cursor is in
 * it. Attachment saving goes from the attachment list to a directory choice, optional overwrite or
 * rename confirmations (tracked in extraHeight), startDownload and progress callbacks. More body
 * text is fetched in 5120-unit chunks and appended in onResult.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The viewer sets itself as the listener for its own commands, for the attachment list, the header
 * and subject viewers, its confirmation dialogs and its download tasks, so all of these flows come
 * back to methods of this class.
 */
public final class MessageViewer extends TextViewer implements StatusCallback, AttachmentSource, CallbackListener, CommandListener
{
    Account account;
    MailHeader header;   
    MailMessage message;
    
    /**
     * Byte size of the body text stored when open ran, counted at two bytes per character; for
     * example, 3000 characters give 6000.
     */
    private int m_baseSize;
    /**
     * Full body size reported by the body info; it stays 0 when the message has no body info, so
     * the truncation checks never fire.
     */
    private int m_fullSize; 
    /**
     * Highlighted header row index; a value equal to rowCount means the cursor is in the body, and
     * the header block is then not drawn.
     */
    private int cursorRow = 0;
    private int rowCount = 0;
    /**
     * Index of the subject row, which is always the last header row.
     */
    private int lastRow;
    /**
     * Screen that was current when open ran; closing the viewer and deleting the message both
     * return to it.
     */
    Displayable previousDisplay;
	/**
	 * Attachment records of the message, read when the attachment row is selected; list indexes in
	 * attachmentList match the indexes here.
	 */
	private ArrayItemList attachments;
	/**
	 * Built once, on the first selection of the attachment row, and reused after that.
	 */
	private ItemListScreen attachmentList;
	/**
	 * Download in progress, or null when there is none; handleCommand compares it with the
	 * progress dialog's user data to recognise a cancel.
	 */
	private DownloadTask download;
    private String[] attachmentNames;
    private FileBrowser directoryChooser;
    /**
     * Attachment last picked for open or download; onResult uses its content type once the file
     * has been saved.
     */
    private SyncAttachment currentAttachment;
    private String saveDirectory;
    private String newFileName;
    /**
     * Number of extra body chunks appended so far; the next chunk starts at m_baseSize +
     * chunkIndex * 5120.
     */
    private int chunkIndex;
    /**
     * Offered while the message is read; after the unread flag is toggled it is swapped with
     * cmdMarkRead.
     */
    private Command markCommand;

    public MessageViewer()
    {
        super(true);
        
    }

    /**
     * Loads the message for the header, shows its body, sets the title and builds the commands
     * from the message type, folder navigation and meeting data, then lays out the header rows.
     * Call this before the viewer is shown.
     */
    public final void open(MailHeader h, Account a)
    {
        super.step = (super.linesPerPage - 1);
        header = h;
        account = a;

        // The message is looked up by the header's index and type in the account's mail store.
        message = account.getDataStore().getMailDataStore().getMessage(header.index, header.type);
        
        
        if (message == null) {
            Log.fatal("Mail not available for MessageViewer");
        }
        String userPart;
        String text = message.getBody();
        if (text == null) {
            text = "";
        }
        // For a partial body, the stored size is compared with the full size. For example, 2000
        // stored characters give m_baseSize 4000; with a full size of 20000 the log shows 20000 /
        // 5120 = 3 chunks (integer division), and the "Read More" marker is added.
        if (message.hasBodyInfo()) {
            final SyncPartialData bodyInfo = message.getBodyInfo();
            m_baseSize = text.length() * 2;
            m_fullSize = bodyInfo.getFullSize();
            Log.warn("Message added. Full size:" + m_fullSize + " estimated chunks #" + (m_fullSize / 5120));

            if (m_fullSize > m_baseSize) {

                // The marker is shown at the end of the partial text; onResult adds it again after
                // each chunk while more of the body remains.
                text += "\n" + "Read More";

            }
        }
        super.setText(text, true);

        markCommand = new Command(a.getCommandLabel("commandMarkUnread"),
                Command.SCREEN, 8);

        final StringBuffer domainText = new StringBuffer();
        domainText.append("@").append(account.accountName);
        // Half of the width left after 22 + 16 pixels is given to each title part; a width of 176
        // leaves 138, so each part gets 69 pixels.
        final int w = getWidth() - 22 - 16;
        final int maxWidth = w / 2;
        String titlePart;

        // A server name longer than five characters is used as the title as it stands; otherwise
        // the title is built from the host's user part followed by "@" and the account name.
        if (a.serverName != null && a.serverName.length() > 5) {
            this.setTitle(a.serverName);
        } else {
            // The user part is the host text before '@'. When '@' is missing or is the first
            // character, the whole host is used; "bob@mail" gives "bob".
            titlePart = a.host.substring(0, (a.host.indexOf('@') > 0) ? a.host.indexOf('@') : a.host.length());

            userPart = UiUtil.truncate(titlePart, maxWidth, textFont);
            titlePart = UiUtil.truncate(domainText.toString(), maxWidth, textFont);
            this.setTitle(userPart + titlePart);
        }
        // The locale icon is set only when this exact account object is in the store's account
        // list, because entries are compared by reference.
        final Bundle accounts = ClientCore.getStore().getAccountList();
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i) == a) {
                this.setTitleIconIndex(StringTable.getIconId(a.locale));
                break;
            }
        }
        // The folder tab of this account decides whether next and previous are offered.
        // commandAction and the LEFT/RIGHT keys look up the same tab to move between messages.
        EmailFolderView t = (EmailFolderView) ClientCore2.getCoreInstance().tabbedForm.getTab(account.accountId);
        if (t.hasNextMessage()) {
            this.addCommand(CommandScreen.cmdNextPage);
        } else {
            this.addDisabledCommand(CommandScreen.cmdNextPage);
        }
        if (t.hasPreviousMessage()) {
            this.addCommand(CommandScreen.cmdPrevious);
        } else {
            this.addDisabledCommand(CommandScreen.cmdPrevious);
        }
        // Messages of type 2 get none of the reply, forward, delete, mark or add-contact commands.
        if (header.type != 2) {
            this.addCommand(CommandScreen.cmdReplyCopy);
            this.addCommand(CommandScreen.cmdReplyAll);
            this.addCommand(CommandScreen.cmdForward);
            this.addCommand(CommandScreen.cmdDelete);
        }
        this.addCommand(CommandScreen.cmdHelp);
        // Either close command is handled the same way in commandAction.
        this.addCommand(PlatformInfo.oldSonyEricsson ? CommandScreen.cmdCloseDialog : CommandScreen.cmdClose);

        if (header.type != 2) {
            // The mark command offered is always the opposite of the current unread state.
            this.addCommand(header.unread ? CommandScreen.cmdMarkRead : markCommand);
            this.addCommand(CommandScreen.cmdAddToContacts);
        }

        Bookmark bh = null;
        // Meeting commands are considered only for type 1 messages, on an account with a valid
        // calendar, and when the message carries the meeting record.
        if (header.type == 1 && a.hasValidCalendar()) {
            if (message.containsKey(1054745)) {
                bh = new Bookmark((Record) message.get(1054745));
                // When the bookmark has a first entry, that entry is used in place of the
                // top-level bookmark.
                final Bookmark child = bh.getEntryAt(0);
                if (child != null) {
                    bh = child;
                }
                if (bh.containsKey(1055764)) {
                    // Response types 0, 1 and 2 offer accept, decline and tentative, but only when
                    // meeting info can be read. Type 6 offers removal from the calendar, and any
                    // other value offers nothing.
                    final int mResponseType = bh.getSlot().intValue();
                    UserSettings us = getMeetingInfo(message);
                    if (us != null && (mResponseType == 2 ||
                            mResponseType == 0 ||
                            mResponseType == 1)) {
                        this.addCommand(CommandScreen.cmdAccept);
                        this.addCommand(CommandScreen.cmdDecline);
                        this.addCommand(CommandScreen.cmdTentative);
                    } else if (mResponseType == 6) {
                        this.addCommand(CommandScreen.cmdRemoveFromCalendar);
                    }
                } else {
                    // Without the response-type key, all three response commands are offered.
                    this.addCommand(CommandScreen.cmdAccept);
                    this.addCommand(CommandScreen.cmdDecline);
                    this.addCommand(CommandScreen.cmdTentative);                    
                }
            }
        }

        // Header rows: date, to, cc, subject and the sender row for incoming mail
        rowCount = 5;
        // For example, a type 1 message with attachments has 6 rows (date, from, to, cc,
        // attachments, subject), so lastRow is 5. A type 2 message without attachments has 4 rows.
        if (header.hasAttachments) {
            rowCount += 1;
        }
        if (header.type != 1) {
            rowCount -= 1;
        }
        // The cursor starts in the body, so the header block stays hidden until the UP key moves
        // the cursor into it.
        cursorRow = rowCount;
        lastRow = rowCount - 1;
        Z7Socrates.getPlatform();
        // The current screen is taken from the running application's display.
        previousDisplay = Display.getDisplay(Z7Socrates.activeApp).getCurrent();

        this.setCommandListener(this);
        Log.info("OPENED MESSAGE F:" + header.type + " ID:" + header.id);
    }

    /**
     * Paints the background and, only while the cursor is on a header row, the header rows and a
     * separator line. It then paints the body lines below them.
     */
    protected final void drawContent(final Graphics g)
    {
        g.setColor(0xEEFEFE);
        g.fillRect(0, 0, this.getWidth(), this.getContentHeight());
        final int w = this.getWidth();
        final int position_for_text_x = 2;
        int y = 0;

        g.setColor(0x0);
        final int rowHeight = textFont.getHeight() + 2;
        g.setFont(textFont);
        // The page size is worked out again on every paint; a content height of 200 with a
        // 14-pixel font gives 200 / 16 = 12 lines.
        super.linesPerPage = this.getContentHeight() / rowHeight;

        if (cursorRow < rowCount) {
            g.getTranslateY();
            g.setColor(0xB4B4B4);
            // The highlight bar sits at cursorRow times the row height. This works because the
            // rows below are drawn in the same order that open counted them.
            g.fillRect(0, (cursorRow * (rowHeight) ),
                    this.getWidth(), rowHeight);

            g.setColor(0x0);
            g.drawString(DateLabels.formatSentDate(header), position_for_text_x, y, Graphics.TOP | Graphics.LEFT);
            y += rowHeight;

            final MailAddress sender = message.getSender();

            // The sender row is drawn only for type 1, which matches the extra row that open
            // counts for that type.
            if (header.type == 1) {
                // A sender without a name shows only the prefix and the address.
                String senderText = "FRM:" + ((sender.getDisplayName() == null) ? "" : sender.getDisplayName() + " ") + "<" + sender.getAddress() + ">";
                senderText = UiUtil.truncate(senderText, this.getWidth(), g.getFont());

                g.drawString(senderText, position_for_text_x, y, Graphics.TOP | Graphics.LEFT);
                y += rowHeight;
            }
            g.drawString(UiUtil.truncate("To:" + recipientsText(0), this.getWidth(), g.getFont()),
                    position_for_text_x, y, Graphics.TOP | Graphics.LEFT);
            y += rowHeight;

            g.drawString(UiUtil.truncate("Cc:" + recipientsText(1), this.getWidth(), g.getFont()),
                    position_for_text_x, y, Graphics.TOP | Graphics.LEFT);
            y += rowHeight;

            // The row reads, for example, "1 Attachment" or "3 Attachments"; it appears only when
            // the header says there are attachments, which matches the row count.
            if (header.hasAttachments) {
                g.drawString(
                        message.getAttachments().size() + " " + (message.getAttachments().size() == 1 ? "Attachment" : "Attachments"),
                        position_for_text_x, y, Graphics.TOP | Graphics.LEFT);
                y += rowHeight;
            }
            final String msgsubjectText = (message.getSubject() == null) ? "" : message.getSubject();
            g.drawString(UiUtil.truncate("SUB:" + msgsubjectText, this.getWidth(), g.getFont()),
                    position_for_text_x, y, Graphics.TOP | Graphics.LEFT);
            y += rowHeight;
            
            // The separator is drawn under the subject row, and y moves one more pixel so the body
            // starts below it.
            g.drawLine(0, y, w, y);
            y += 1;
        }
        // When the header block is hidden, y is still 0 and the body fills the whole content area.
        this.paintLines(g, y, rowHeight, this.getContentHeight());
    }

    /**
     * Joins the recipients of one kind (0 is drawn as To and 1 as Cc) in the form "Name <a@x>;
     * <b@y>". The name is left out when it is null, and an empty string is returned when there are
     * no recipients.
     */
    private String recipientsText(final int type)
    {
        StringBuffer res = new StringBuffer();
        final int count = message.getRecipientCount(type);
        for (int i = 0; i < count; i++) {
            if (message.getRecipient(type, i).getDisplayName() != null) {
                res.append(message.getRecipient(type, i).getDisplayName()).append(' ');
            }
            res.append('<').append(message.getRecipient(type, i).getAddress()).append('>');
            if ((i + 1) < count) {
                res.append("; ");
            }
        }
        return res.toString();
    }

    /**
     * Builds the multi-line text for the Header viewer: the date, the sender for type 1 only, then
     * To and Cc sections. A section is left out when its recipient count is 0.
     */
    private String buildHeaderText()
    {

        StringBuffer sb = new StringBuffer();

        sb.append("Date").append(": ");
        sb.append(DateLabels.formatSentDate(header));
        sb.append("\n\n");

        if (header.type == 1) {
            sb.append("From").append(":").append("\n");

            if (message.getSender().getDisplayName() != null) {
                sb.append(message.getSender().getDisplayName());

            }
            sb.append(" <").append(message.getSender().getAddress()).append(">");
            sb.append("\n\n");
        }

        int recipientsCount = message.getRecipientCount(0);

        if (recipientsCount > 0) {
            sb.append("To").append(":").append("\n");
            for (int i = 0; i < recipientsCount; i++) {
                if (message.getRecipient(0, i).getDisplayName() != null) {
                    sb.append(message.getRecipient(0, i).getDisplayName()).append(" ");

                }
                sb.append("<").append(message.getRecipient(0, i).getAddress()).append(">");
                if ((i + 1) < recipientsCount) {

                    sb.append("; ");
                }
            }
            sb.append("\n\n");
        }

        if (message.getRecipientCount(1) > 0) {

            sb.append("Cc").append(":").append("\n");

            recipientsCount = message.getRecipientCount(1);

            for (int i = 0; i < recipientsCount; i++) {
                if (message.getRecipient(1, i).getDisplayName() != null) {
                    sb.append(message.getRecipient(1, i).getDisplayName()).append(" ");
                }
                sb.append("<").append(message.getRecipient(1, i).getAddress()).append(">; ");

            }
            sb.append("\n\n");
        }

        return sb.toString();
    }

    /**
     * Handles commands from this viewer and from the screens it opens (the header and subject
     * viewers and the attachment list). The attachment commands are checked after the main chain,
     * so they depend only on the source screen.
     */
    public final void commandAction(final Command c, final Displayable d)
    {
        if (c == CommandScreen.cmdCloseDialog || c == CommandScreen.cmdBack || c == CommandScreen.cmdClose) {
            // Closing this viewer returns to the screen saved in open; closing a child screen
            // returns to this viewer.
            Z7Socrates.setCurrent(d == this ? previousDisplay : this);
        } else if (c == CommandScreen.cmdDelete) {
            // The flag marks the message before the confirmation appears; handleCommand deletes
            // the message when the flag is set, or clears it when the answer is no.
            header.pendingDelete = true;

            // The dialog type 2 given here is the one handleCommand checks to recognise the delete
            // confirmation.
            CommandScreen.showConfirm("Delete message?", 2, this);
        } else if (c == CommandScreen.cmdNextPage) {
            EmailFolderView f = (EmailFolderView) ClientCore2.getCoreInstance().tabbedForm.getTab(account.accountId);
            f.openNextMessage();

        } else if (c == CommandScreen.cmdHelp) {
            UiUtil.openHelp("help");
        } else if (c == CommandScreen.cmdPrevious) {
            EmailFolderView t = (EmailFolderView) ClientCore2.getCoreInstance().tabbedForm.getTab(account.accountId);
            t.openPreviousMessage();
        } else if (c == CommandScreen.cmdReplyCopy || c == CommandScreen.cmdReplyAll || c == CommandScreen.cmdForward) {
            // The new header is a copy with type -1. Flags 2, 5 and 3 stand for reply, reply all
            // and forward.
            MailHeader reply = new MailHeader(header);
            reply.type = -1;
            if (c == CommandScreen.cmdReplyCopy) {
                reply.flags = 2;
            } else if (c == CommandScreen.cmdReplyAll) {
                reply.flags = 5;
            } else {
                reply.flags = 3;
            }
            final MessageComposer ret = new MessageComposer(reply, account.getDataStore().getMailDataStore());
            String msgText = message.getBody();
            if (msgText == null) {
                msgText = "";
            }
            StringBuffer sb = new StringBuffer();
            sb.append(msgText);

            // The quoted text is marked as truncated when the full size is larger than what has
            // been loaded. With base 4000 and one chunk loaded that is 9120, so a full size of
            // 20000 adds the marker.
            if (m_fullSize > m_baseSize + (chunkIndex * 5120)) {
                sb.append("\r\n[Message Truncated]");
            }

            msgText = sb.toString();
            ret.pendingText = msgText;
            Z7Socrates.setCurrent(ret);
        } else if (c == CommandScreen.cmdAddToContacts) {
            final ContentExtractor con = ContactUtil.contactFromRecord(message.getSender());
            if (ClientCore.getInstance().getContactManager().acceptsContact(con)) {
                CommandScreen.showNotice("Contact already in phone");
            } else {
                // The saved notice is shown only when dispatchRequest returns NONE; any other
                // result shows nothing.
                if (ClientCore.getInstance().getContactManager().dispatchRequest(con) == Z7Result.NONE) {
                    CommandScreen.showNotice("The contact has been saved to your phonebook!");
                }
            }
        } else if (c == CommandScreen.cmdMarkRead || c == markCommand) {
            // Toggling unread also moves the folder counter up or down by one, swaps the mark
            // command, then saves the folder (taken by the header's type) and refreshes the
            // header.
            header.unread = !header.unread;
            Folder folder = (Folder) account.getDataStore().getMailDataStore().getFolders(false).get(header.type);
            if (header.unread) {
                this.removeCommand(markCommand);
                this.addCommand(CommandScreen.cmdMarkRead);
                folder.incrementAttempts();
            } else {
                this.addCommand(markCommand);
                this.removeCommand(CommandScreen.cmdMarkRead);
                folder.decrementAttempts();
            }
            account.getDataStore().getMailDataStore().saveFolder(folder);
            account.getDataStore().getMailDataStore().refreshHeader(header);
        } else if ((c == CommandScreen.cmdAccept || c == CommandScreen.cmdTentative
                || c == CommandScreen.cmdDecline || c == CommandScreen.cmdRemoveFromCalendar)
                && account.hasValidCalendar()) {
            // The organizer check runs for the three responses but not for removal. When the
            // account's server name equals the organizer string in the meeting record, the
            // response is not sent.
            if (c != CommandScreen.cmdRemoveFromCalendar) {
                final UserSettings us = getMeetingInfo(message);
                if (us != null && account.serverName != null && account.serverName.equals((String) us.getString(1055945, null))) {
                    CommandScreen.showNotice("As meeting organizer, you do not need to respond to the meeting.");
                    return;
                }
            }
            // Accept, tentative and decline map to 3, 5 and 4, and removal from the calendar sends
            // the same code as decline.
            int responseAct = -1;
            if (c == CommandScreen.cmdAccept) {
                responseAct = 3;
            } else if (c == CommandScreen.cmdTentative) {
                responseAct = 5;
            } else if (c == CommandScreen.cmdDecline || c == CommandScreen.cmdRemoveFromCalendar) {
                responseAct = 4;
            }

            // The response is sent on its own thread so the UI is not blocked.
            MeetingResponseTask mrt = new MeetingResponseTask(this, c, responseAct);
            DateUtils.startThread(mrt);
        }
        // Attachment commands apply only on platforms with file access and only to the attachment
        // list; cmdBack from the list is already handled by the close branch above.
        if (PlatformInfo.hasFileConnection) {

            if (d == attachmentList) {
                if (c == CommandScreen.cmdDownload) {
                    CheckableList attachmentItems = (CheckableList) attachmentList.getItemById(1);
                    // A name containing ".jar" is refused only when the Nokia flag is set; every
                    // other file goes on to the directory chooser.
                    if (attachmentItems.getSelectedItem().indexOf(".jar") == -1 || !PlatformInfo.nokia) {
                        directoryChooser = new FileBrowser(1);
                        // The browser is given this viewer as its target, and the chosen directory
                        // then leads to onDirectorySelected.
                        directoryChooser.setAttachTarget((Object) this);
                        directoryChooser.setTitle("Choose Directory");
                        directoryChooser.handleLeftSoftKey();
                    } else {
                        CommandScreen.showAlert("File type not supported.");
                    }
                } else if (c == CommandScreen.cmdOpen) {
                    final CheckableList attachmentItems = (CheckableList) attachmentList.getItemById(1);
                    final int selectedItem = attachmentItems.getSelectedIndex();
                    final SyncAttachment attach = new SyncAttachment((Record) attachments.elementAt(selectedItem));
                    currentAttachment = attach;
                    boolean isSupportedFile = false;
                    final String ct = attach.getContentType().toLowerCase();
                    final String fname = attach.getFileName();
                    // An attachment is accepted when it is audio or video with a media file name
                    // and a player type, or when it is text or image content, has an image file
                    // name, or ends in ".txt".
                    if (((ct.startsWith("audio") || ct.startsWith("video"))
                            && FileUtil.isMediaFile(fname)
                            && MediaPlayerScreen.findSupportedContentType(fname.toLowerCase()) != null
                            ) || (ct.startsWith("text") || ct.startsWith("image"))
                            || FileUtil.isImageFile(fname) || fname.toLowerCase().endsWith(".txt")) {
                        isSupportedFile = true;
                    }
                    if (!isSupportedFile) {
                        CommandScreen.showAlert("Attachment type is not supported on this device. It will not be downloaded.");
                    } else {
                        // The download task runs on its own thread and is handed this viewer.
                        AttachmentDownloadTask dt = new AttachmentDownloadTask(this);
                        DateUtils.startThread(dt);
                    }
                }
            }
        }
    }

    /**
     * Opens the target (a new file, or a memory buffer when there is no file connection or
     * directory), describes the attachment in a transfer record, and submits a chunked download of
     * up to 32768 bytes per chunk. It then shows a progress dialog tied to the download. It does
     * nothing when no download is set.
     */
    private void startDownload()
    {
        if (download != null) {
            final DownloadTask downloadTask = download;
            // Locked on the download object so the task fields are filled in one step.
            synchronized (downloadTask) {
                OutputStream fileStream = null;
                FileHandle file = null;
                if (PlatformInfo.hasFileConnection && downloadTask.saveDirectory != null && downloadTask.saveDirectory.length() > 0) {
                    try {
                        file = ClientCore.getInstance().openFile(downloadTask.saveDirectory + downloadTask.fileName, Connector.READ_WRITE);

                        // An existing file is deleted and created again. This path is reached only
                        // after the overwrite was confirmed, or with a free name taken after the
                        // rename was confirmed.
                        if (file.exists()) {
                            file.deleteFile();
                        }
                        file.connection.create();

                        downloadTask.file = file;
                        fileStream = file.connection.openOutputStream();

                    } catch (IOException e) {
                        Log.error("AD.startD", e);
                        if (file != null) {
                            try {
                                file.connection.close();
                            } catch (IOException ce) {
                                Log.error("AD.startD", ce);
                            }
                        }
                        download = null;
                        CommandScreen.showAlert("Cannot save the attachment");
                        return;
                    }
                } else {
                    fileStream = new ByteArrayOutputStream();
                }
                final Account acc = downloadTask.account;
                final SyncAttachment attachment = downloadTask.attachment;
                final MailIdentifier id = downloadTask.identifier;
                final ItemFactory prov = acc.getListener();
                final Item item = prov.getItem(id.type, (byte) acc.accountId, acc.address);
                final SyncPartialData chunkInfo = attachment.getAttachmentDataInfo();
                String fname = attachment.getFileName();
                final int[] size = new int[1];
                final SyncAdapter adapter = acc.getServiceEntry(id.type).getServices();
                // The size is returned through a one-element array.
                adapter.fillSize(id, size);
                Record newRec = new Record();
                // The record carries the name after the last '/', both sizes and the size returned
                // by the adapter.
                newRec.put(1051665, fname.substring(fname.lastIndexOf('/') + 1));
                newRec.put(1051698, new Integer(chunkInfo.getFullSize()));
                newRec.put(1051704, new Integer(chunkInfo.getEstSize()));
                newRec.put(1051649, new Integer(size[0]));
                ChunkTransfer transfer = new ChunkTransfer(item, newRec);
                transfer.listener = id;
                final OutputStream out = fileStream;
                final int start = 0;
                // The larger of the full and estimated sizes is used as the download length; a
                // full size of 0 with an estimate of 48000 gives 48000.
                final int fullSize = chunkInfo.getFullSize() > chunkInfo.getEstSize() ? chunkInfo.getFullSize() : chunkInfo.getEstSize();
                final int chunk = 32768;
                // Progress goes to the download task, not to this viewer.
                final CallbackListener status = downloadTask;
                transfer.attempts = TaskScheduler.submitAttachmentDownload(
                        transfer,
                        acc, out, start, fullSize,
                        chunk, status);
                // The task id is kept so a cancel in handleCommand can find the task.
                downloadTask.task = transfer.attempts;
            }
            // Dialog type 256 is the one whose message onResult updates with the percentage and
            // later removes.
            InfoDialog id = new InfoDialog("Downloading...", 256);
            id.setMessage("(0%)");
            id.setUserData(download);
            id.setListener(this);
            CommandScreen.showDialog(id);
            Z7Socrates.setCurrent(this);
        }
    }

    /**
     * Handles dialog answers: cancelling the progress dialog, confirming a delete, and the
     * overwrite and rename steps of a download, tracked in extraHeight as step 1 and step 2.
     */
    public final void handleCommand(final Command c, final InfoDialog cd)
    {
        // The secondary command on the progress dialog of the current download cancels it.
        if (download != null && cd.getUserData() == download && c == cd.secondaryCommand) {
            final DownloadTask downloadTask = download;
            TaskScheduler.getTask(downloadTask.task);
            final Task task = TaskScheduler.getTaskById(downloadTask.task);
            if (task != null) {
                // The transfer is paused before its task is finished as CANCELLED. Then the dialog
                // is closed and the download is dropped.
                ChunkTransfer trans = (ChunkTransfer) task.getObject(8);
                if (trans != null) {
                    trans.pause();
                }
            }
            if (task != null) {
                TaskScheduler.finishTask(task, Z7Result.CANCELLED);
            }
            CommandScreen.dismissDialog(cd);
            cd.setUserData(null);
            download = null;
        } else if (!PlatformInfo.hasFileConnection && cd.type == 2) {
            if (c == cd.primaryCommand && header.pendingDelete) {
                account.getDataStore().getMailDataStore().deleteMail(header);
                CommandScreen.dismissDialog(cd);
                Z7Socrates.setCurrent(previousDisplay);
            } else {
                CommandScreen.dismissDialog(cd);
                header.pendingDelete = false;
            }
        } else if (PlatformInfo.hasFileConnection) {
            if (c == cd.primaryCommand) {
                // Step 1 confirmed means the file is overwritten; startDownload deletes the
                // existing file.
                if (this.extraHeight == 1) {
                    CommandScreen.dismissDialog(cd);
                    this.extraHeight = 0;
                    startDownload();
                } else if (this.extraHeight == 2) {
                    CommandScreen.dismissDialog(cd);
                    this.extraHeight = 0;
                    try {

                        // Step 2 confirmed saves under a free name in the same directory, built
                        // from the attachment's base name.
                        final String available = FileUtil.getAvailableName(saveDirectory, baseFileName(currentAttachment.getFileName()));

                        newFileName = available;
                        download.saveDirectory = saveDirectory;
                        download.fileName = newFileName;
                        startDownload();
                    } catch (Exception e) {
                        CommandScreen.dismissDialog(cd);
                        Log.debug("Failed new name save " + e);
                        CommandScreen.showAlert("Cannot open the attachment");
                    }
                } else if (this.extraHeight != 0) {
                    super.handleCommand(c, cd);
                }
                // A confirmed delete dialog is handled after the download steps, and only when the
                // message is marked for deletion.
                if (cd.type == 2 && header.pendingDelete) {
                    account.getDataStore().getMailDataStore().deleteMail(header);
                    CommandScreen.dismissDialog(cd);
                    Z7Socrates.setCurrent(previousDisplay);
                }
            } else {
                // Refusing the overwrite leads to step 2, which asks whether to save under a new
                // name.
                if (this.extraHeight == 1) {
                    this.extraHeight = 2;
                    CommandScreen.dismissDialog(cd);
                    CommandScreen.showConfirm("File exists, save with a new name?", 32, this);
                    return;
                } else if (this.extraHeight == 2) {
                    // Refusing the new name drops the download.
                    this.extraHeight = 0;
                    download = null;
                } else if (this.extraHeight != 0) {
                    super.handleCommand(c, cd);
                    CommandScreen.dismissDialog(cd);
                    return;
                }
                // Any other refusal, including the delete confirmation, closes the dialog and
                // clears the pending delete.
                CommandScreen.dismissDialog(cd);
                header.pendingDelete = false;
            }
        }
    }

    /**
     * Returns the delete command whatever the pointer position.
     */
    protected final Command getMenuCommand(final int pointerX)
    {
        return CommandScreen.cmdDelete;
    }

    /**
     * Moves the cursor between the header rows and the body, opens the attachment list or the
     * header or subject viewer on FIRE, and moves to the previous or next message with LEFT and
     * RIGHT. It returns false for cancel, FIRE, UP, DOWN at the body and the keys '3' and '9' in
     * the body, and true otherwise.
     */
    protected final boolean handleKeyPress(final int keyCode)
    {
        if (CommandScreen.isCancelKey(keyCode)) {
            commandAction(CommandScreen.cmdClose, this);
            return false;
        }
        // In the body the '3' and '9' keys return false before any game action is checked.
        if (cursorRow >= rowCount) {
            if (keyCode == '3' || keyCode == '9') {
                return false;
            }
        }
        final int gameAction = this.getGameAction(keyCode);
        if (gameAction == Canvas.DOWN) {
            // DOWN stops at the body; otherwise the cursor moves one row down, so with 5 rows the
            // cursor goes from 4 to 5 and the header block is hidden.
            if (cursorRow == rowCount) {
                return false;
            }
            cursorRow += 1;
        } else if (gameAction == Canvas.FIRE) {
           // For types 2 and 5 the row index is moved up by one to match the type 1 layout. For
           // example, on a type 2 message with attachments the attachment row at cursor 3 becomes
           // 4.
           int cr = 0;
            cr = cursorRow;
            // Folders without a sender row shift the row index by one
            if ((header.type == 2 || header.type == 5)) {
                cr += 1;
            }

            // The list is built only on the first selection; each entry shows the attachment name
            // and its size.
            if (header.hasAttachments && cr == 4) {
                attachments = message.getAttachments();
                final int num = attachments.size();
                if (num > 0 && attachmentList == null) {
                    attachmentNames = new String[num];
                    String[] ss = new String[num];
                    for (int i = 0; i < num; i++) {
                        final SyncAttachment attachment = new SyncAttachment((Record) attachments.elementAt(i));
                        final SyncPartialData block = attachment.getAttachmentDataInfo();
                        // Sizes are rounded to the nearest kilobyte, with at least 1: 1500 bytes
                        // gives 2012 / 1024 = 1K, 1600 gives 2K and 100 gives 1K.
                        final int attSize = Math.max(block.getFullSize(), block.getEstSize());
                        final int sizeInKb = Math.max(1, (512 + attSize) / 1024);
                        ss[i] = sizeInKb + "K";
                        attachmentNames[i] = attachment.getFileName();
                    }
                    final boolean[] bools = new boolean[num];
                    // The first entry starts checked; num > 0 makes sure index 0 exists.
                    bools[0] = true;
                    attachmentList = new ItemListScreen(this);
                    final CheckableList attachmentItems = new CheckableList("Attachment List",
                            attachmentNames, ss, bools,
                            attachmentList.getContentWidth(), 1);
                    attachmentList.setTitle("Attachment List");
                    attachmentList.putItem(1, attachmentItems);
                    attachmentList.addCommand(CommandScreen.cmdBack);
                    if (PlatformInfo.hasFileConnection) {
                        // Downloading is offered only with file access, and not for types 2 and 5.
                        if (!(header.type == 2 || header.type == 5)) {
                            attachmentList.addCommand(CommandScreen.cmdDownload);
                        }
                    }
                    attachmentList.setCommandListener(this);
                }
                Z7Socrates.setCurrent(attachmentList);
            } else if (cursorRow == lastRow) {
                TextViewer tv = new TextViewer(false);
                tv.setTitle("Subject");
                tv.setText("Subject:\n" + message.getSubject(), true);
                tv.addCommand(CommandScreen.cmdBack);
                tv.setCommandListener(this);
                Z7Socrates.setCurrent(tv);
            } else if (cr == 1 || cr == 2 || cr == 3 || cr == 0) {
                TextViewer tv = new TextViewer(false);
                tv.setTitle("Header");
                tv.setText(buildHeaderText(), true);
                tv.addCommand(CommandScreen.cmdBack);
                tv.setCommandListener(this);
                Z7Socrates.setCurrent(tv);
            }
            return false;
        } else if (gameAction == Canvas.UP) {
            // UP leaves the body only when the text cursor has no earlier line. The cursor then
            // moves up one row for each step of the negative delta and stops at row 0.
            if (!super.cursor.hasPrevLine() && cursorRow > 0) {
                final int sdi = TextViewer.scrollDelta(gameAction, 1);
                for (int i = sdi; i < 0; i += 1) {
                    if (cursorRow > 0) {
                        cursorRow -= 1;
                    }
                }
            }
            return false;
        } else if (gameAction == Canvas.LEFT) {
            EmailFolderView t = (EmailFolderView) ClientCore2.getCoreInstance().tabbedForm.getTab(account.accountId);
            if (t.hasPreviousMessage()) {
                t.openPreviousMessage();
            }
        } else if (gameAction == Canvas.RIGHT) {
            EmailFolderView t = (EmailFolderView) ClientCore2.getCoreInstance().tabbedForm.getTab(account.accountId);
            if (t.hasNextMessage()) {
                t.openNextMessage();
            }
        }
        return true;
    }

    public final void onDirectorySelected(final String dir)
    {
        if (PlatformInfo.hasFileConnection) {
            ClientCore.getInstance().setSetting(10, dir);
            saveDirectory = ("file:///" + dir);
            if (!saveDirectory.endsWith("/")) {
                saveDirectory += '/';
            }
        } else {
            saveDirectory = "";
        }
        final CheckableList attachmentItems = (CheckableList) attachmentList.getItemById(1);
        final int selectedItem = attachmentItems.getSelectedIndex();
        SyncAttachment attach = new SyncAttachment((Record) attachments.elementAt(selectedItem));
        currentAttachment = attach;
        boolean commence = false;
        final long availableSize;
        if (PlatformInfo.hasFileConnection) {
            // With file access the browser's result code is taken as the free space. Otherwise
            // free memory less 358400 bytes is used, so 1000000 free bytes give 641600.
            availableSize = directoryChooser.getResultCode();
        } else {
            System.gc();
            availableSize = Runtime.getRuntime().freeMemory() - (350 * 1024);
        }
        final SyncPartialData block = attach.getAttachmentDataInfo();
        final int attSize = Math.max(block.getFullSize(), block.getEstSize());
        Log.info("Available size: " + availableSize);
        Log.info("Max size of est and full sizes: " + attSize);

        // When the attachment is too big, the list is shown again with an alert and no download is
        // created.
        if (attSize > availableSize) {

            Z7Socrates.setCurrent(attachmentList);
            if (PlatformInfo.hasFileConnection) {
                CommandScreen.showAlert("There is not enough space to save the attachment in the directory.");
            } else {
                CommandScreen.showAlert("Attachment is too big. Not enough memory available to download.");
            }
        } else {
            commence = true;
        }
        if (commence) {
        	 try {
                 newFileName = baseFileName(attach.getFileName());
                 download = new DownloadTask(saveDirectory, newFileName, account, attach, header.id, this);
                 if (PlatformInfo.hasFileConnection) {
                     // When the file exists, the download waits for the overwrite confirmation,
                     // which calls startDownload from handleCommand.
                     if (FileUtil.exists(saveDirectory + newFileName)) {

                         // Step 1 marks the overwrite question that handleCommand answers.
                         this.extraHeight = 1;
                         CommandScreen.showConfirm("File exists, overwrite?", 32, this);
                         return;
                     }
                 }
                 startDownload();
             } catch (SecurityException sc) {
                 CommandScreen.showAlert("Acme Mail needs permission to access files. Please try again and allow accessing your files.");
             } catch (NullPointerException se) {
                 Log.error("NPE!!!", se);
             }
        }
       
    }

    /**
     * Starts the download of the attachment last picked in the attachment list into the given
     * directory, keeping its own file name.
     */
    static void downloadCurrent(MessageViewer viewer, String directory)
    {
        // Uses currentAttachment as set by an earlier open or directory selection. There is no
        // space check and no existing-file prompt here, unlike onDirectorySelected.
        viewer.saveDirectory = directory;
        viewer.newFileName = baseFileName(viewer.currentAttachment.getFileName());
        viewer.download = new DownloadTask(directory, viewer.newFileName, viewer.account,
                viewer.currentAttachment, viewer.header.id, viewer);
        viewer.startDownload();
    }

    /**
     * Requests the next 5120-byte body chunk, starting after the text already loaded; with a base
     * of 4000 and two chunks loaded the offset is 14240. The direction is not used.
     */
    protected final void onScrollStep(int direction)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int currdFullSize = m_baseSize + chunkIndex * 5120;
        int task = TaskScheduler.submitDownloadMailBody(
                stream,
                account,
                header,
                message,
                currdFullSize, 5120,
                this);
        // The wait dialog is removed by clearDialogs once onResult has appended the chunk.
        InfoDialog dialog = new InfoDialog("Please Wait...", 256, task);
        CommandScreen.showDialog(dialog);
    }

    /**
     * Strips any path with either separator, so "a/b\\c.txt" gives "c.txt". A name without a
     * separator is returned whole, and null stays null.
     */
    private static String baseFileName(final String name)
    {
        if (name == null) {
            return null;
        }
        final int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(pos + 1);
    }

    /**
     * Returns null when the message has no meeting record. Otherwise it returns the bookmark's
     * sub-record, or that of its first entry when the bookmark has none.
     */
    private static UserSettings getMeetingInfo(final MailMessage msg)
    {
        if (!msg.containsKey(1054745)) {
            return null;
        }
        final Bookmark bh = new Bookmark((Record) msg.get(1054745));
        UserSettings settings = bh.getSubRecord();
        if (settings == null) {
            final Bookmark child = bh.getEntryAt(0);
            if (child != null) {
                settings = child.getSubRecord();
            }
        }
        return settings;
    }

    /**
     * Dispatches on the task's int value under key 10001; -1 and other values are ignored. In the
     * chunk case a failed result appends nothing and leaves the wait dialog open.
     */
    public final void onResult(final Task task, final Z7Result result)
    {
        switch (task.getIntOrDefault(10001, -1)) {
            case 27: {
                Log.error(" !!! Attachment download task notification in MessageViewer - wrong place!");
                // In this case the stream is only closed, and nothing is shown.
                final OutputStream stream = (OutputStream) task.getObject(6);
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            case 29: {
                if (Z7Result.isSuccess(result)) {
                    // The count is raised before the "Read More" check below, so that check
                    // measures against the new offset.
                    chunkIndex++;
                    ByteArrayOutputStream stream = (ByteArrayOutputStream) task.getObject(6);

                    String currentBody = message.getBody();
                    if (currentBody == null) {
                        currentBody = "";
                    }
                    byte[] rawBytes = stream.toByteArray();
                    // Half as many characters as bytes, so an odd trailing byte is dropped; the
                    // bytes 0x41 0x00 give 'A'.
                    char[] charArray = new char[rawBytes.length / 2];

                    // The chunk arrives as little-endian 16-bit characters
                    for (int i = 0; i < charArray.length; ++i) {
                        int lo = rawBytes[2 * i] & 0xFF;
                        int hi = rawBytes[2 * i + 1] & 0xFF;
                        charArray[i] = (char) (lo + (hi << 8));
                    }
                    String newChunk = new String(charArray);

                    StringBuffer sb = new StringBuffer(currentBody.length() + newChunk.length());
                    sb.append(currentBody);
                    sb.append(newChunk);
                    int fullSize = message.getBodyInfo().getFullSize();

                    try {
                        
                        message.setBody(sb.toString());

                        // The full size is compared with the combined text counted at two bytes
                        // per character.
                        if (fullSize <= (sb.length() * 2)) {
                            header.hasAttachment = false;
                        }

                        // A failure to save or refresh is only logged; the chunk is still added to
                        // the view below.
                        account.getDataStore().getMailDataStore().saveMessageBody(header, message);
                        account.getDataStore().getMailDataStore().refreshHeader(header);
                        Log.debug("Mail body chunk downloaded and saved to MailDataStore");
                    } catch (Exception e) {
                        Log.error("MessageViewer.chunkDownloaded, "
                                + "m_fullSize=" + fullSize + " m_currChunk=" + chunkIndex, e);
                    }

                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                String text = newChunk;
                StringBuffer sb1 = new StringBuffer(text);
                // With a full size of 20000 and a base of 4000, one chunk gives 9120, so the
                // marker is added; four chunks give 24480 and no marker.
                if (m_fullSize > m_baseSize + chunkIndex * 5120) {
                    sb1.append("\n").append("Read More");
                }
                appendText(sb1.toString(), true);
                CommandScreen.clearDialogs();

            }
            break;
        }
        }
    }

    /**
     * Receives download progress. NONE means the file is saved and the next step is offered,
     * IN_PROGRESS updates the percentage, and other flagged results except CANCELLED remove the
     * progress dialog.
     */
    public final void onResult(final Z7Result result, final int type, final MailIdentifier mailId, final int done, final int total)
    {
        if (result == Z7Result.NONE) {
            CommandScreen.clearDialogs();
            String ct = currentAttachment.getContentType();
            String path = saveDirectory + newFileName;
            Z7Socrates.getPlatform();
            OpenAttachmentHandler handler = new OpenAttachmentHandler(ct, path, Display.getDisplay(Z7Socrates.activeApp).getCurrent());
            // For kind 0 the saved location is only reported; other kinds ask whether to open the
            // attachment through the handler.
            if (handler.getAttachmentKind() == 0) {
                int pos = handler.uri.lastIndexOf('/');
                String slash = handler.uri.substring(pos + 1);
                String my = "file:///";
                String nameText = handler.uri.substring(my.length(), pos);
                String warning = "The attachment {0} is saved in {1}";
                String[] names = new String[]{slash, nameText};
                CommandScreen.showConfirm(MessageFormatter.formatTemplate(warning, names), 512, null);
            } else {
                CommandScreen.showConfirm("Open the attachment?", 16, handler);
            }
        } else if (result == Z7Result.IN_PROGRESS) {
            InfoDialog dialog = CommandScreen.getTopDialog();
            if (dialog.type == 256) {
                // The percentage is worked out in integers; 16384 of 65536 gives 25.
                int percent = (done * 100) / total;
                dialog.setMessage("(" + Integer.toString(percent) + "%)");
            }
        } else if (result != Z7Result.CANCELLED && Z7Result.isFlagged(result)) {
            CommandScreen.removeDialogOfType(new int[]{256});
        }
    }
}
