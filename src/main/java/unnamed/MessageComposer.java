/*
 * Builds and drives a mail compose screen for new messages, replies, reply-alls, forwards and
 * stored messages being edited. The constructor uses the header's replyId, type and flags to
 * decide what to prefill: recipients, a prefixed subject and a quoted, truncated original.
 * createFields then lays out input items under fixed ids: 1 To, 2 Cc, 3 Bcc, 4 spacer, 5 Subject,
 * 6 Body, 7 original message, 8 attachments and 9 original attachments. commandAction, showNotify
 * and handleCommand react to soft keys, and composeMode is the state they share, starting as the
 * header flags and set to 4 while a discard prompt is open. Saving runs saveFieldsToMessage, then
 * buildMailContent, then the store's draft or update call.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final  class MessageComposer extends ItemListScreen implements AttachmentSource,
        EventHandler, CommandListener {

    /**
     * Header being composed: saveFieldsToMessage writes the To text into displayName and the
     * subject into address, and the constructor also keeps the subject in address.
     */
    MailHeader message;
    /**
     * Full message whose recipients and subject prefill the fields; buildMailContent replaces it
     * with one built from the current field texts.
     */
    MailMessage mailContent;
    /**
     * True for a header not yet stored (type -1 or no header), so saveDraft calls storeDraft;
     * false for a stored message, which saveDraft updates in place through its sync map item.
     */
    boolean isDraft;
    /**
     * Initial text for the Body field; saveFieldsToMessage refreshes it from field 6 before the
     * mail is built.
     */
    String body;

    /**
     * Records for the files to attach; refreshAttachments drops any entry lacking key 1051705.
     */
    ArrayItemList attachments;

    /**
     * When set, its selection is cleared along with the attachment list on the clear-attachments
     * command.
     */
    FileBrowser attachmentListener = null;

    MailDataStore mailStore;

    public MessageComposer(final MailHeader mHeader,
                           MailDataStore store)
    {
        super(ScreenController.getCurrentDisplayable());

        Z7Socrates.getPlatform();

        mailStore = store;

        // Starts empty so refreshAttachments and saveFieldsToMessage always have a list; only the
        // stored-message branch below replaces it.
        attachments = new ArrayItemList();
        originalAttachments = null;
        if (mHeader != null)
        {
            message = mHeader;
            mailContent = MailDataStore.createTemplate(mHeader);
            Hashtable ht = new Hashtable();
            ht.put ("{0}", message.address != null ? message.address :  "");
            ht.put("{1}", message.displayName != null ? message.displayName :  "");
            ht.put("{2}", DateLabels.formatSentDate(message) != null ? DateLabels.formatSentDate(message) : "");

            MailMessage orig = null;
            String origSubject = "";
            String origBody = "";

            // A replyId of -1 means there is no original message; any other value is looked up so
            // its body and subject can be quoted and prefixed.
            if (message.replyId != -1)
            {
                MailHeader origHeader = mailStore.loadHeader(message.replyId);
                // A missing original header leaves orig null, so no quoted text is built.
                if (origHeader != null)
                {
                    orig = mailStore.getMessage(origHeader.index, origHeader.type);
                }

                if (orig != null && orig.getBody() != null)
                {
                    origBody = orig.getBody();
                }

                if (orig != null && orig.getSubject() != null)
                {
                    origSubject = orig.getSubject();
                }

                // Only the first 200 characters are quoted; a 350-character body becomes its first
                // 200 characters followed by the truncation marker.
                if (origBody.length() > 200)
                {
                    //Cut the original message body
                    originalText = origBody.substring(0, 200);
                    originalText += "\n\n[Message Truncated]";
                }
                else
                {
                    originalText = origBody;
                }
            }

            // Type -1 marks a header that has not been stored yet; it is turned into a type 4
            // draft and saved later through storeDraft.
            if (message.type == -1)
            {
                message.type = 4;
                isDraft = true;

                String subjectPrefix = "";

                // mode 2 and 5 are replies, 3 is forward
                if (message.flags == 2 || message.flags == 5)
                {
                    // A reply whose original is missing gets no recipients from it.
                    int count = orig != null ? orig.getRecipientInfoCount() : 0;
                    // Each recipient info of the original is copied into the To list (recipient
                    // type 0); if the original has none, its sender becomes the To recipient
                    // instead.
                    if (orig != null && count > 0){
                        for(int i =0;i< count;i++)
                        {
                            mailContent.setRecipient(0, orig.getRecipientInfo(i));
                        }
                    }
                    else if (orig != null)
                    {
                        mailContent.setRecipient(0, orig.getSender());
                    }

                    // Flag 5 also copies the original's To recipients, except this account's
                    // serverName and the original sender, and its Cc recipients except the sender,
                    // into the matching lists.
                    if (message.flags == 5 && orig != null)
                    {
                        int toRecipCount = orig.getRecipientCount(0);

                        for(int i=0; i<toRecipCount; i++)
                        {
                            //Don't add yourself or the sender who you are already sending to
                            String currentAddress = mailStore.getAccount().serverName;
                            String recipWeCareAbout = orig.getRecipient(0, i).getAddress();
                            if (!currentAddress.equals(recipWeCareAbout) && !orig.getSender().getAddress().equals(recipWeCareAbout ))
                            {
                                mailContent.setRecipient(0, orig.getRecipient(0, i));
                            }
                        }

                        int ccRecipCount = orig.getRecipientCount(1);

                        for(int i=0; i<ccRecipCount; i++)
                        {
                            //don't add the sender again
                            String recipWeCareAbout = orig.getRecipient(1, i).getAddress();
                            if (!orig.getSender().getAddress().equals(recipWeCareAbout ))
                            {
                                mailContent.setRecipient(1, orig.getRecipient(1, i));
                            }
                        }
                    }

                    setSubtitle("Reply");
                    subjectPrefix = "RE: ";
                }
                else if (message.flags == 3)
                {
                    setSubtitle("Forward");
                    subjectPrefix = "FW: ";
                    message.displayName = "";
                }
                else
                {
                    // Neither a reply nor a forward: the subject comes from the header's address
                    // field.
                    mailContent.setSubject(message.address);
                }

                // Comparison ignores case: with prefix "RE: ", an original subject "Re: Lunch" is
                // kept as is, while "Lunch" becomes "RE: Lunch"; with an empty prefix every
                // subject matches and is copied unchanged.
                if (orig!=null)
                {
                    // don't add the prefix again if the subject already starts with it
                    if (!origSubject.toLowerCase().startsWith(subjectPrefix.toLowerCase()))
                    {
                        message.address = subjectPrefix + origSubject;
                        mailContent.setSubject(subjectPrefix + origSubject);
                    }
                    else
                    {
                        message.address = origSubject;
                        mailContent.setSubject(origSubject);
                    }
                }
                else
                {
                    // Without the original, the subject copied into the header is kept.
                    mailContent.setSubject(message.address);
                }
                // A new draft starts with an empty body; the quoted original lives separately in
                // field 7.
                body = "";
            }
            else
            {
                //is a saved draft
                isDraft = false;
                // The stored copy is reloaded by index and type, so the body and attachments shown
                // are the saved ones rather than a template.
                mailContent = mailStore.getMessage(message.index, message.type);
                body = mailContent.getBody();
                if (message.flags == 2 || message.flags == 5)
                {
                    setSubtitle("Reply");
                }
                else if (message.flags == 3)
                {
                    setSubtitle("Forward");
                }
                else
                {
                    setSubtitle(mailStore.getAccount().getCommandLabel("commandCompose"));
                }
                // The attachment list of the stored message replaces the empty list created above.
                attachments = mailContent.getAttachments();
            }
        }
        else
        {
            isDraft = true;
            if (mHeader == null)
            {
                // With no header a blank type 4 header is created, so the fields start empty and
                // saving stores a new draft.
                message = new MailHeader((short) 4);
            }
            else
            {
                message = mHeader;
            }
            body = "";
            setSubtitle(mailStore.getAccount().getCommandLabel("commandCompose"));
        }

        setTitle(mailStore.getAccount().accountName);
        //system icon
        String locale = mailStore.getAccount().locale;
        setTitleIcon(ImageUtil.loadImage(locale, "_title.png",false));

        // composeMode must be set before createFields, which reads it to decide whether to list
        // the original attachments for a forward.
        composeMode = message.flags;

        createFields();

        // The Add Bcc command stays offered until a Bcc field is added through it.
        addCommand(CommandScreen.cmdAddBcc);
        setCommandListener(this);
    }

    /**
     * True when any of To, Subject, Cc, Bcc or Body holds text, or the attachments field on
     * devices with file connection support; Bcc is checked for null because an empty Bcc field is
     * not created. This decides whether Save Draft is offered and whether Back asks before
     * discarding.
     */
    private boolean hasContent()
    {
        boolean result = false;

        result = getItemById(1).text.length() > 0 ||
                getItemById(5).text.length() > 0 ||
                getItemById(2).text.length() > 0 ||
                (getItemById(3) != null && getItemById(3).text.length() > 0) ||
                getItemById(6).text.length() > 0;
        if (PlatformInfo.hasFileConnection)
        {
            result = result || getItemById(8).text.length() > 0;
        }

        return result;
    }

    /**
     * Add a new text field for To (1), Cc (2) or Bcc (3) filled with the
     * recipients of the given type from the mail message.
     */
    private void addRecipientField(int fieldId, int recipType, String title)
    {
        // Addresses are joined with a trailing ';' each, so two recipients give "a@x;b@y;";
        // recipients with empty addresses are skipped.
        StringBuffer sb = new StringBuffer();
        int cw = getContentWidth();

        InputField ifld = null;

        if (mailContent != null)
        {
            int len = mailContent.getRecipientCount(recipType);

            for (int i = 0; i < len; i++)
            {
                String addr = mailContent.getRecipient(recipType, i).getAddress();

                if (addr.length() > 0)
                {
                    sb.append(addr);
                    sb.append(';');
                }
            }
        }

        // an empty bcc field is stored as null
        if (fieldId != 3 || sb.length() > 0)
        {
            // Nokia and Samsung devices get the NON_PREDICTIVE constraint, all others EMAILADDR;
            // both get lowercase input and the Contacts and Add Bcc commands.
            if (PlatformInfo.nokia || PlatformInfo.samsung)
            {
                ifld = new InputField(cw, title, sb.toString(), 2, TextField.NON_PREDICTIVE, -5, true);
            }
            else
            {
                ifld = new InputField(cw, title, sb.toString(), 2, TextField.EMAILADDR, -5, true);
            }
            ifld.setInputMode("MIDP_LOWERCASE_LATIN");
            ifld.addCommand(CommandScreen.cmdContacts);
            ifld.addCommand(CommandScreen.cmdAddBcc);
        }

        // For an empty Bcc the item stored under id 3 is null, which is why other methods test
        // getItemById(3) for null.
        putItem(fieldId, ifld);
    }



    /**
     * Create the fields for the message to be composed.
     */
    private void createFields()
    {
        addRecipientField(1, 0, "To");
        addRecipientField(2, 1, "Cc");
        addRecipientField(3, 2, "Bcc");

        InputField subject = null;
        int cw = getContentWidth();

        // Without mailContent, which is only the case for a new blank message, the subject comes
        // from the header's address, trimmed.
        subject = new InputField(cw, "Subject", mailContent != null ? mailContent.getSubject() : message.address.trim(), 2, TextField.ANY, -5, true);
        subject.addCommand(CommandScreen.cmdQuickResponses);
        putItem(5, subject);

        BaseItem spacer = new BaseItem(cw);
        putItem(4, spacer);

        InputField body = null;
        body = new InputField(cw, "Body", this.body, 4, TextField.ANY, -5, true);
        body.addCommand(CommandScreen.cmdQuickResponses);
        putItem(6, body);

        // The quoted original is shown only when there is an original to reply to or forward, as
        // rich text.
        if (message.replyId != -1)
        {
            InputField originalMessage = new InputField(cw, "Original Message", originalText, 4, TextField.ANY, -5, true);
            originalMessage.setRichText(true);
            putItem(7, originalMessage);
        }

        if (PlatformInfo.hasFileConnection)
        {
            InputField attchFld = null;
            attchFld = new InputField(cw, "Attachments", "", 1,
                    TextField.ANY, -1, true);

            // Registering the screen makes onEvent run for events on the attachments field.
            attchFld.setListener(this); // for soft key handling
            putItem(8, attchFld);
            // refreshAttachments reads item 8, so it must run after the field is put.
            refreshAttachments();
        }


        // A forward whose original header is missing offers no original attachments.
        if (composeMode == 3)
        {
            originalAttachments = null;
            Vector recs = null;
            MailHeader origHeader = mailStore.loadHeader(message.replyId);
            // Original attachments are read only when the original header still exists and says it
            // has attachments; otherwise recs stays null and no list is added.
            if (origHeader != null && origHeader.hasAttachments)
            {
                MailMessage origMsg = mailStore.getMessage(origHeader.index, origHeader.type);
                recs = origMsg.getAttachments();
            }
            if (recs != null)
            {
                originalAttachments = new ArrayItemList();
                String[] fileNames = new String[recs.size()];

                for (int i=0; i < recs.size(); i++)
                {
                    // Each original record is wrapped as a SyncAttachment and its file name
                    // listed; every checkbox starts selected, so all original attachments are
                    // included until unchecked.
                    SyncAttachment attch = new SyncAttachment((Record)recs.elementAt(i));
                    originalAttachments.add(attch);
                    fileNames[i] = attch.getFileName();
                }
                boolean[] selections = new boolean[fileNames.length];

                for (int i=0; i < selections.length; i++)
                {
                    selections[i] = true;
                }

                CheckableList otherAttachments = new CheckableList("Original Attachments", fileNames, selections, cw, 2);
                otherAttachments.setListener(this);
                putItem(9, otherAttachments);
            }
        }
        // Replies put focus on the Body field, forwards on the To field; other modes keep the
        // default selection.
        if (message.flags == 2 || message.flags == 5)
        {
            selectById(6);
        }
        else if (message.flags == 3)
        {
            selectById(1); // focus the To field for forward
        }

        addCommand(CommandScreen.cmdBack);
    }

    public final void showNotify()
    {
        super.showNotify();

        // Send is offered once To, Cc or an existing Bcc field holds any text; addresses are not
        // validated here.
        boolean enableSend = getItemById(1).text.length() > 0 ||
                getItemById(2).text.length() > 0 ||
                (getItemById(3) != null && getItemById(3).text.length() > 0) ;

        if (enableSend)
        {
            addCommand(CommandScreen.cmdSend);
        }
        else
        {
            removeCommand(CommandScreen.cmdSend);
        }

        if (hasContent())
        {
            addCommand(CommandScreen.cmdSaveDraft);
        }
        else
        {
            removeCommand(CommandScreen.cmdSaveDraft);
        }
    }

    /**
     * Replace the attachments list with the given list of
     * attachments.
     */
    public final void setAttachments(ArrayItemList atts)
    {
        // On devices without file connection support the call is ignored and the current list
        // kept.
        if (PlatformInfo.hasFileConnection)
        {
            attachments = atts;
            refreshAttachments();
        }
    }

    /**
     * Refresh the display with the current contents of the
     * attachment list.
     */
    private void refreshAttachments()
    {
        InputField attchFld = (InputField)getItemById(8);
        StringBuffer sb = new StringBuffer();
        String fileUrl;
        // Walking from the end lets removeElementAt(i) drop an entry without shifting the ones not
        // yet visited; names are therefore listed last attachment first.
        for (int i = attachments.size() - 1; i >= 0; --i)  // backwards for delete
        {
            Record atch = (Record)attachments.elementAt(i);
            if (atch.containsKey(1051705))
            {
                String fname;
                fileUrl = atch.getString(1051705, null);
                // Key 1051705 holds a file URL and only the part after the last '/' is shown, so
                // "dir/photo.jpg" appears as "photo.jpg".
                fname = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
                sb.append(fname);
                sb.append('\n');
            }
            else
            {
                attachments.removeElementAt(i);
            }
        }
        // One row per attachment plus one, or two rows when empty: three attachments give four
        // rows.
        attchFld.maxRows = attachments.size() > 0 ? attachments.size() + 1 : 2;
        attchFld.setValue(sb.toString());

        // The clear command is offered only while there is something to clear, and is removed from
        // both the field and the screen otherwise.
        if (attachments.size() > 0)
        {
            attchFld.addCommand(CommandScreen.cmdClearAttachments);
        }
        else
        {
            attchFld.removeCommand(CommandScreen.cmdClearAttachments);
            removeCommand(CommandScreen.cmdClearAttachments);
        }

        putItem(8, attchFld);
    }

    public final void commandAction(Command c, Displayable s)
    {
        // if a text viewer was showing and it has been dismissed
        if (s instanceof TextViewer)
        {
            Z7Socrates.setCurrent(this);
            return;
        }

        //Back Button
        if (c == CommandScreen.cmdBack)
        {
            // With content present, leaving needs confirmation; the dialog's answer comes back
            // through handleCommand.
            if (hasContent())
            {
                // Mode 4 makes handleCommand treat the confirmation as a discard prompt.
                composeMode = 4;
                CommandScreen.showConfirm("Anything typed will be discarded, Continue?", 4, this);
            }
            else
            {
                // Nothing typed, so the screen is left at once without a prompt.
                Z7Socrates.setCurrent(handleLeftSoftKey());
            }
        }
        //add BCC Field Button
        else if (c == CommandScreen.cmdAddBcc)
        {
            InputField bcc = null;
            int cw = getContentWidth();
            if (PlatformInfo.nokia || PlatformInfo.samsung)
            {
                bcc = new InputField(cw, "Bcc", "", 2, TextField.NON_PREDICTIVE, -5, true);
            }
            else
            {
                bcc = new InputField(cw, "Bcc", "", 2, TextField.EMAILADDR, -5, true);
            }
            bcc.addCommand(CommandScreen.cmdContacts);
            bcc.setInputMode("MIDP_LOWERCASE_LATIN");
            putItem(3, bcc);

            // After the Bcc field exists, Add Bcc is removed from every item and from the screen
            // so only one Bcc field can be added.
            int count = getItemCount();
            for (int i = 0; i < count; ++i)
            {
                BaseItem fld = getItemAt(i);
                fld.removeCommand(CommandScreen.cmdAddBcc);
            }
            removeCommand(CommandScreen.cmdAddBcc);
            selectById(3);
        }
        //SaveDraft Button
        else if (c == CommandScreen.cmdSaveDraft)
        {
            if (saveDraft())
            {
                CommandScreen.showNotice("Message saved to Drafts");
                Z7Socrates.setCurrent(handleLeftSoftKey());
            }
        }
        //sendnow Button
        else if (c == CommandScreen.cmdSend)
        {
            Account a = mailStore.getAccount();
            // For any account status other than 4 the mail is sent by SendReplyTask on its own
            // thread while a command-less wait dialog is shown.
            if (a.accountStatus != 4)
            {
                InfoDialog dlg = new InfoDialog("Please Wait...", 256);
                dlg.setCommands((Command)null, (Command)null);
                showDialog(dlg);

                SendReplyTask task = new SendReplyTask(this);
                DateUtils.startThread(task);
                return;
            }

            // the account needs a new password: keep the message as a draft and ask for it
            Z7Socrates.setCurrent(handleLeftSoftKey());
            String mailAddr = a.accountName;
            String[] ar = new String[1];
            ar[0] = mailAddr;
            // The message is kept as a draft before the password prompt, and the notice appears
            // only if the store accepted it.
            if (saveDraft())
            {
                showNotice("Message saved to Drafts");
            }

            String mn = "Your previous password is no longer valid for account '{0}'.\nDo you want to enter your new password now?";
            showAlert(MessageFormatter.formatTemplate(mn, ar), a.accountId, null);
        }
        //add Contact Button
        else if (c == CommandScreen.cmdContacts)
        {
            ContactManager otherContacts =
                    ContactManager.open(this);
            Z7Socrates.setCurrent((Displayable) otherContacts);
        }
        // Quick Response
        else if (c == CommandScreen.cmdQuickResponses)
        {
            QuickResponses qr = new QuickResponses(this);
            qr.show();
        }
        else if (PlatformInfo.hasFileConnection && c == CommandScreen.cmdClearAttachments)
        {
            // Clearing empties the list, refreshAttachments then removes the clear command, and
            // Save Draft is dropped if nothing else remains.
            attachments.clear();
            refreshAttachments();
            if (attachmentListener != null)
            {
                attachmentListener.clearSelection();
            }
            if (!hasContent())
            {
                removeCommand(CommandScreen.cmdSaveDraft);
            }
        }
    }

    /**
     * Append the given recipient list to the currently selected item in this
     * input screen.
     */
    public final void appendRecipients(String[] recips)
    {
        // The selected item is cast to InputField, so it must be one of the input fields, such as
        // To, Cc or Bcc.
        InputField targetField = (InputField)getSelectedItem();
        appendToField(recips, targetField);
    }

    /**
     * Append the given recipient list to the existing text of the given field,
     * separated by ';'.
     */
    static void appendToField(String[] recips, InputField fld)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(fld.text);
        // A separator is added only between existing text and new entries: "a@x" plus {"b@y"}
        // gives "a@x;b@y;", while "a@x;" gives the same without doubling the ';'.
        if (fld.text.length() > 0 && !fld.text.endsWith(";"))
        {
            sb.append(';');
        }

        for (int i = 0; i < recips.length; i++)
        {
            sb.append(recips[i]);
            sb.append(';');
        }
        fld.setValue(sb.toString());
    }

    public final void handleCommand(Command cmd, InfoDialog d)
    {
        // On the primary command, mode 1 saves the header and mode 4 records a checked "don't show
        // again"; composeMode is then reset and the screen is left.
        if (cmd == d.primaryCommand)
        {
            if (composeMode == 1)
            {
                mailStore.saveMessage(message);
            }
            else if (composeMode == 4 && d.isDontShowAgainChecked())
            {
                d.saveDismissed();
            }

            CommandScreen.dismissDialog(d);
            composeMode = 0;

            Z7Socrates.setCurrent(handleLeftSoftKey());
        }
        else
        {
            CommandScreen.dismissDialog(d);
            // On cancel, a discard prompt's mode 4 is replaced by the header flags again, because
            // saveFieldsToMessage copies composeMode into the flags.
            if (composeMode == 4)
            {
                composeMode = message.flags;
            }
        }
    }


    /**
     * Handles an event of an item by running a task in a new thread.
     */
    public final void onEvent(ItemListScreen view, BaseItem fld, int changeId)
    {
        // Events are handled only on devices with file connection support, by a PendingAction on
        // its own thread so the event call returns at once.
        if (PlatformInfo.hasFileConnection)
        {
            PendingAction task = new PendingAction(this, fld, changeId);
            DateUtils.startThread(task);
        }
    }

    public final void buildMailContent()
    {
        // The account footer is read from service content 256 and passed to buildMail with the raw
        // To, Cc and Bcc texts, null for a missing Bcc.
        String emailFooter = (String)mailStore.getAccount().getServiceContent((short) 256).getString(0,-3);
        String emailAddr = mailStore.getAccount().serverName;
        mailContent  = MailDataStore.buildMail(message, body, emailAddr, measureItemsBefore(1),
                measureItemsBefore(2), measureItemsBefore(3), emailFooter, attachments);
        // The link to the original is set only for replies or forwards whose header has sourceType
        // 1; a forward records action 3, anything else action 1.
        if (message.replyId != -1 && message.sourceType == 1)
        {
            MailHeader respMsg = mailStore.loadHeader(message.replyId);
            // A deleted original leaves the message without a link to it.
            if (respMsg != null)
            {
                mailContent.setOriginalMsgId(mailStore.getSyncMapItem(respMsg).getIndex());
                mailContent.setOriginalAction(message.flags == 3 ? 3 : 1);
            }
        }
    }

    /**
     * Returns the text of the item with the given id, or null when no item is stored under it, as
     * for an empty Bcc.
     */
    private String measureItemsBefore(int id)
    {
        BaseItem item = getItemById(id);
        if (item == null)
            return null;
        return item.text;
    }

    /**
     * Must run before buildMailContent, which builds from message and body; composeMode is written
     * back as the header flags.
     */
    public final void saveFieldsToMessage()
    {
        message.displayName = ((InputField)getItemById(1)).text;
        message.address = ((InputField)getItemById(5)).text;
        message.hasAttachments = attachments.size() == 0 ? false : true;
        body = getItemById(6).text;
        message.flags = composeMode;
    }

    private boolean saveDraft()
    {
        boolean result = true;
        Log.info("Saving mail ");
        saveFieldsToMessage();
        // New drafts are stored as type 4 through storeDraft; a stored message is rebuilt and
        // written back through its sync map item.
        if (isDraft)
        {
            message.type = 4;
            buildMailContent();
            if (!mailStore.storeDraft(message, mailContent))
            {
                Log.fatal("Drafts RecordStore full");
                result = false;
            }
        }
        else
        {
            mailContent = mailStore.getMessage(message.index, message.type);
            buildMailContent();
            ChangeRecord cr = mailStore.getSyncMapItem(message);
            if (!mailStore.updateMessage(cr, message, mailContent))
            {
                Log.fatal("[" + message.type + "] RecordStore full");
                result = false;
            }
        }
        // False only when the store reports it is full, and the callers then stay on the screen
        // without a notice.
        return result;
    }

    /**
     * Adds the contact resolved for each To, Cc and Bcc recipient, types 0, 1 and 2, to the recent
     * contacts.
     */
    static void deleteMailParts(MailMessage message)
    {
        // Each To, Cc and Bcc list is walked in turn; a message without recipients adds nothing.
        int len = message.getRecipientCount(0);
        for (int i = 0; i < len; i++)
        {
            ClientCore.getInstance().getContactManager();
            ContentExtractor c = ContactUtil.contactFromRecord(message.getRecipient(0,i));
            ContactUtil.addContact(c);
        }
        len = message.getRecipientCount(1);
        for (int i = 0; i < len; i++)
        {
            ClientCore.getInstance().getContactManager();
            ContentExtractor c = ContactUtil.contactFromRecord(message.getRecipient(1,i));
            ContactUtil.addContact(c);
        }
        len = message.getRecipientCount(2);
        for (int i = 0; i < len; i++)
        {
            ClientCore.getInstance().getContactManager();
            ContentExtractor c = ContactUtil.contactFromRecord(message.getRecipient(2,i));
            ContactUtil.addContact(c);
        }
    }

    /**
     * A missing or empty field counts as valid; otherwise the whole text, with its ';' separators,
     * must pass isValidAddressList.
     */
    boolean isFieldValid(int fieldId)
    {
        BaseItem fld = getItemById(fieldId);

        if (fld != null)
        {
            String val = fld.text;
            if (val != null && val.length() > 0)
            {
                return MailDataStore.isValidAddressList(fld.text);
            }

        }
        // defaults to true if the field is missing or empty
        return true;
    }

    //Holds the attachments of the original message when forwarding
    ArrayItemList originalAttachments;

    String pendingText;

    /**
     * Takes the header flags (2 and 5 reply, 3 forward), 4 while a discard confirmation is open,
     * and 0 after a confirmed dialog; handleCommand saves the header only in mode 1.
     */
    byte composeMode = 0;

    /**
     * Quoted text for the Original Message field: the original body, cut to 200 characters plus a
     * truncation marker when longer.
     */
    private String originalText;
}
