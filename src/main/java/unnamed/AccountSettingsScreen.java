/*
 * Runs an account's settings area: a top menu with entries for settings, status and account
 * information, and a tabbed settings view whose email, folder and calendar pages are all built on
 * this same item list. Edits are held back, not written at once. commitPending reads the visible
 * page into pendingValues, keyed by AttributeKey and kept only where a value differs from the
 * account's stored one, and copies folder checkboxes into folderSync. On Save, validateInputs
 * checks the pending values against the service binding's limits, changed folder flags are saved,
 * and a calendar conflict may raise a dialog. saveChanges then hands the screen to SettingsApplier
 * on a new thread. The static pendingAction records which menu entry is open, and it steers the
 * Back, Save and dialog handling.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class AccountSettingsScreen extends ItemListScreen implements AttachmentSource, CallbackListener, SettingListener, EventHandler, CommandListener {
    /**
     * Day counts offered by the calendar "Today forward for" choice. A choice index picks the
     * value at that index, and a stored value is turned back into an index with indexOfValue.
     */
    private static final int[] forwardDaysValues = { 1, 7, 14, 30, 60, 90 };

    /**
     * Tracks which menu entry is open: 0 is the menu itself, 1 the settings tabs, 2 status and 3
     * account information. The Cancel handler also tests for -1. Because the field is static, all
     * instances share it, and each constructor resets it to 0.
     */
    private static int pendingAction;
    /**
     * Day counts for "Today backward for". The stored value is one more than the value shown:
     * storePendingIndex adds 1 and buildCalendarScreen subtracts 1, so choosing "5 days" stores 6.
     */
    private static final int[] backwardDaysValues = { 0, 1, 2, 5, 7 };
    /**
     * True while the folder tab shows one checkbox per folder instead of the four-way choice. It
     * is set when Custom is picked in onEvent and cleared by the first command in commandAction.
     */
    private boolean customFolders = false;

    private Account account;
    /**
     * Unsaved edits keyed by AttributeKey. loadValue reads this table before the stored value, so
     * rebuilt pages keep showing edits. rebuildScreen replaces it with an empty table.
     */
    private Hashtable pendingValues;
    private Record folderList;
    /**
     * Working copy of each folder's syncEnabled flag, at the same index as in folderList. Save
     * writes a flag back only where it differs from the folder's current one.
     */
    private boolean[] folderSync;
    /**
     * Parallel to itemCodes: getSelection finds an id here and returns the code at the same
     * position.
     */
    private int[] itemIds = null;
    private int[] itemCodes;
    /**
     * Kept as one instance so commandAction can recognise it by identity.
     */
    private final Command removeAccountCommand = new Command("Remove Account", Command.SCREEN, 2);

    public AccountSettingsScreen(Account acct) {
        super(ScreenController.getCurrentDisplayable());
        // Starts with one slot for the email tab; each enabled feature below adds one slot to both
        // arrays.
        int itemCount = 1;
        pendingAction = 0;
        this.account = acct;
        if (PlatformInfo.flags[5]) {
            itemCount++;
        }
        // Platform flag 3 enables the folder tab. syncEnabled is copied per folder so later edits
        // can be compared against it on Save.
        if (PlatformInfo.flags[3]) {
            itemCount++;
            MailDataStore store = this.account.getDataStore().getMailDataStore();
            this.folderList = store.folders;
            this.folderSync = new boolean[this.folderList.size()];
            for (int i = 0; this.folderList.size() > i; i++) {
                this.folderSync[i] = ((Folder) this.folderList.valueAt(i)).syncEnabled;
            }
        }
        // Service 257 is the one the status page lists as Calendar; when the account knows it, a
        // calendar slot is added.
        if (this.account.isServiceKnown((short) 257)) {
            itemCount++;
        }
        this.itemIds = new int[itemCount];
        this.itemCodes = new int[itemCount];
        // index ends on the last filled slot, so the calendar entry lands at slot 2 with folders
        // enabled and at slot 1 without. Example with flag 3 set, flag 5 clear and calendar known:
        // ids {0,1,3} and codes {11,22,7}.
        int index = 0;
        this.itemIds[0] = 0;
        this.itemCodes[0] = 11;
        if (PlatformInfo.flags[3]) {
            this.itemIds[1] = 1;
            this.itemCodes[1] = 22;
            index = 1;
        }
        if (this.account.isServiceKnown((short) 257)) {
            index++;
            this.itemIds[index] = 3;
            this.itemCodes[index] = 7;
        }
        setTitle("Settings");
        setCommandListener(this);
        // rebuildScreen overwrites the "Settings" title with the account name and builds the top
        // menu.
        rebuildScreen();
    }

    /**
     * Runs when a task submitted with this screen as callback ends, such as the full refresh in
     * handleCommand. It clears dialogs and notifies the core whatever the result code is.
     */
    public final void onResult(Task task, Z7Result code) {
        CommandScreen.clearDialogs();
        ClientCore2.getCoreInstance().onItemChanged(null, false);
    }

    /**
     * Linear search for the id, so the id must be present in itemIds. Example: with ids {0,1,3}
     * and id 3, the loop stops at i = 2 and returns {7}.
     */
    public final int[] getSelection(int id) {
        int i;
        for (i = 0; i < this.itemIds.length && this.itemIds[i] != id; i++) {
        }
        int[] sel = new int[]{this.itemCodes[i]};
        // A code of -1 defers to the superclass, which gets the position i rather than the id.
        if (sel[0] == -1) {
            return super.getSelection(i);
        }
        return sel;
    }

    /**
     * Returns to the top menu: drops pending edits, stops receiving setting-change callbacks and
     * forgets the tab container, so a later Save starts from nothing.
     */
    private void rebuildScreen() {
        this.pendingValues = new Hashtable();
        this.account.serviceBinding.removeListener(this);
        this.tabContainer = null;
        setTitle(this.account.accountName);
        // loadImage yields the shared placeholder when no locale-specific title image exists; in
        // that case the brand image is used instead.
        if (ImageUtil.loadImage(this.account.locale, "_title.png", false) == ImageUtil.placeholderImage) {
            setTitleIcon(UiUtil.getBrandTitleImage());
        } else {
            setTitleIcon(ImageUtil.loadImage(this.account.locale, "_title.png", false));
        }
        initialize();
        // Ids 1, 2 and 3 are the values onEvent compares the selected index against to open
        // settings, status and account information.
        WrappedTextItem beginItem = new WrappedTextItem(getContentWidth(), null, "What do you want to review?", -1);
        putItem(0, beginItem);
        beginItem = new WrappedTextItem(getContentWidth(), null, "Settings", 49);
        beginItem.setListener(this);
        putItem(1, beginItem);
        beginItem = new WrappedTextItem(getContentWidth(), null, "Status details", 24);
        beginItem.setListener(this);
        putItem(2, beginItem);
        beginItem = new WrappedTextItem(getContentWidth(), null, "Account Information", 3);
        beginItem.setListener(this);
        putItem(3, beginItem);
        clearCommands();
        addCommand(this.removeAccountCommand);
        addCommand(CommandScreen.cmdBack);
    }

    public final Account getAccount() {
        return this.account;
    }

    /**
     * Puts the pending edit into value[0] if one exists, or else the stored value. Rank -10001
     * becomes a Boolean that is true only when the service state is 1. When disabledFlag is given,
     * its slot receives bit 0 of the binding's flags for the key.
     */
    private void loadValue(AttributeKey key, Object[] value, boolean[] disabledFlag) {
        ServiceCache status = this.account.getServiceContent(key.id);
        value[0] = this.pendingValues.get(key);
        if (value[0] == null) {
            // subKey -10001 stands for the on/off state of the whole service
            if (key.rank != -10001) {
                value[0] = status.lookup(key.index, key.rank);
            } else {
                value[0] = DateUtils.toBooleanObject(this.account.getServiceState(key.id) == (byte) 1);
            }
        }
        if (disabledFlag != null) {
            disabledFlag[0] = (this.account.serviceBinding.getValue(key).flags & 1) != 0;
        }
    }

    /**
     * Returns the setting's high limit when one is set. Callers use only the length of its text as
     * a field's maximum length: a limit of 999 allows 3 characters, and with no limit the default
     * 50 allows 2.
     */
    private Object valueOrDefault(AttributeKey key, Object defaultValue) {
        SettingLimits bnd = this.account.serviceBinding.getSetting(key);
        if (bnd != null && bnd.highLimit != null) {
            return bnd.highLimit;
        }
        return defaultValue;
    }

    /**
     * Registers for setting changes so onSettingChanged can redraw this page. Item ids are 1 keep
     * days, 2 truncation, 12 only-to-me, 10 use signature, 7 signature and 11 reply-to. These ids
     * must match the pairs in commitPending case 0.
     */
    private void buildEmailSettings(boolean rebuild) {
        InputField input;
        CheckItem item;
        this.account.serviceBinding.addListener(this);
        setTitle("Email Settings");
        reset(rebuild);
        boolean[] disabledFlag = new boolean[1];
        Object[] value = new Object[1];
        // One key object is reused, with only rank changed before each load, so every load reads
        // the rank set just before it.
        AttributeKey key = new AttributeKey((short) 256, 0, 1);
        loadValue(key, value, disabledFlag);
        // Ranks 1 and 2 are cast to Integer here. A field is editable only when bit 0 of its
        // binding flags is clear.
        input = new InputField(getContentWidth(), "Keep messages for (days)", ((Integer) value[0]).toString(), 2, 2, -5, !disabledFlag[0]);
        input.maxLength = valueOrDefault(key, new Integer(0)).toString().length();
        putItem(1, input);
        key.rank = 2;
        loadValue(key, value, disabledFlag);
        input = new InputField(getContentWidth(), "Truncation limit (KB)", ((Integer) value[0]).toString(), 2, 2, -5, !disabledFlag[0]);
        input.maxLength = valueOrDefault(key, new Integer(50)).toString().length();
        putItem(2, input);
        key.rank = 11;
        loadValue(key, value, null);
        item = new CheckItem(getContentWidth(), "Only sync mails sent to me", ((Boolean) value[0]).booleanValue());
        item.setListener(this);
        putItem(12, item);
        key.rank = 7;
        loadValue(key, value, disabledFlag);
        // The signature pair appears only when the signature is on or can still be changed;
        // otherwise neither item is added.
        if ((Boolean) value[0] || !disabledFlag[0]) {
            BaseItem checkBox = new CheckItem(getContentWidth(), "Use signature", ((Boolean) value[0]).booleanValue(), !disabledFlag[0]);
            putItem(10, checkBox);
            key.rank = 6;
            loadValue(key, value, disabledFlag);
            // Appending to "" turns the value into a String for the field.
            input = new InputField(getContentWidth(), "Signature", new StringBuffer().append("").append((String) value[0]).toString(), 2, 0, -5, !disabledFlag[0]);
            putItem(7, input);
        }
        // The reply-to field is shown only when the account supports "reply-to" on the email
        // service. Its listener lets onEvent check the address as it is edited.
        if (this.account.isFeatureSupported("reply-to", (short) 256)) {
            key.rank = -3;
            loadValue(key, value, disabledFlag);
            input = new InputField(getContentWidth(), "When people 'reply' to an email sent from this account, what email address would you like used?", (String) value[0], 1, 1, -5, !disabledFlag[0]);
            input.setListener(this);
            putItem(11, input);
        }
        clearCommands();
        addCommand(CommandScreen.cmdSave);
        addCommand(CommandScreen.cmdBack);
    }

    /**
     * Builds the status page fresh each time: connection state, a message for the account status,
     * and one line per service. It ends with log, refresh and back commands.
     */
    private void buildStatusScreen() {
        String text;
        boolean isRegistered = ClientCore.getConnection().isConnected();
        setTitle("Status details");
        initialize();
        StringBuffer statusText = new StringBuffer();
        byte state = ClientCore.getConnection().getState();
        statusText.append("Status").append(" ");
        // Connection states 0 and 3 read as Disconnected. State 2 reads as Connected only when the
        // account's endpointState is 1. Any other state adds no word.
        switch (state) {
            case 0:
            case 3:
                statusText.append("Disconnected");
                break;
            case 1:
                statusText.append("Registering");
                break;
            case 2:
                if (this.account.endpointState != 1) {
                    statusText.append("Disconnected");
                    break;
                }
                statusText.append("Connected");
                break;
            default:
                break;
        }
        statusText.append(' ');
        // When the connection is not up, endpoint state 2 is passed to the icon lookup instead of
        // the account's own.
        WrappedTextItem textItem = new WrappedTextItem(getContentWidth(), null, statusText.toString(), ImageUtil.statusIconIndex(this.account.accountStatus, isRegistered ? this.account.endpointState : (byte) 2, this.account.getServiceStates()));
        putItem(0, textItem);
        // Account statuses 4, 6 and 7 each get a message; any other status leaves the text item
        // empty.
        switch (this.account.accountStatus) {
            case (byte) 4:
                text = MessageFormatter.formatTemplate("Authentication failed to {0}", new String[]{this.account.accountName});
                break;
            case (byte) 6:
                text = "Account subscription expired. Contact your service provider to renew.";
                break;
            case (byte) 7:
                text = StringTable.getErrorText(new StringBuffer().append(ResultCode.MAIL_MOVE).append("").toString());
                break;
            default:
                text = "";
                break;
        }
        putItem(1, new WrappedTextItem(getContentWidth(), null, text, -1));
        StringBuffer services = new StringBuffer();
        this.account.appendServiceStatus(services, (short) 256, "Email", true);
        this.account.appendServiceStatus(services, (short) 257, "Calendar", this.account.hasValidCalendar());
        this.account.appendServiceStatus(services, (short) 261, "Contact search", false);
        putItem(2, new WrappedTextItem(getContentWidth(), "Services:", services.toString(), -1));
        clearCommands();
        addCommand(CommandScreen.cmdViewLog);
        addCommand(CommandScreen.cmdSendLog);
        addCommand(CommandScreen.cmdRefresh);
        addCommand(CommandScreen.cmdBack);
    }

    /**
     * Redraws the status page only while it is the open entry; showNotify calls this so returning
     * to the screen shows current state.
     */
    public final void refreshStatus() {
        if (pendingAction == 2) {
            buildStatusScreen();
            UiController.flushSink();
        }
    }

    /**
     * Has two modes. In custom mode it shows one checkbox per eligible folder and returns.
     * Otherwise it shows a four-way choice stored as email rank 4.
     */
    private void buildFolderScreen(boolean rebuild) {
        this.account.serviceBinding.addListener(this);
        setTitle("Email Folders");
        reset(rebuild);
        putItem(0, new WrappedTextItem(getContentWidth(), null, "Which folders do you want synced?", -1));
        if (this.customFolders) {
            for (int i = 0; i < this.folderSync.length; i++) {
                Folder folder = (Folder) this.folderList.valueAt(i);
                // Folders of kinds 2, 3, 4 and 5 get no checkbox. Boxes are added in folder order,
                // so the k-th box shown belongs to the k-th eligible folder, which commitPending
                // relies on.
                if (folder.kind != (byte) 2 && folder.kind != (byte) 5 && folder.kind != (byte) 4 && folder.kind != (byte) 3) {
                    BaseItem item = new CheckItem(getContentWidth(), folder.getName(), this.folderSync[i]);
                    // A kind 1 folder still gets a checkbox, but no listener is attached to it.
                    if (folder.kind != (byte) 1) {
                        item.setListener(this);
                    }
                    putItem(i + 1, item);
                }
            }
            return;
        }
        // The label order must match commitPending's mapping: 0 selects kind 1 folders, 1 adds
        // folders with syncFlags 1, 2 selects all folders, and 3 keeps the current flags.
        String[] labels = new String[]{"Inbox only", "??wholeInbox??", "All folders", "Custom"};
        AttributeKey key = new AttributeKey((short) 256, 0, 4);
        Object[] value = new Object[1];
        loadValue(key, value, null);
        ChoiceItem folderChoice = new ChoiceItem(null, labels, getContentWidth(), (short) 4, ((Integer) value[0]).intValue());
        folderChoice.setListener(this);
        putItem(1, folderChoice);
        putItem(2, new WrappedTextItem(getContentWidth(), null, "You can read messages only in these folders, although you can file messages into your other folders.", -1));
    }

    /**
     * Its ids are 1 sync, 3 reminders, 5 forward and 6 backward, matching the storePending calls
     * in commitPending case 3.
     */
    private void buildCalendarScreen(boolean rebuild) {
        this.account.serviceBinding.addListener(this);
        reset(rebuild);
        setTitle("Calendar");
        int itemWidth = getContentWidth();
        Object[] activeValue = new Object[1];
        // Rank -10001 reads the calendar service's on/off state rather than a content entry.
        AttributeKey key = new AttributeKey((short) 257, 0, -10001);
        loadValue(key, activeValue, null);
        CheckItem checkItem = new CheckItem(itemWidth, "Sync calendar?", ((Boolean) activeValue[0]).booleanValue());
        checkItem.setListener(this);
        putItem(1, checkItem);
        // The reminders box appears only when sync is on, whether that state is pending or stored.
        if (((Boolean) activeValue[0]).booleanValue()) {
            key.rank = -1;
            loadValue(key, activeValue, null);
            CheckItem reminderItem = new CheckItem(itemWidth, "Enable Reminders", ((Boolean) activeValue[0]).booleanValue());
            putItem(3, reminderItem);
        }
        WrappedTextItem below = new WrappedTextItem(itemWidth, null, "How much data do you want on your device?", -1);
        putItem(4, below);
        String[] alternatives = labelsForDays(forwardDaysValues);
        key.rank = -2;
        loadValue(key, activeValue, null);
        // indexOfValue gives -1 when the stored day count is not in the list.
        int initialForwardValue = indexOfValue(forwardDaysValues, ((Integer) activeValue[0]).intValue());
        ChoiceItem forwardChoice = new ChoiceItem("Today forward for", alternatives, itemWidth, (short) 4, initialForwardValue);
        forwardChoice.autoSelect = true;
        forwardChoice.setListener(this);
        putItem(5, forwardChoice);
        alternatives = labelsForDays(backwardDaysValues);
        key.rank = 1;
        loadValue(key, activeValue, null);
        // The stored backward value is one more than the day count shown: stored 6 becomes 5,
        // which is index 3, labelled "5 days".
        int initialBackwardValue = indexOfValue(backwardDaysValues, ((Integer) activeValue[0]).intValue() - 1);
        ChoiceItem backwardChoice = new ChoiceItem("Today backward for", alternatives, itemWidth, (short) 4, initialBackwardValue);
        backwardChoice.autoSelect = true;
        backwardChoice.setListener(this);
        putItem(6, backwardChoice);
    }

    /**
     * Scans from the end, so with duplicates the last match wins. Returns -1 when there is no
     * match.
     */
    private static int indexOfValue(int[] values, int value) {
        int i = values.length;
        while (true) {
            i--;
            if (i < 0) {
                return -1;
            }
            if (values[i] == value) {
                return i;
            }
        }
    }

    /**
     * Fills from the last index down. Values 0 and 1 get fixed text; other values go through the
     * template. Example: {1,7} gives {"1 day","7 days"}.
     */
    private static String[] labelsForDays(int[] values) {
        String[] result = new String[values.length];
        int i = result.length;
        while (true) {
            i--;
            if (i < 0) {
                return result;
            }
            switch (values[i]) {
                case 0:
                    result[i] = "0 days";
                    break;
                case 1:
                    result[i] = "1 day";
                    break;
                default:
                    result[i] = MessageFormatter.formatTemplate("{0} days", new String[]{Integer.toString(values[i])});
                    break;
            }
        }
    }

    /**
     * Handles answers to this screen's dialogs. For the primary command it checks in this order:
     * remove-account confirmation, calendar move (userData is an Account), refresh from the status
     * page, and discarding edits.
     */
    public final void handleCommand(Command action, InfoDialog dialog) {
        Object userData = dialog.getUserData();
        if (action == dialog.primaryCommand) {
            // extraHeight is set to 3 by the remove command and marks the removal confirmation.
            if (this.extraHeight == 3) {
                dialog.showDialog();
                TaskScheduler.submitLogout(this.account);
                CommandScreen.showMessage(MessageFormatter.formatTemplate("Removing account '{0}'...", new String[]{this.account.accountName}), 128, null);
                // Returns before the hide at the end of the method.
                this.extraHeight = 0;
                return;
            } else if (userData instanceof Account) {
                Account.enableCalendar((Account) userData, false);
                saveChanges();
            } else if (pendingAction == 2) {
                String msg = "REFRESH DATA";
                Log.info(msg);
                // The full refresh runs with this screen as callback, so onResult clears the wait
                // dialog when it ends.
                CommandScreen.showInfoDialog(new InfoDialog("Please Wait...", 256, TaskScheduler.submitFullRefresh(this.account, this)));
            } else if (pendingAction == 1 || pendingAction == 3) {
                if (dialog.isDontShowAgainChecked()) {
                    dialog.saveDismissed();
                }
                rebuildScreen();
                selectById(pendingAction);
                pendingAction = 0;
                Z7Socrates.setCurrent(this);
                UiController.flushSink();
            }
        } else if (userData instanceof Account) {
            AttributeKey cKey = new AttributeKey((short) 257, 0, -1);
            this.pendingValues.remove(cKey);
            cKey.rank = -10001;
            this.pendingValues.remove(cKey);
            saveChanges();
        }
        this.extraHeight = 0;
        CommandScreen.hideInfoDialog(dialog);
    }

    /**
     * On the menu it opens the chosen entry. Inside the settings tabs it reacts to folder choice,
     * calendar checkbox and reply-to edits.
     */
    public final void onEvent(ItemListScreen src, BaseItem item, int eventId) {
        setTitleIcon((Image) null);
        if (pendingAction == 0) {
            // Account status 4 is the one shown as authentication failure; event 8 on it opens
            // account setup instead of an entry.
            if (eventId == 8 && this.account.accountStatus == (byte) 4) {
                Z7Socrates.setCurrent(new AccountSetupScreen(this.account.address, this.account));
            } else if ((pendingAction = getSelectedIndex()) == 1) {
                // Every tab uses this screen as its content. Tab ids 0, 1 and 3 are the anchor
                // values that onSelectionChanged and commitPending switch on.
                TabScreen tScr = new TabScreen();
                tScr.setCommandListener(this);
                tScr.setTitle(new StringBuffer().append(this.account.accountName).append(" ").append("Settings").toString());
                tScr.addTab(0, this);
                if (PlatformInfo.flags[3]) {
                    tScr.addTab(1, this);
                }
                if (this.account.isServiceKnown((short) 257)) {
                    tScr.addTab(3, this);
                }
                // Setting anchor to 0 first makes onSelectionChanged see no change of tab, so the
                // email page is built with rebuild false.
                this.anchor = 0;
                Z7Socrates.setCurrent(tScr);
                onSelectionChanged(0, true);
            } else if (pendingAction == 3) {
                int maxEmails;
                setTitle("Account Information");
                initialize();
                // Email content rank 18 holds the inbox's message limit; when it is absent, 100 is
                // assumed. The notice appears only below 500.
                Integer mailCount = (Integer) this.account.getServiceContent((short) 256).lookup(0, 18);
                if (mailCount != null) {
                    maxEmails = mailCount.intValue();
                } else {
                    maxEmails = 100;
                }
                if (maxEmails < 500) {
                    putItem(0, new WrappedTextItem(getContentWidth(), null, MessageFormatter.formatTemplate("This inbox can contain up to {0} of your most recent messages.", new String[]{new StringBuffer().append("").append(maxEmails).toString()}), -1));
                }
                // Save reads the nickname back as item 1 and requires it to be non-empty after
                // trimming.
                InputField comp = new NicknameField(this, getContentWidth(), "Account Nickname", this.account.accountName, 2, 0, -5, true);
                comp.maxLength = 16;
                putItem(1, comp);
                // The label is "Email Address" when the host is a valid address, or else the
                // localized user-name label.
                String userLabel = DateUtils.isValidEmail(this.account.host) ? "Email Address" : StringTable.getStringOrDefault("credentials_page.lb.user_name", this.account.locale, "User Name");
                putItem(2, new InputField(getContentWidth(), userLabel, this.account.host, 2, 524288, -5, false));
                if (this.account.errorCode == 0 || this.account.errorCode == 1) {
                    putItem(3, new InputField(getContentWidth(), "Connector ID", this.account.userAgent, 2, 0, -5, false));
                }
                clearCommands();
                addCommand(CommandScreen.cmdSave);
                addCommand(CommandScreen.cmdBack);
                // The anchor becomes itemIds[0], which is 0, the email tab id.
                this.anchor = this.itemIds[0];
            } else if (pendingAction == 2) {
                buildStatusScreen();
            }
        } else if (PlatformInfo.flags[3] && this.anchor == 1 && (item instanceof ChoiceItem)) {
            int choice = ((ChoiceItem) item).getSelectedIndex();
            if (eventId == 8) {
                AttributeKey key = new AttributeKey((short) 256, 0, 4);
                this.pendingValues.put(key, new Integer(choice));
                if (choice != 3 || ((ChoiceItem) item).expanded) {
                    return;
                }
                this.customFolders = true;
                buildFolderScreen(true);
            }
        } else if (this.anchor == 3 && eventId == 8) {
            if (item instanceof CheckItem) {
                boolean syncCalendar = ((CheckItem) getItemById(1)).checked;
                AttributeKey syncKey = new AttributeKey((short) 257, 0, -10001);
                if (syncCalendar != this.account.hasValidCalendar()) {
                    storePending((short) 257, 0, -10001, 1);
                    syncKey.rank = -1;
                    Object[] reminder = new Object[1];
                    loadValue(syncKey, reminder, null);
                    this.pendingValues.put(syncKey, reminder[0]);
                } else {
                    this.pendingValues.remove(syncKey);
                    syncKey.rank = -1;
                    this.pendingValues.remove(syncKey);
                }
                buildCalendarScreen(true);
                UiController.flushSink();
            }
        } else if (item != null && item == getItemById(11) && eventId == -1) {
            InputField tfe = (InputField) getItemById(11);
            String value = tfe.value;
            if (value.length() > 0 && !DateUtils.isValidEmail(value)) {
                CommandScreen.showMessage("Check Email Address", 4096, null);
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // While the custom folder list is shown, any command saves the checkboxes and returns to
        // the folder choice, with choice 3 (custom) pending.
        if (PlatformInfo.flags[3] && this.customFolders) {
            commitPending();
            AttributeKey key = new AttributeKey((short) 256, 0, 4);
            this.pendingValues.put(key, new Integer(3));
            this.customFolders = false;
            buildFolderScreen(true);
        } else if (command == CommandScreen.cmdBack) {
            if (pendingAction == 0 || pendingAction == 2) {
                if (pendingAction != 0) {
                    rebuildScreen();
                    selectById(pendingAction);
                    pendingAction = 0;
                    return;
                }
                MainSettingsScreen toHelp = new MainSettingsScreen();
                toHelp.setDisplayable(((ItemListScreen) handleLeftSoftKey()).handleLeftSoftKey());
                Z7Socrates.setCurrent(toHelp);
            } else {
                CommandScreen.showMessage("Any changes made will be discarded, Continue?", 8, this);
            }
        } else if (command == CommandScreen.cmdSave) {
            int selected;
            // Account information saves only the nickname, and only when it changed; the code then
            // falls through to the common save below.
            if (pendingAction == 3) {
                String val = getItemById(1).value.trim();
                if (val.length() == 0) {
                    CommandScreen.showMessage("Please enter a nickname for this account.", 4096, null);
                    return;
                }
                if (!this.account.accountName.equals(val)) {
                    this.account.accountName = val;
                    ClientCore.getStore().saveAccount(this.account);
                }
            } else {
                // Edits on the visible tab are captured before validation; validateInputs shows
                // its own message when it fails.
                commitPending();
                if (!validateInputs()) {
                    return;
                }
                Object[] folderVal = new Object[1];
                // loadValue prefers the pending reply-to value. A non-empty address that fails the
                // check stops the save and moves focus to field 11 on the email tab.
                loadValue(new AttributeKey((short) 256, 0, -3), folderVal, null);
                if (!(folderVal[0] == null || !(folderVal[0] instanceof String) || ((String) folderVal[0]).trim().length() <= 0 || DateUtils.isValidEmail((String) folderVal[0]))) {
                    CommandScreen.showInfoDialog(new InfoDialog("The email address is invalid. Please provide a valid email address.", 4096));
                    this.tabContainer.selectTabById(0);
                    selectById(11);
                    return;
                } else if (PlatformInfo.flags[3]) {
                    // Writes back each eligible folder whose flag changed and saves each one
                    // separately.
                    for (selected = 0; selected < this.folderList.size(); selected++) {
                        Folder folder = (Folder) this.folderList.valueAt(selected);
                        Log.info(new StringBuffer().append("Checking folder:").append(folder.getName()).append(" ").append(this.folderSync[selected]).toString());
                        if (folder.kind != (byte) 2 && folder.kind != (byte) 5 && folder.kind != (byte) 4 && folder.kind != (byte) 3 && folder.syncEnabled != this.folderSync[selected]) {
                            Log.info(new StringBuffer().append("Saving new sync for folder:").append(folder.getName()).append(" ").append(this.folderSync[selected]).toString());
                            folder.syncEnabled = this.folderSync[selected];
                            this.account.getDataStore().getMailDataStore().saveFolder(folder);
                        }
                    }
                }
            }
            try {
                AttributeKey key = new AttributeKey((short) 257, 0, -1);
                Object activationObj = this.pendingValues.get(key);
                // A pending reminders value of true triggers a session refresh before saving.
                if (activationObj == null ? false : ((Boolean) activationObj).booleanValue()) {
                    Session.getInstance().refresh(false);
                }
                key.rank = -10001;
                Object cPending = this.pendingValues.get(key);
                // A conflict exists only when calendar sync is pending as on and another account
                // is the last one syncing. The dialog then takes over, and handleCommand finishes
                // the save.
                Account calendarAccount = cPending == null ? null : (!((Boolean) cPending).booleanValue() || (calendarAccount = ClientCore.getDataStore().findLastSyncingAccount()) == null || calendarAccount.equals(this.account)) ? null : calendarAccount;
                if (calendarAccount != null) {
                    InfoDialog dialog = new InfoDialog(MessageFormatter.formatTemplate("The calendar can only sync to one account. Do you really want to sync the calendar to '{0}' instead of '{1}'?", new String[]{this.account.accountName, calendarAccount.accountName}), 32);
                    dialog.setUserData(calendarAccount);
                    dialog.setListener(this);
                    CommandScreen.showInfoDialog(dialog);
                    return;
                }
                saveChanges();
            } catch (Exception e) {
                CommandScreen.showMessage("Connection failed.", 4096, null);
            }
        } else if (command == CommandScreen.cmdViewLog) {
            LogScreen.open();
        } else if (command == CommandScreen.cmdSendLog) {
            // The progress dialog has no commands so it cannot be dismissed. Flushing first lets
            // it draw before LogSender starts on its own thread.
            InfoDialog progress = new InfoDialog("Please Wait...", 256, null);
            progress.setCommands((Command) null, (Command) null);
            CommandScreen.showInfoDialog(progress);
            UiController.flushSink();
            DateUtils.startThread(new LogSender(this));
        } else if (command == CommandScreen.cmdRefresh) {
            // The answer arrives in handleCommand, which starts the refresh while pendingAction is
            // 2.
            CommandScreen.showMessage(MessageFormatter.formatTemplate("This process will clear the data on your device. Any changes that have not been sent to the server, including items in your outbox will be lost. Do you want to refresh your data?", new String[]{this.account.accountName}), 32, this);
        } else if (command != CommandScreen.cmdOk) {
            if (command == CommandScreen.cmdCancel) {
                // Cancel acts only when pendingAction is -1: it clears the account's syncing flag
                // and returns to the menu with Settings selected.
                if (pendingAction == -1) {
                    this.account.syncing = false;
                    pendingAction = 0;
                    rebuildScreen();
                    selectById(1);
                    Z7Socrates.setCurrent(this);
                }
            } else if (command == this.removeAccountCommand) {
                this.extraHeight = 3;
                CommandScreen.showMessage(MessageFormatter.formatTemplate("Are you sure you want to remove the account '{0}'?", new String[]{this.account.accountName}), 32, this);
            } else {
                Z7Socrates.setCurrent(handleLeftSoftKey());
            }
        }
    }

    /**
     * Stops setting-change callbacks so updates made while applying do not rebuild the page, then
     * runs SettingsApplier on a new thread with this screen.
     */
    private void saveChanges() {
        this.account.serviceBinding.removeListener(this);
        DateUtils.startThread(new SettingsApplier(this));
    }

    /**
     * For each pending key it puts the pending value into the binding's SettingValue and asks
     * getSettings for a verdict. A TOO_HIGH or TOO_LOW result on rank 1, 2 or 6 shows a message
     * and fails. Example: truncation 500 with high limit 100 shows "Value for 'Truncation limit
     * (KB)' must be less than 100.".
     */
    private boolean validateInputs() {
        Enumeration en = this.pendingValues.keys();
        while (en.hasMoreElements()) {
            AttributeKey key = (AttributeKey) en.nextElement();
            SettingValue val = this.account.serviceBinding.getValue(key);
            val.value = this.pendingValues.get(key);
            SettingLimits bnd = this.account.serviceBinding.getSetting(key);
            Z7Result resultCode = this.account.serviceBinding.getSettings(val);
            Object limit = null;
            String errText = null;
            if (resultCode == Z7Result.TOO_HIGH) {
                errText = "Value for '{0}' must be less than {1}.";
                limit = bnd.highLimit;
            } else if (resultCode == Z7Result.TOO_LOW) {
                errText = "Value for '{0}' must be more than {1}.";
                limit = bnd.lowLimit;
            }
            if (limit != null) {
                String itemName = null;
                switch (val.rank) {
                    case 1:
                        itemName = "Keep messages";
                        break;
                    case 2:
                        itemName = "Truncation limit (KB)";
                        break;
                    case 6:
                        itemName = "Signature";
                        break;
                }
                if (itemName != null) {
                    CommandScreen.showMessage(MessageFormatter.formatTemplate(errText, new String[]{itemName, limit.toString()}), 512, null);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares the stored value with the item's current value: equal values remove the pending
     * entry and different ones store it. If either is null, nothing changes. Example: keep days
     * stored as 7 with the field at 14 stores Integer 14.
     */
    private void storePending(short service, int instance, int subKey, int uiItem) {
        Object value;
        if (subKey != -10001) {
            value = this.account.getServiceContent(service).fetchValue(0, subKey);
        } else {
            value = DateUtils.toBooleanObject(this.account.getServiceState(service) == (byte) 1);
        }
        Object selected = readItemValue(uiItem);
        if (!(value == null || selected == null)) {
            Log.warn(new StringBuffer().append("Store pending value? ").append(!value.equals(selected)).append(" local:").append(value).append(" set:").append(selected).toString());
            AttributeKey key = new AttributeKey(service, 0, subKey);
            if (value.equals(selected)) {
                this.pendingValues.remove(key);
            } else {
                this.pendingValues.put(key, selected);
            }
        }
    }

    /**
     * Maps the choice index to a day count plus deltaDays. With no selection the index is -1, the
     * array access throws, and the method returns without storing. Example: backward index 2 gives
     * 2 + 1 = 3.
     */
    private void storePendingIndex(int subKey, int uiItem, int[] choiceValues, int deltaDays) {
        Object value = this.account.getServiceContent((short) 257).fetchValue(0, subKey);
        ChoiceItem choiceItem = (ChoiceItem) getItemById(uiItem);
        int selected;
        try {
            selected = choiceValues[choiceItem.getSelectedIndex()] + deltaDays;
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return;
        }
        if (value != null) {
            int current = ((Integer) value).intValue();
            Log.warn(new StringBuffer().append("Store pending value? ").append(current != selected).append(" local:").append(current).append(" set:").append(selected).toString());
            AttributeKey key = new AttributeKey((short) 257, 0, subKey);
            if (current == selected) {
                this.pendingValues.remove(key);
            } else {
                this.pendingValues.put(key, new Integer(selected));
            }
        }
    }

    /**
     * Text fields of kind -5 with input-type bit 2 set are parsed as Integer, and unparsable text
     * gives 0. Kinds -3 and -2 give a date. Checkboxes give BoolValue constants. Any other item
     * type gives null.
     */
    private Object readItemValue(int id) {
        BaseItem item = getItemById(id);
        if (item instanceof InputField) {
            switch (((InputField) item).getKind()) {
                case -5:
                    if ((((InputField) item).getInputType() & 2) != 0) {
                        try {
                            return Integer.valueOf(item.value);
                        } catch (NumberFormatException e) {
                            return new Integer(0);
                        }
                    }
                    return item.value;
                case -3:
                case -2:
                    return ((InputField) item).getDateValue();
                default:
                    return item.value;
            }
        } else if (item instanceof CheckItem) {
            if (((CheckItem) item).checked) {
                return BoolValue.TRUE;
            }
            return BoolValue.FALSE;
        } else {
            return null;
        }
    }

    /**
     * Captures the page for the current anchor. Each email and calendar call pairs a content rank
     * with the item id its builder used.
     */
    private void commitPending() {
        switch (this.anchor) {
            case 0:
                storePending((short) 256, 0, 1, 1);
                storePending((short) 256, 0, 2, 2);
                storePending((short) 256, 0, 11, 12);
                storePending((short) 256, 0, 7, 10);
                storePending((short) 256, 0, 6, 7);
                storePending((short) 256, 0, -3, 11);
                break;
            case 1:
                if (PlatformInfo.flags[3]) {
                    Log.info("Folders pretab");
                    if (this.customFolders) {
                        // items exist only for the folders that are not skipped
                        int baseIdx = 0;
                        for (int j = 0; j < this.folderSync.length; j++) {
                            Folder folder = (Folder) this.folderList.valueAt(j);
                            if (this.customFolders) {
                                if (!(folder.kind == (byte) 2 || folder.kind == (byte) 5 || folder.kind == (byte) 4 || folder.kind == (byte) 3)) {
                                    this.folderSync[j] = ((CheckItem) getItemAt((j + 1) - baseIdx)).checked;
                                } else {
                                    baseIdx++;
                                }
                            }
                        }
                        break;
                    }
                    // In choice mode the flags are recomputed from the chosen option. Choice 3
                    // leaves them as they are, and skipped kinds are never touched.
                    ChoiceItem folderChoice = (ChoiceItem) getItemAt(1);
                    for (int j = 0; j < this.folderSync.length; j++) {
                        Folder f = (Folder) this.folderList.valueAt(j);
                        if (!(f.kind == (byte) 2 || f.kind == (byte) 5 || f.kind == (byte) 4 || f.kind == (byte) 3)) {
                            switch (folderChoice.getSelectedIndex()) {
                                case 0:
                                    this.folderSync[j] = f.kind == (byte) 1;
                                    break;
                                case 1:
                                    this.folderSync[j] = f.syncFlags == (byte) 1 || f.kind == (byte) 1;
                                    break;
                                case 2:
                                    this.folderSync[j] = true;
                                    break;
                                case 3:
                                    break;
                                default:
                                    this.folderSync[j] = false;
                                    break;
                            }
                        }
                    }
                }
                break;
            case 3:
                if (this.account.isServiceKnown((short) 257)) {
                    storePending((short) 257, 0, -10001, 1);
                    storePending((short) 257, 0, -1, 3);
                    // The backward choice uses delta 1, because its stored value is one more than
                    // the day count shown.
                    storePendingIndex(-2, 5, forwardDaysValues, 0);
                    storePendingIndex(1, 6, backwardDaysValues, 1);
                    break;
                }
                break;
        }
        UiController.flushSink();
    }

    /**
     * Only tab changes count. While settings are open, the tab being left is captured before
     * anchor moves, and firstTime becomes the rebuild flag for the page builder.
     */
    public final void onSelectionChanged(int newId, boolean tab) {
        if (tab) {
            if (pendingAction == 1) {
                commitPending();
            }
            boolean firstTime = this.anchor != newId;
            this.anchor = newId;
            switch (this.anchor) {
                case 0:
                    buildEmailSettings(firstTime);
                    break;
                case 1:
                    if (PlatformInfo.flags[3]) {
                        buildFolderScreen(firstTime);
                        break;
                    }
                    break;
                case 3:
                    if (this.account.isServiceKnown((short) 257)) {
                        buildCalendarScreen(firstTime);
                        break;
                    }
                    break;
            }
            UiController.flushSink();
        }
    }

    /**
     * Acts only while settings are open. It returns when both bits of bit 0 match and the changed
     * value differs from its pending edit. Otherwise it drops the pending edit for disableKey and
     * redraws the current tab.
     */
    public final void onSettingChanged(AttributeKey disableKey, AttributeKey changedKey) {
        if (pendingAction == 1) {
            commitPending();
            if (!(changedKey instanceof SettingValue) || !(disableKey instanceof SettingValue)) {
                return;
            }
            SettingValue disableSv;
            int currentlyDisabled = ((SettingValue) disableKey).flags & 1;
            if (currentlyDisabled == (((SettingValue) changedKey).flags & 1)) {
                disableSv = (SettingValue) changedKey;
                if (!disableSv.value.equals(this.pendingValues.get(changedKey))) {
                    return;
                }
            }
            this.pendingValues.remove(disableKey);
            switch (this.anchor) {
                case 0:
                    buildEmailSettings(false);
                    break;
                case 1:
                    buildFolderScreen(false);
                    break;
                case 3:
                    buildCalendarScreen(false);
                    break;
            }
            UiController.flushSink();
        }
    }

    /**
     * Refreshes the status page each time this screen becomes visible.
     */
    public final void showNotify() {
        super.showNotify();
        refreshStatus();
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Static accessors give other classes in the package access to the account and pending table.
     */
    static Account getAccountOf(AccountSettingsScreen s) {
        return s.account;
    }

    static Hashtable getPendingValuesOf(AccountSettingsScreen s) {
        return s.pendingValues;
    }

    /**
     * True for service 257 with subKey 0.
     */
    static boolean isCalendarSyncKey(AccountSettingsScreen screen, short service, int subKey) {
        return service == (short) 257 && subKey == 0;
    }

    /**
     * True only for id 0 with rank 1 or 2.
     */
    static boolean isSyncDaysKey(AccountSettingsScreen screen, AttributeKey key) {
        if (key.id != (short) 0) {
            return false;
        }
        switch (key.rank) {
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Drops the screen's pending table and returns null; pending reads then have no table until
     * rebuildScreen creates a new one.
     */
    static Hashtable clearPendingValuesOf(AccountSettingsScreen s, Hashtable table) {
        s.pendingValues = null;
        return null;
    }
}
