/*
 * A settings screen that runs in one of three states: the account list, a pick list of connector
 * records grouped by level, and a list of subconnectors for one chosen connector. rebuildScreen
 * fills the list for the current state and level, buildRoot and showSubConnectors build the
 * connector lists, and commandAction and onEvent change state or level and rebuild. The fields
 * state, level, selected, savedIndex and excluded are shared by all of these, and the item ids set
 * while building (status at 0, spacer at 1, accounts from 2, header-shifted connectors) are the
 * same ids that the handlers later read back through the selection index.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class MainSettingsScreen extends ItemListScreen implements EventHandler, CommandListener {

    /**
     * Level of service/phone set being displayed
     */
    private int level = 1;

    /**
     * Bundle containing all Connector Records (i.e. service sets)
     */
    private Bundle accounts;

    /**
     * Number of connectors shown at the current level.
     */
    private int count;

    /**
     * Currently selected service set
     */
    private Record selected;

    /**
     * Screen state (account list, connector list, subconnector list)
     */
    int state = 0;

    /**
     * Selection index saved in the account list; restored by rebuildScreen().
     */
    private int savedIndex = 0;

    /**
     * Whether the only account is an exclusive one.
     */
    private boolean excluded = false;

    // Screen states
    private static final int STATE_PICK = 0;
    /**
     * Connector pick list, possibly across several levels; it needs a non-null accounts bundle.
     */
    private static final int STATE_MULTIPICK = 1;
    /**
     * Subconnector list of the record held in selected; it is built only by showSubConnectors, not
     * by rebuildScreen.
     */
    private static final int STATE_SUBCONNINST = 2;

    /**
     * Back command of the account list, kept apart from cmdBack; commandAction handles both the
     * same way.
     */
    private final Command backCommand = new Command("Back", Command.BACK, 1);

    /**
     * Create a new instance of this Settings screen.
     */
    public MainSettingsScreen() {
        // Starts on the account list with no connector bundle, which is only read in the connector
        // states.
        this(STATE_PICK, null);
    }

    /**
     * Create a new instance of this Settings screen.
     * @param accounts Connector records to pick from.
     */
    public MainSettingsScreen(Bundle accounts) {
        // Starts on the connector pick list at level 1, showing the given connector records.
        this(STATE_MULTIPICK, accounts);
    }

    /**
     * Create a new instance of this Settings screen.
     * 
     * @param state Selection level
     * @param accounts Connector records to pick from.
     */
    private MainSettingsScreen(int state, Bundle accounts) {
        super(ScreenController.getCurrentDisplayable());

        Z7Socrates.getPlatform();

        this.state = state;
        this.accounts = accounts;
        // The listener is set before the first build, so the commands added by rebuildScreen
        // already reach commandAction.
        setCommandListener(this);
        rebuildScreen();
    }

    /**
     * Build a set of items for the current account list level.
     */
    private void buildRoot() {
        initialize();
        clearCommands();
        int itemIndex = 0;
        // Only level 1 has the header item at index 0, which pushes its connectors to index 1
        // onward; recordAtSelection starts its counter at 1 for the same reason.
        if (level == 1) {
            putItem(0, new WrappedTextItem(getContentWidth(), null, "Get email from:", -1));
            itemIndex++;
        }

        this.count = 0;

        for (Enumerator en = accounts.enumerate(); en.hasNext();) {
            Record rec = (Record) en.next();
            // Field 39 holds a record's level; a record without it reads as -1 and so never
            // appears at any level.
            if (level == rec.getInt(39, -1)) {
                BaseItem item = null;
                this.count++;
                String profile = null;

                // When field 10 (default 1) is 0 or 3, the profile falls back to "work" if field
                // 49 is missing; for other values it stays null, and getIconId then decides the
                // icon.
                if (rec.getInt(10, 1) == 0
                        || rec.getInt(10, 1) == 3) {
                    if (rec.getString(49, null) == null) {
                        profile = "work";
                    } else {
                        profile = rec.getString(49, null);
                    }
                } else {
                    profile = rec.getString(49, null);
                }

                String desrc = rec.getString(11, null);
                int img = StringTable.getIconId(profile);
                // An unknown profile (-1) and the generic icon both end up as the generic icon id
                // with the 0xf0000 bits set.
                if (img == -1 || img == StringTable.getIconId("generic_isp.png")) {
                    img = StringTable.getIconId("generic_isp.png") | 0xf0000;
                }

                item = new WrappedTextItem(getContentWidth(), null, desrc, img);
                item.record = rec;
                item.addCommand(cmdNext);
                item.setListener(this);
                putItem(itemIndex, item);

                itemIndex++;
            }
        }

        // The More item is added only at level 1 and only when some records sit at other levels.
        // For example, with 5 records of which 3 are at level 1, the items are header 0 and
        // connectors 1 to 3, and More gets id 5; consumesKey expects it to be the last item.
        if (accounts.size() > count && level == 1) {
            int img = StringTable.getIconId("boxes.png");
            final WrappedTextItem moreitem = new WrappedTextItem(getContentWidth(), null, "More Email Providers", img);
            moreitem.setListener(this);
            putItem(itemIndex + 1, moreitem);
        }

        // Back appears once any account exists or the list is below level 1; otherwise Exit is the
        // only way out.
        if (ClientCore.getStore().getAccountCount() > 0 || level > 1) {
            addCommand(cmdBack);
        } else {
            addCommand(cmdExit);
        }
    }

    /**
     * Substitute in subconnector records as the source of available services.
     *
     * @param rec Selected records (parent of subconnectors)
     */
    private void showSubConnectors(Record rec) {
        clearCommands();
        selected = rec;
        // Switching state here means Back in commandAction returns to the pick list and onEvent
        // handles the check list events.
        state = STATE_SUBCONNINST;

        Log.info("Subconnector selection " + rec);

        initialize();
        // Add a title icon based on the parent connector.
        if (rec.getString(49, null) != null) {
            setTitleIcon(ImageUtil.loadImage(rec.getString(49, null), "_title.png", false));
        } else {
            setTitleIcon(ImageUtil.loadImage("work", "_title.png", false));
        }
        setTitle(rec.getString(11, null));

        // Create [multi] pick list and add as item.
        String[] list = null;
        boolean[] hasMore = null;
        int size = 0;
        int count = 0;
        // Field 63 holds the subconnector bundle; callers reach this method only when that field
        // is non-null.
        Bundle cl = (Bundle) rec.get(63);
        Enumerator en = cl.enumerate();

        // One extra slot holds the "Sign up now" entry after the children. For 2 children, list is
        // [c0, c1, "Sign up now"] and hasMore is [true, false, false], because only the first
        // child is flagged.
        list = new String[cl.size() + 1];
        hasMore = new boolean[cl.size() + 1];
        while (en.hasNext()) {
            Record child = (Record) en.next();
            list[count] = child.getString(11, null);
            hasMore[count] = count == 0;
            count++;
        }
        list[list.length - 1] = "Sign up now";
        hasMore[hasMore.length - 1] = false;

        size = getContentWidth();

        CheckableList testText = new CheckableList(list, hasMore,
                                                                                   size, 3);
        testText.setListener(this);
        putItem(0, testText);

        // Item 1 holds explanatory text, which onEvent replaces as the check list selection
        // changes.
        putItem(1, new WrappedTextItem(size, null, "My corporate Exchange Server allows Outlook Web Access.", -1));

        clearCommands();
        addCommand(cmdNext);
        addCommand(cmdBack);

        setProgress(3, 2);

    }

    /**
     * Return status text for display at the top of the current screen.
     *
     * @return The account's current status.
     */
    private static String statusText() {
        String txtStatus = null;

        // Connection state 2 shows "Connected"; any other value shows a message chosen by the
        // connect-state reason below.
        byte state = ClientCore.getConnection().getState();
        if (state == 2) {
            txtStatus = "Connected";
        } else {
            // A one-element array carries the single {0} argument for
            // MessageFormatter.formatTemplate.
            String[] nextConnectionTimeMsg = new String[1];
            int reason = ClientCore.getConnection().getConnectState();
            String msg = null;
            switch (reason) {
                case 0:
                    msg = "Paused since: {0}";
                    break;
                case 1:
                    msg = "Quiet time: low power";
                    break;
                case 2:
                    msg = "Quiet time: roaming";
                    break;
                // Reason 3 shows the day name as well as the time of the next connect, while
                // reason 4 shows only the time.
                case 3: {
                    java.util.Date nextConnect = ConnectionManager.getNextConnectTime();
                    nextConnectionTimeMsg[0] = new String(DateFormatter.getInstance().getDayName(nextConnect) + " " + DateFormatter.getInstance().formatTime(nextConnect, false));
                    msg = MessageFormatter.formatTemplate("Quiet time until {0}", nextConnectionTimeMsg);
                    break;
                }
                case 4: {
                    java.util.Date d = ConnectionManager.getNextConnectTime();
                    nextConnectionTimeMsg[0] = DateFormatter.getInstance().formatTime(d, false);
                    msg = MessageFormatter.formatTemplate("Quiet time until {0}", nextConnectionTimeMsg);
                    break;
                }
                case 5:
                    msg = "Idle";
                    break;
                // Any other reason shows the last disconnect time: just the time if it falls on
                // the current day in the default zone, else a short date plus the time.
                default: {
                    java.util.Date d = new Date(ClientCore.getConnection().getLastDisconnectTime());
                    Date now = new Date(System.currentTimeMillis());
                    if (DateUtils.isSameDay(now, d, DateUtils.defaultZone())) {
                        nextConnectionTimeMsg[0] = DateFormatter.getInstance().formatTime(d, false);
                    } else {
                        nextConnectionTimeMsg[0] = new String(DateFormatter.getInstance().formatShortDate(d) + " " + DateFormatter.getInstance().formatTime(d, false));
                    }
                    msg = MessageFormatter.formatTemplate("Last connected: {0}", nextConnectionTimeMsg);
                    break;
                }
            }
            txtStatus = msg;
        }
        return txtStatus;
    }

    /**
     * Update the status text and the status icon of every account.
     */
    public final synchronized void refreshStatus() {
        // Only the account list carries the status item and the per-account items at the ids used
        // below.
        if (state != STATE_PICK) {
            // refreshing only in the account list
            return;
        }

        byte _state = ClientCore.getConnection().getState();

        String newStatus = statusText();
        putItem(0, new WrappedTextItem(getContentWidth(), null, newStatus, -1, font));

        Bundle acct = ClientCore.getStore().getAccounts();
        for (int i = 0; i < acct.size(); i++) {
            Account ac = (Account) acct.get(i);
            // Account i sits at item id i+2, after the status item and the spacer; this relies on
            // the account list being the same as at the last rebuild.
            WrappedTextItem item = (WrappedTextItem) getItemById(i + 2);
            // While the connection state is 3 or 0, the fixed value 2 is passed in place of each
            // account's endpoint state.
            item.setRightIcon(ImageUtil.statusIconIndex(ac.accountStatus, 
                                                        (_state != 3 && _state != 0)
                                                            ? ac.endpointState : (byte) 2,
                                                        ac.getServiceStates()));
        }
        UiController.flushSink();
    }

    /**
     * Refresh the current screen.
     */
    public synchronized final void rebuildScreen() {
        setTitleIcon(UiUtil.getBrandTitleImage());
        switch (state) {
            case STATE_PICK: {
                setSubtitle("Settings");
                MainSettingsScreen screen = this;

                screen.initialize();
                screen.clearCommands();

                // Add status icon and text
                String newStatus = statusText();
                byte _state = ClientCore.getConnection().getState();
                // The status text goes at item 0 and a blank item at 1, so accounts start at id 2;
                // refreshStatus, commandAction and onEvent all subtract or add 2 to match.
                screen.putItem(0, new WrappedTextItem(screen.getContentWidth(), null, newStatus, -1, font));
                screen.putItem(1, new BaseItem(screen.getContentWidth()));

                Bundle acct = ClientCore.getStore().getAccounts();
                int iter = 0;
                int numaccounts = acct.size();
                for (iter = 0; iter < numaccounts; iter++) {
                    Account ac = (Account) acct.get(iter);
                    int disposition = 0;
                    // Accounts whose locale maps to the generic icon get a slot assigned when
                    // syncMode is 0. Their syncMode is then shifted into bits 16 and up of the
                    // icon id.
                    disposition = StringTable.getIconId(((Account) ac).locale);
                    if (disposition == StringTable.getIconId("generic_isp.png")) {
                        if (((Account) ac).syncMode == 0) {
                            UiUtil.assignSlot(acct, (Account) ac);
                        }

                        disposition |= ((Account) ac).syncMode << 16;
                    }

                    WrappedTextItem item = new WrappedTextItem(screen.getContentWidth(), null, ((Account) ac).accountName, (int) (disposition));
                    item.setRightIcon(ImageUtil.statusIconIndex(ac.accountStatus, (_state != 3 && _state != 0) ? ac.endpointState : (byte) 2, ac.getServiceStates()));
                    item.setListener(screen);
                    item.addCommand(cmdManageAccount);
                    screen.putItem(iter + 2, item);
                }

                // Add Account button if under three accounts and the only account is not exclusive.
                iter++;
                // An account list is exclusive only when exactly one account exists and it has its
                // service flag set; then no Add Account item is offered.
                screen.excluded = numaccounts == 1 && ((Account) acct.get(0)).isServiceFlagSet();
                Log.info("Count: " + numaccounts + " excl: " + screen.excluded);
                if (!screen.excluded && numaccounts < 3) {
                    WrappedTextItem _new = new WrappedTextItem(screen.getContentWidth(), null, "Add Account", 1);
                    _new.setListener(screen);
                    screen.putItem(iter + 2, _new);
                }

                screen.addCommand(MainSettingsScreen.cmdCheckUpgrade);
                screen.addCommand(MainSettingsScreen.cmdAbout);
                screen.addCommand(MainSettingsScreen.cmdGeneralSettings);
                screen.addCommand(MainSettingsScreen.cmdHelp);

                if (numaccounts > 0) {
                    addCommand(backCommand);
                } else {
                    screen.addCommand(MainSettingsScreen.cmdExit);
                }

                // Restores the selection that commandAction or onEvent saved before leaving the
                // account list.
                screen.selectById(screen.savedIndex);
                UiController.flushSink();
                break;
            }
            case STATE_MULTIPICK:
                setSubtitle((String) null);

                buildRoot();
                // Any other state, including the subconnector list, only logs an error and leaves
                // the items as they are.
                setProgress(3, 2);
                break;
            default:
                Log.error("SettingsDisplay.initState: Bad state " + state);
        }
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (state == STATE_PICK) {
            // The account list selection is saved before any command runs, so a later rebuild can
            // restore it.
            savedIndex = super.getSelectedId();
        }

        if (cmd == cmdBack || cmd == backCommand) {
            // Back climbs connector levels in MULTIPICK, then steps from MULTIPICK to the account
            // list, and from SUBCONNINST to MULTIPICK.
            if (level > 1 && state == STATE_MULTIPICK) {
                level--;
                rebuildScreen();
            } else if (state == STATE_MULTIPICK) {
                state = STATE_PICK;
                rebuildScreen();
            } else if (state == STATE_SUBCONNINST) {
                state = STATE_MULTIPICK;
                rebuildScreen();
            } else {
                // Back from the account list leaves this screen by notifying ClientCore instead of
                // rebuilding.
                ClientCore.getInstance().onItemChanged(null, false);
            }

        } else if (cmd == cmdExit) {
            extraHeight = 4;
            CommandScreen.showAlert(DateLabels.getExitMessage(), 1, null);

        } else if (cmd == cmdNext) {
            if (state == STATE_SUBCONNINST) {
                // Item 0 is the check list built by showSubConnectors, so its index lines up with
                // the children in field 63.
                Bundle cl = (Bundle) selected.get(63);
                CheckableList edit = (CheckableList) getItemById(0);
                int sel = edit.getSelectedIndex();

                // The copy drops field 63 so the child list is not carried along, then merges the
                // chosen child's fields. If "Sign up now" is chosen, sel equals cl.size(), so the
                // parent is passed on without any child merged.
                Record clonedRecord = (Record) selected.copy();
                clonedRecord.remove(63);
                if (cl.size() > sel) {
                    clonedRecord.putAll((Record) cl.get(sel)); // add subconnector to selected connector
                }
                Log.info("selected connector = " + clonedRecord);
                Z7Socrates.setCurrent(new AccountSetupScreen(clonedRecord, false));

            } else {
                // A connector with subconnectors opens the subconnector list first; otherwise
                // account setup starts with the record directly.
                Record show = recordAtSelection();
                if (show.get(63) != null) {
                    Log.info("Has subConnectors");
                    showSubConnectors(show);
                } else {
                    Z7Socrates.setCurrent(new AccountSetupScreen(show, false));
                }
            }

        } else if (cmd == cmdHelp) {
            UiUtil.openHelp("help");
        } else if (cmd == cmdInfo) {

        } else if (cmd == cmdGeneralSettings) {
            // One SettingsScreen serves all five tab ids and also listens to the tab screen's
            // commands; tab 1 is selected before it is shown.
            TabScreen settdisplay = new TabScreen();
            SettingsScreen edit = new SettingsScreen(settdisplay);
            settdisplay.addTab(1, edit);
            settdisplay.addTab(2, edit);
            settdisplay.addTab(3, edit);
            settdisplay.addTab(5, edit);
            settdisplay.addTab(4, edit);
    
            edit.onSelectionChanged(1, true);
            settdisplay.setCommandListener(edit);
            Z7Socrates.setCurrent(settdisplay);

        } else if (cmd == cmdAbout) {

            MainSettingsScreen display = this;
            TextViewer aboutScreen = new TextViewer(true);
            aboutScreen.setTitle("System Acme");
            StringBuffer sb = new StringBuffer();

            sb.append("System Acme").append('\n');
            sb.append("def_acme").append('\n');
            sb.append("7.3(alpha)").append('\n');
            sb.append("Build Number:").append('\n');
            sb.append("18.31.7863[0]").append('\n');
            sb.append("18.31.7863[0]").append('\n');
            sb.append("Tech Address:").append(' ').append(ClientCore.getAppStorage().getLocalAddress()).append('\n')
                    .append('\n');
            sb.append("\u00A9 2000-2009 Acme Corp. and its licensors. All rights reserved.");
            sb.append('\n');

            aboutScreen.setText(sb.toString(), false);
            // The viewer's commands come back to this screen, where cmdOk shows it again.
            aboutScreen.addCommand(cmdOk);
            aboutScreen.setCommandListener(display);
            Z7Socrates.setCurrent(aboutScreen);

        } else if (cmd == cmdManageAccount) {
            // Bring up per-account settings page.
            Z7Socrates.setCurrent(new AccountSettingsScreen((Account) ClientCore.getStore().getAccounts().get(getSelectedIndex() - 2)));
        } else if (cmd == cmdCheckUpgrade) {
            // The returned action id is handed to the dialog so it can follow the upgrade check it
            // shows.
            int action = TaskScheduler.submitUpgradeCheck(true, true, UiController.uiListener);
            CommandScreen.showDialog(new InfoDialog("Checking for upgrade...", 256, action));
        } else if (cmd == cmdOk) {
            Z7Socrates.setCurrent(this);
        }

        // Every command, including those that only change commands or state, ends by flushing the
        // UI sink.
        UiController.flushSink();
    }

    /**
     * Update the Next or Manage Account command for the current selection.
     * 
     * @param keyCode key code of the pressed key
     * @return always false
     */
    public final boolean consumesKey(int keyCode) {

        // While a dialog is shown, the command set is left alone.
        if (CommandScreen.hasDialogs()) {
            return false;
        }

        if (state == STATE_MULTIPICK) {
            // At level 1 the More item is placed last, and Next is removed while the last item is
            // selected.
            if ((getSelectedIndex() == (getItemCount() - 1)) && (level == 1)) {
                removeCommand(cmdNext);
            } else {
                addCommand(cmdNext);
            }
        } else {
            if (state == STATE_PICK) {
                // Uses the same rule as rebuildScreen for whether the last item is Add Account,
                // which takes no Manage Account command.
                if ((!excluded) && (getSelectedIndex() == (getItemCount() - 1))
                        && (ClientCore.getStore().getAccountCount() < 3)) {
                    removeCommand(cmdManageAccount);
                } else {
                    addCommand(cmdManageAccount);
                }
            }

        }
        // Always returns false, so the key is still handled by the rest of the screen.
        return false;
    }

    /**
     * Handle an item event for the current screen state.
     */
    public final void onEvent(ItemListScreen screen, BaseItem item, int type) {
        Log.info("Element Clicked");
        // Type 8 is the click event, as the subconnector branch below also notes.
        if (state == STATE_PICK && type == 8) {
            savedIndex = super.getSelectedId();
            // Add Account is told apart by its text; any other clicked item is treated as an
            // account at selected index minus 2.
            if (item.text.equals("Add Account")) {
                // Without free storage only an alert is shown and no profile sync is submitted.
                if (AccountList.hasFreeStorage()) {
                    int actID = TaskScheduler.submitProfileSync();
                    CommandScreen.showDialog(new InfoDialog("Connecting...", 256, actID));
                } else {
                    CommandScreen.showAlert("There is not enough free storage space to create an account. Please free up space and try again.", 8192, null);
                }
            } else {
                Account acct = (Account) ClientCore.getStore().getAccounts().get(getSelectedIndex() - 2);
                Z7Socrates.setCurrent(new AccountSettingsScreen(acct));
            }
        } else  if (state == STATE_MULTIPICK && type == 8) {
            // Clicking More moves one level down; since More only exists at level 1, level goes
            // from 1 to 2 here.
            if (item.text.equals("More Email Providers")) {
                level++;
                rebuildScreen();
            } else {
                commandAction(cmdNext, this);
            }
        } else if (state == STATE_SUBCONNINST) {
            // reset signup screen text whenever selection changes.
            int c2 = selected.getInt(10, 1);

            // Event types 1 and 6 from the check list each replace item 1 with a different
            // explanation, and a click acts as Next.
            if (type == 1) {
                String str = null;
                if (c2 == 2) {
                    str = "I want System Acme to access my work email and contacts on this device.";
                } else {
                    str = "My corporate Exchange Server allows Outlook Web Access.";
                }
                putItem(1, new WrappedTextItem(getContentWidth(), null, str, -1));
            } else if (type == 6) {
                String str = null;
                if (c2 == 2) {
                    str = "I have installed the Acme on my PC or my administrator sent me an email inviting me to use Acme.";
                } else {
                    str = "I want System Acme to access my work email and contacts on this device.";
                }
                putItem(1, new WrappedTextItem(getContentWidth(), null, str, -1));
            } else if (type == 8) { // EVENT_CLICKED
                commandAction(cmdNext, this);
            }
        }
    }

    /**
     * Return the current selected conn.
     * 
     * @return the current selected conn.
     */
    private Record recordAtSelection() {
        Enumerator en = accounts.enumerate();
        // Counter starts at the index of the first connector: 1 below the level 1 header, 0 at
        // other levels. For example, at level 1 a selected index of 2 returns the second record at
        // level 1.
        int counter = this.level == 1 ? 1 : 0;
        Record rec = null;

        while (en.hasNext()) {
            rec = (Record) en.next();

            if (rec.getInt(39, -1) != this.level) {
                continue;
            }

            if (counter == getSelectedIndex()) {
                return rec;
            }
            counter++;
        }
        // If no record at this level matches, the last record enumerated is returned, whatever its
        // level; an empty bundle gives null.
        return rec;
    }

    /**
     * @see Displayable
     */
    public final void showNotify() {
        super.showNotify();
        // The status is refreshed each time the screen is shown again, for example on returning
        // from a sub screen; outside the account list this does nothing.
        refreshStatus();
    }
}
