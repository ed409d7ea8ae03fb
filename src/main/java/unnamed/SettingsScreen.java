/*
 * Presents a paged settings editor over the first account's service settings and, on save, writes
 * the edits to every account that has each setting. Each page builder reads through loadSetting,
 * which prefers unsaved edits in pendingValues over stored values. collectPageValues copies the
 * visible page back into pendingValues before any page switch, rebuild or save. Save checks the
 * access-control fields, then either passes each pending key to handler notification or queues it
 * in a service cache, submitting those caches in one batch. Leaving by save, confirmed discard or
 * any other command removes the two listeners added by the constructor and the Alerts page.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Item ids given to putItem and getItemById are shared by the page builders, collectPageValues,
 * storeSetting and onEvent, so an id changed in one place must change in all of them.
 */
public final class SettingsScreen
extends ItemListScreen
implements AttachmentSource, CallbackListener, SettingListener, EventHandler, CommandListener {
    /**
     * Unsaved edits keyed by AttributeKey; loadSetting reads them before stored values and save
     * drains them. storeSetting removes a key when the edit matches the stored value, so a
     * reverted edit is not sent.
     */
    private Hashtable pendingValues;
    /**
     * Last number typed or normalized on the General page, kept across page switches so a rebuilt
     * page shows the edit rather than the saved number.
     */
    private String phoneNumber = "";
    /**
     * Support-page checkbox state, held here instead of in pendingValues and written to client
     * setting 12 on save.
     */
    private boolean autoCloseEnabled;
    /**
     * Receives each page's title through setTitle.
     */
    private TabScreen owner2;
    /**
     * True only inside the save block of commandAction; onSettingChanged returns at once while it
     * is set, so the page is not rebuilt mid-save.
     */
    private boolean saving = false;

    /**
     * Registers for setting changes, and the Alerts page for the first account's; every exit path
     * must unregister from both.
     */
    public SettingsScreen(TabScreen settingsModel) {
        super(ScreenController.getCurrentDisplayable());
        Z7Socrates.getPlatform();
        this.owner2 = settingsModel;
        Preferences.getInstance().addListener(this);
        this.pendingValues = new Hashtable();
        Boolean autoClose = (Boolean)ClientCore.getInstance().getSetting(12);
        // A missing setting 12 leaves auto-close on.
        this.autoCloseEnabled = autoClose != null ? autoClose.booleanValue() : true;
        this.setCommandListener(this);
        this.addCommand(CommandScreen.cmdBack);
        this.addCommand(CommandScreen.cmdSave);
        // The screen opens showing General page content without changing anchor.
        this.buildGeneralPage(true);
    }

    /**
     * Returns a fixed one-element id array for pages 1 to 5 and leaves other page numbers to the
     * superclass.
     */
    public final int[] getSelection(int page) {
        int[] itemIds;
        switch (page) {
            case 1: {
                itemIds = new int[]{10};
                break;
            }
            case 2: {
                itemIds = new int[]{43};
                break;
            }
            case 3: {
                itemIds = new int[]{24};
                break;
            }
            case 4: {
                itemIds = new int[]{0};
                break;
            }
            case 5: {
                itemIds = new int[]{49};
                break;
            }
            default: {
                itemIds = super.getSelection(page);
                break;
            }
        }
        return itemIds;
    }

    /**
     * Adds this as a listener on the first account's service binding each time it runs;
     * commandAction and handleCommand remove it when the screen is left.
     */
    private void buildAlertsPage(boolean pageChanged) {
        this.owner2.setTitle("Alerts and Notif's");
        Bundle bundle = ClientCore.getStore().getAccounts();
        Account account = (Account)bundle.get(0);
        account.serviceBinding.addListener(this);
        this.reset(pageChanged);
        boolean[] readOnly = new boolean[1];
        Object[] values = new Object[1];
        AttributeKey attributeKey = new AttributeKey((short)256, 0, 1);
        this.loadSetting(attributeKey, values, readOnly);
        this.putItem(27, new WrappedTextItem(this.getContentWidth(), null, "How do you want your device to notify you when a new email arrives?", -1));
        // Rank -1 holds the new-mail mask, bit 4 beep, 2 blink, 1 vibrate; for example 5 checks
        // Beep and Vibrate and clears Blinking screen. collectPageValues rebuilds the same mask
        // from items 29 to 31.
        attributeKey.rank = -1;
        this.loadSetting(attributeKey, values, null);
        int n = (Integer)values[0];
        CheckItem beepItem = new CheckItem(this.getContentWidth(), "Beep", (n & 4) != 0);
        beepItem.setListener(this);
        this.putItem(29, beepItem);
        CheckItem blinkItem = new CheckItem(this.getContentWidth(), "Blinking screen", (n & 2) != 0);
        blinkItem.setListener(this);
        this.putItem(30, blinkItem);
        CheckItem vibrateItem = new CheckItem(this.getContentWidth(), "Vibrate", (n & 1) != 0);
        vibrateItem.setListener(this);
        this.putItem(31, vibrateItem);
        this.putItem(28, new WrappedTextItem(this.getContentWidth(), null, "How do you want your device to remind you of an appointment?", -1));
        // The reminder mask uses higher bits, 8 visual, 0x10 beep, 0x20 vibrate, so 0x28 checks
        // Visual Reminder and Vibrate.
        this.loadSetting(new AttributeKey((short)257, 0, -3), values, null);
        n = (Integer)values[0];
        CheckItem visualReminderItem = new CheckItem(this.getContentWidth(), "Visual Reminder", (n & 8) != 0);
        beepItem.setListener(this);
        this.putItem(41, visualReminderItem);
        CheckItem reminderBeepItem = new CheckItem(this.getContentWidth(), "Beep", (n & 0x10) != 0);
        blinkItem.setListener(this);
        this.putItem(42, reminderBeepItem);
        CheckItem reminderVibrateItem = new CheckItem(this.getContentWidth(), "Vibrate", (n & 0x20) != 0);
        vibrateItem.setListener(this);
        this.putItem(43, reminderVibrateItem);
    }

    private void buildGeneralPage(boolean pageChanged) {
        this.owner2.setTitle("General");
        this.reset(pageChanged);
        // Only an empty number is refilled from setting 5, so an unsaved edit survives rebuilds of
        // this page.
        if (this.phoneNumber.length() == 0) {
            this.phoneNumber = (String)ClientCore.getInstance().getSetting(5);
        }
        BaseItem phoneItem = new InputField(this.getContentWidth(), "The phone number of the device is", this.phoneNumber, 2, 3, -5, false);
        phoneItem.setListener(this);
        this.putItem(0, phoneItem);
        BaseItem quickResponsesItem = new WrappedTextItem(this.getContentWidth(), null, "Quick responses", -1);
        // Events from items 5 and 6 are handled in onEvent, which opens the quick responses and
        // barred senders screens.
        quickResponsesItem.setListener(this);
        this.putItem(5, quickResponsesItem);
        BaseItem barredSendersItem = new WrappedTextItem(this.getContentWidth(), "Do not deliver email from", "", -1);
        barredSendersItem.setEnabled(true);
        barredSendersItem.setListener(this);
        this.putItem(6, barredSendersItem);
        boolean[] readOnly = new boolean[1];
        Object[] values = new Object[1];
        // A stored 0 means the dialog is on, so the box is checked for 0; collectPageValues writes
        // 0 when checked and 1 otherwise.
        this.loadSetting(new AttributeKey((short)0, 0, -1), values, readOnly);
        CheckItem resetConfirmItem = new CheckItem(this.getContentWidth(), "Reset confirmation dialog", ((Integer)values[0]).intValue() == 0);
        resetConfirmItem.setListener(this);
        this.putItem(8, resetConfirmItem);
    }

    private void buildQuietTimePage(boolean pageChanged) {
        Log.debug("INIT quiet time settings");
        this.owner2.setTitle("Quiet Time");
        int n = this.getContentWidth();
        boolean[] readOnly = new boolean[1];
        AttributeKey attributeKey = new AttributeKey((short)0, 0, 3);
        Object[] values = new Object[1];
        this.reset(pageChanged);
        this.putItem(15, new WrappedTextItem(n, null, "Switch to manual Check Mail", -1));
        // nightHours holds minutes after midnight for the start and end fields.
        int[] nightHours = new int[2];
        // nights, weekends, roaming
        boolean[] quietFlags = new boolean[]{true, false, false};
        boolean[] quietReadOnly = new boolean[1];
        Object[] quietValues = new Object[1];
        AttributeKey quietKey = new AttributeKey((short)0, 0, 21);
        this.loadSetting(quietKey, quietValues, null);
        // A missing flag reads as false.
        quietFlags[0] = quietValues[0] == null ? false : ((Boolean)quietValues[0]).booleanValue();
        // quietKey is reused with a new rank per lookup: 21 nights, 22 weekends, 4 and 3 night
        // start and end, 6 and 5 weekend start and end, 2 roaming.
        quietKey.rank = 22;
        this.loadSetting(quietKey, quietValues, null);
        quietFlags[1] = quietValues[0] == null ? false : ((Boolean)quietValues[0]).booleanValue();
        quietKey.rank = 4;
        this.loadSetting(quietKey, quietValues, quietReadOnly);
        int nightStart = UiUtil.minutesOfDay((Date)quietValues[0]);
        nightHours[0] = nightStart;
        quietKey.rank = 3;
        this.loadSetting(quietKey, quietValues, quietReadOnly);
        int nightEnd = UiUtil.minutesOfDay((Date)quietValues[0]);
        nightHours[1] = nightEnd;
        // Equal start and end, for example both 1320 for 22:00, make the night window empty, so
        // Nights shows off whatever rank 21 holds.
        if (nightEnd == nightStart) {
            quietFlags[0] = false;
        }
        quietKey.rank = 6;
        this.loadSetting(quietKey, quietValues, quietReadOnly);
        int weekendStart = UiUtil.minutesOfDay((Date)quietValues[0]);
        quietKey.rank = 5;
        this.loadSetting(quietKey, quietValues, quietReadOnly);
        int weekendEnd = UiUtil.minutesOfDay((Date)quietValues[0]);
        // a weekend window one minute long (also across midnight) marks weekends as quiet
        if (weekendEnd - weekendStart == 1 || weekendEnd == 0 && weekendStart == 1439) {
            quietFlags[1] = true;
        }
        quietKey.rank = 2;
        this.loadSetting(quietKey, quietValues, quietReadOnly);
        // Rank 2 is the inverse of the When Roaming box; storeSetting flips item 18 back before
        // comparing.
        quietFlags[2] = !(Boolean)quietValues[0];
        BaseItem nightsItem = new CheckItem(n, "Nights", quietFlags[0], true);
        CheckItem weekendsItem = new CheckItem(n, "Weekends", quietFlags[1], true);
        nightsItem.setListener(this);
        weekendsItem.setListener(this);
        this.putItem(16, nightsItem);
        this.putItem(17, weekendsItem);
        BaseItem spacer = new BaseItem(n);
        // The same spacer instance is placed under ids 25, 19 and 22.
        this.putItem(25, spacer);
        attributeKey.rank = 1;
        this.loadSetting(attributeKey, values, null);
        // Item 33 is the push toggle for rank 1; collectPageValues stores it back under that rank.
        this.putItem(33, new CheckItem(this.getContentWidth(), "Enable Real Time push of messages?", ((Boolean)values[0]).booleanValue()));
        // The roaming box exists only when PlatformInfo.roaming is set, and collectPageValues
        // checks the same flag before reading item 18.
        if (PlatformInfo.roaming) {
            this.putItem(18, new CheckItem(n, "When Roaming", quietFlags[2], true));
        }
        this.putItem(19, spacer);
        // The hour fields start enabled only when Nights is on; onEvent toggles them with the box.
        this.putItem(20, new InputField(n, "Night Hours Start", nightHours[0], quietFlags[0]));
        this.putItem(21, new InputField(n, "Night Hours End", nightHours[1], quietFlags[0]));
        this.putItem(22, spacer);
        this.putItem(23, new WrappedTextItem(n, null, "Which days are weekends?", -1));
        attributeKey.rank = 7;
        this.loadSetting(attributeKey, values, readOnly);
        String[] days = new String[]{"Saturday", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday"};
        // Rank 7 holds the workday mask, of which only the low byte is used.
        byte workdayMask = (byte)((Short)values[0]).shortValue();
        // a cleared bit marks a weekend day; Saturday is bit 0x40, Sunday bit 1, Monday bit 2 and so on
        boolean[] weekendDays = new boolean[7];
        // For example 0x3E has the Saturday and Sunday bits clear and Monday to Friday set, so
        // only Saturday and Sunday are checked.
        weekendDays[0] = (workdayMask & 0x40) == 0;
        weekendDays[1] = (workdayMask & 1) == 0;
        weekendDays[2] = (workdayMask & 2) == 0;
        weekendDays[3] = (workdayMask & 4) == 0;
        weekendDays[4] = (workdayMask & 8) == 0;
        weekendDays[5] = (workdayMask & 0x10) == 0;
        weekendDays[6] = (workdayMask & 0x20) == 0;
        CheckableList dayList = new CheckableList(days, weekendDays, n, 2);
        // The day list follows the Weekends box, matching the toggle in onEvent.
        if (!weekendsItem.checked) {
            dayList.setEnabled(false);
        }
        dayList.setSelectedIndex(-1);
        this.putItem(24, dayList);
    }

    private void buildSupportPage(boolean pageChanged) {
        this.owner2.setTitle("Support Tools");
        this.reset(pageChanged);
        // Item 4 reflects autoCloseEnabled, which collectPageValues updates from it on this page.
        this.putItem(4, new CheckItem(this.getContentWidth(), "Close client after starting it automatically if no user activity.", this.autoCloseEnabled));
        Object[] values = new Object[1];
        boolean[] readOnly = new boolean[1];
        AttributeKey attributeKey = new AttributeKey((short)0, 0, 14);
        String[] levels = new String[]{"Fatal Error", "Error", "Warning", "Info", "Debug", "Trace", "Fine Trace"};
        this.loadSetting(attributeKey, values, readOnly);
        // Stored levels are one-based; values above 7 are clamped to 7, then one is subtracted for
        // the list index, so 5 selects Debug and 9 selects Fine Trace. storeSetting adds the one
        // back.
        int level = ((Short)values[0]).shortValue();
        if (level > levels.length) {
            level = (byte)levels.length;
        }
        level--;
        // The choice is editable only when the level setting is not read-only.
        this.putItem(9, new ChoiceItem("Log Level", levels, this.getContentWidth(), (short)5, level, !readOnly[0]));
        attributeKey.rank = 8;
        this.loadSetting(attributeKey, values, readOnly);
        this.putItem(10, new CheckItem(this.getContentWidth(), "Allow support to see log files?", ((Boolean)values[0]).booleanValue(), !readOnly[0]));
    }

    /**
     * Back only asks for confirmation, whose answer arrives in handleCommand. Save and every other
     * command end by removing both listeners and showing the result of handleLeftSoftKey, unless
     * the lock check fails.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == CommandScreen.cmdBack) {
            CommandScreen.showAlertWithFlags("Any changes made will be discarded, Continue?", 8, this);
            return;
        }
        if (command == CommandScreen.cmdSave) {
            this.saving = true;
            try {
                // The visible page is collected first so the check and the loop below see its
                // edits.
                this.collectPageValues();
                Object[] values = new Object[1];
                // Because loadSetting prefers pendingValues, the lock check uses the edited
                // access-control state, pin and timeout rather than the stored ones.
                this.loadSetting(new AttributeKey((short)0, 0, 9), values, new boolean[1]);
                boolean valid = false;
                if ((Boolean)values[0]) {
                    Object[] lockValues = new Object[1];
                    AttributeKey lockKey = new AttributeKey((short)0, 0, -2);
                    this.loadSetting(lockKey, lockValues, new boolean[1]);
                    String pin = (String)lockValues[0];
                    lockKey.rank = 13;
                    this.loadSetting(lockKey, lockValues, new boolean[1]);
                    short minLength = (Short)lockValues[0];
                    lockKey.rank = 11;
                    this.loadSetting(lockKey, lockValues, new boolean[1]);
                    short timeout = (Short)lockValues[0];
                    // Checks run in order: empty pin, short pin, timeout range. For example pin 12
                    // with minimum length 4 fails the second, and a timeout of 0, which
                    // measureItemsBefore also returns for unparsable text, fails the third.
                    if (pin == null || pin.length() == 0) {
                        CommandScreen.showAlertWithFlags("A password must be provided when the lock is enabled. Currently there is no password set.", 4096, null);
                    } else if (pin.length() < minLength) {
                        CommandScreen.showAlertWithFlags("The password does not meet the minimum length criterion", 4096, null);
                    } else if (timeout >= 1 && timeout <= 999) {
                        valid = true;
                    } else {
                        CommandScreen.showAlertWithFlags("Invalid inactivity time specified. The value must be between 1-999 minutes.", 4096, null);
                    }
                    // On failure the Access Control page is shown and the method returns before
                    // removing listeners, so the user stays here with the edits still pending.
                    if (!valid) {
                        this.onSelectionChanged(4, true);
                        UiController.flushSink();
                        return;
                    }
                }
                // mediators collects each distinct ServiceCache that received queued values, so
                // each is submitted once.
                Vector mediators = new Vector();
                Enumeration keys = this.pendingValues.keys();
                while (keys.hasMoreElements()) {
                    // A new account enumeration is made per key because the inner loop consumes
                    // it.
                    Enumerator accounts = ClientCore.getStore().getAccounts().enumerate();
                    AttributeKey attributeKey = (AttributeKey)keys.nextElement();
                    Object value = this.pendingValues.get(attributeKey);
                    while (accounts.hasNext()) {
                        Account account = (Account)accounts.next();
                        SettingValue settingValue = account.serviceBinding.getValue(attributeKey);
                        // Accounts with no value for this key are skipped.
                        if (settingValue == null) continue;
                        boolean readOnly = (settingValue.flags & 1) != 0;
                        // Keys with a negative rank, the reset-confirmation flag, both alert masks
                        // and the pin, go to the service content's handlers instead of being
                        // queued, and their caches are not added to mediators.
                        if (attributeKey.rank < 0) {
                            account.getServiceContent(attributeKey.id).notifyHandlers(attributeKey.index, attributeKey.rank, value, false);
                            continue;
                        }
                        ServiceCache cache = account.getServiceContent(attributeKey.id);
                        cache.queueValue(attributeKey.index, attributeKey.rank, value, readOnly);
                        if (mediators.contains(cache)) continue;
                        mediators.addElement(cache);
                    }
                    // Each key is removed once it has been offered to every account, which empties
                    // pendingValues; anything left afterwards is only logged.
                    this.pendingValues.remove(attributeKey);
                }
                if (!this.pendingValues.isEmpty()) {
                    Log.error(new StringBuffer().append("Pending settings not empty after processing! ").append(this.pendingValues.size()).append(" items left. Dropping them.").toString());
                }
                // Auto-close goes to client setting 12, outside the per-account loop.
                ClientCore.getInstance().setSetting(12, this.autoCloseEnabled ? BoolValue.TRUE_VALUE : BoolValue.FALSE_VALUE);
                if (mediators.size() > 0) {
                    TaskScheduler.submitMediators(mediators, 100);
                }
                // Every completed save restarts the inactivity timer and clears pinEnforced.
                ClientCore.startInactivityTimer();
                ClientCore2.pinEnforced = false;
            }
            finally {
                this.saving = false;
            }
        }
        // Reached after a completed save and for commands other than Back and Save.
        Preferences.getInstance().removeListener(this);
        ((Account)ClientCore.getStore().getAccounts().get(0)).serviceBinding.removeListener(this);
        Z7Socrates.setCurrent(this.handleLeftSoftKey());
    }

    /**
     * Receives answers from both dialogs this screen opens: extraHeight equal to 1 marks the
     * identity dialog from onEvent, anything else is the discard confirmation from Back.
     */
    public final void handleCommand(Command command, InfoDialog infoDialog) {
        if (this.extraHeight == 1) {
            if (command == CommandScreen.cmdOk) {
                // OK starts identification of the edited number with this as listener; the outcome
                // comes back through onResult.
                ProvisioningWizard.identifyDevice(this.phoneNumber, this);
            } else {
                ((InputField)this.getItemById(0)).setValue((String)ClientCore.getInstance().getSetting(5));
            }
            infoDialog.showDialog();
            // Clearing the marker sends the next dialog answer to the discard branch.
            this.extraHeight = 0;
            return;
        }
        // Only the primary command leaves the screen, after saving the don't-show-again choice;
        // any other answer closes the dialog and keeps the edits.
        if (command == infoDialog.primaryCommand) {
            if (infoDialog.isDontShowAgainChecked()) {
                infoDialog.saveDismissed();
            }
            Preferences.getInstance().removeListener(this);
            ((Account)ClientCore.getStore().getAccounts().get(0)).serviceBinding.removeListener(this);
            Z7Socrates.setCurrent(this.handleLeftSoftKey());
        }
        CommandScreen.clearDialogs();
    }

    /**
     * Events are read by current page: on General (anchor 3) they check the phone number or open
     * sub-screens, on Quiet Time (anchor 1) code 8 toggles dependent fields, and other pages
     * ignore them.
     */
    public final void onEvent(ItemListScreen pickScreen, BaseItem baseItem, int n) {
        if (super.anchor == 3) {
            // Code -1 from the phone field triggers the check; the number is normalized before
            // comparison with saved setting 5.
            if (this.getItemById(0) == baseItem && n == -1) {
                InputField inputField = (InputField)this.getItemById(0);
                String savedNumber = (String)ClientCore.getInstance().getSetting(5);
                this.phoneNumber = ProvisioningWizard.normalizePhone(inputField.text);
                // A non-empty number equal to the saved one needs no dialog, while an empty one
                // falls through to the alert.
                if (this.phoneNumber.length() != 0) {
                    if (!this.phoneNumber.equals(savedNumber) && "sms".length() > 0) {
                        InfoDialog dialog = new InfoDialog("To use NorthMail we must confirm your device identity.", 512);
                        dialog.setListener(this);
                        // This marks the dialog so that handleCommand sends it to the identity
                        // branch.
                        this.extraHeight = 1;
                        dialog.setCommands(CommandScreen.cmdOk, CommandScreen.cmdCancel);
                        CommandScreen.showDialog(dialog);
                    }
                    return;
                }
                CommandScreen.showAlert("Please enter a valid phone number.");
            } else if (this.getItemById(5) == baseItem) {
                // Quick responses opens only for code 8, while barred senders opens on any event
                // from item 6.
                if (n == 8) {
                    Z7Socrates.getPlatform();
                    QuickResponsesScreen quickResponses = new QuickResponsesScreen(ScreenController.getCurrentDisplayable());
                    quickResponses.showDialog();
                    return;
                }
            } else if (this.getItemById(6) == baseItem) {
                Z7Socrates.getPlatform();
                BarredSendersManager barredSenders = new BarredSendersManager(ScreenController.getCurrentDisplayable());
                barredSenders.showBarredSenders();
                return;
            }
        } else if (super.anchor == 1 && n == 8) {
            // Nights enables or disables both hour fields.
            if (this.getItemById(16) == baseItem) {
                boolean checked = ((CheckItem)baseItem).checked;
                InputField inputField = (InputField)this.getItemById(20);
                inputField.setEnabled(checked);
                inputField = (InputField)this.getItemById(21);
                inputField.setEnabled(checked);
                return;
            }
            // Weekends enables or disables the day list.
            if (this.getItemById(17) == baseItem) {
                CheckableList dayList = (CheckableList)this.getItemById(24);
                boolean checked = ((CheckItem)baseItem).checked;
                dayList.setEnabled(checked);
            }
        }
    }

    /**
     * The pin and timeout fields are read back by storeSetting under ranks -2 and 11, and the
     * timeout is parsed as a Short by measureItemsBefore.
     */
    private void buildAccessPage(boolean pageChanged) {
        this.owner2.setTitle("Access Control");
        this.reset(pageChanged);
        AttributeKey attributeKey = new AttributeKey((short)0, 0, 9);
        Object[] values = new Object[1];
        boolean[] readOnly = new boolean[1];
        this.loadSetting(attributeKey, values, readOnly);
        this.putItem(12, new CheckItem(this.getContentWidth(), "Access control", ((Boolean)values[0]).booleanValue(), !readOnly[0]));
        attributeKey.rank = -2;
        this.loadSetting(attributeKey, values, readOnly);
        // A missing pin shows as an empty field.
        if (values[0] == null) {
            values[0] = "";
        }
        this.putItem(13, new InputField(this.getContentWidth(), "Pin", (String)values[0], 2, 65536, -5, true));
        attributeKey.rank = 11;
        this.loadSetting(attributeKey, values, readOnly);
        this.putItem(14, new InputField(this.getContentWidth(), "Timeout (minutes)", values[0].toString(), 2, 2, -5, !readOnly[0]));
    }

    public final void onSelectionChanged(int n, boolean active) {
        // Deactivation events are ignored.
        if (!active) return;
        // Runs before anchor changes, so the page being left is the one collected.
        this.collectPageValues();
        // pageChanged is false when the same page is selected again and is passed through to
        // reset.
        boolean pageChanged = super.anchor != n;
        super.anchor = n;
        switch (super.anchor) {
            case 1: {
                this.buildQuietTimePage(pageChanged);
                break;
            }
            case 2: {
                this.buildAlertsPage(pageChanged);
                break;
            }
            case 3: {
                this.buildGeneralPage(pageChanged);
                break;
            }
            case 4: {
                this.buildAccessPage(pageChanged);
                break;
            }
            case 5: {
                this.buildSupportPage(pageChanged);
                break;
            }
        }
        UiController.flushSink();
    }

    /**
     * Copies the page named by anchor into pendingValues; other anchor values copy nothing.
     */
    private void collectPageValues() {
        switch (super.anchor) {
            case 3: {
                // The phone number is kept in its own field, not in pendingValues; only a
                // successful identification in onResult saves it.
                BaseItem phoneItem = this.getItemById(0);
                if (phoneItem != null) {
                    this.phoneNumber = ((InputField)phoneItem).text;
                }
                // Item 8 may be absent, in which case only the phone number is taken.
                if (this.getItemById(8) == null) return;
                CheckItem checkItem = (CheckItem)this.getItemById(8);
                this.pendingValues.put(new AttributeKey((short)0, 0, -1), new Integer(checkItem.checked ? 0 : 1));
                return;
            }
            case 1: {
                // The storeSetting call for item 16 also writes the night and weekend times and
                // flags, so items 17, 20 and 21 need no calls of their own.
                this.storeSetting((short)0, 0, 3, 16);
                this.storeSetting((short)0, 0, 1, 33);
                if (PlatformInfo.roaming) {
                    this.storeSetting((short)0, 0, 2, 18);
                }
                this.storeSetting((short)0, 0, 7, 24);
                return;
            }
            case 2: {
                // Masks are rebuilt from scratch; for example Beep and Vibrate checked gives 4 | 1
                // = 5.
                int notifyMask = 0;
                if (((CheckItem)this.getItemById(29)).checked) {
                    notifyMask = 4;
                }
                if (((CheckItem)this.getItemById(30)).checked) {
                    notifyMask |= 2;
                }
                if (((CheckItem)this.getItemById(31)).checked) {
                    notifyMask |= 1;
                }
                // Both masks are put even when unchanged, and their negative ranks make save pass
                // them to notifyHandlers.
                this.pendingValues.put(new AttributeKey((short)256, 0, -1), new Integer(notifyMask));
                int reminderMask = 0;
                if (((CheckItem)this.getItemById(41)).checked) {
                    reminderMask = 8;
                }
                if (((CheckItem)this.getItemById(42)).checked) {
                    reminderMask |= 0x10;
                }
                if (((CheckItem)this.getItemById(43)).checked) {
                    reminderMask |= 0x20;
                }
                this.pendingValues.put(new AttributeKey((short)257, 0, -3), new Integer(reminderMask));
                return;
            }
            case 4: {
                this.storeSetting((short)0, 0, 9, 12);
                this.storeSetting((short)0, 0, 11, 14);
                this.storeSetting((short)0, 0, -2, 13);
                return;
            }
            case 5: {
                // Item 9's list index is turned into a one-based level inside storeSetting.
                this.storeSetting((short)0, 0, 8, 10);
                this.storeSetting((short)0, 0, 14, 9);
                CheckItem checkItem = (CheckItem)this.getItemById(4);
                this.autoCloseEnabled = checkItem.checked;
                return;
            }
        }
    }

    public final void onSettingChanged(AttributeKey oldSetting, AttributeKey newSetting) {
        if (this.saving) {
            return;
        }
        // Current edits are collected first because the rebuild reads through loadSetting and
        // would otherwise show stored values over them.
        this.collectPageValues();
        // Nothing is rebuilt unless both arguments are SettingValue instances.
        if (newSetting instanceof SettingValue && oldSetting instanceof SettingValue) {
            SettingValue oldValue = (SettingValue)oldSetting;
            SettingValue newValue = (SettingValue)newSetting;
            // rebuild unless the flags are unchanged and the new value differs from the pending edit
            boolean refresh = !((oldValue.flags & 1) == (newValue.flags & 1) && !newValue.value.equals(this.pendingValues.get(newSetting)));
            // For example, with unchanged flags, a stored 5 arriving while 3 is pending leaves the
            // page as it is, but a change in the read-only bit always rebuilds.
            if (!refresh) return;
            switch (super.anchor) {
                case 3: {
                    // Rebuilds pass false so reset treats this as the same page.
                    this.buildGeneralPage(false);
                    break;
                }
                case 1: {
                    this.buildQuietTimePage(false);
                    break;
                }
                case 2: {
                    this.buildAlertsPage(false);
                    break;
                }
                case 5: {
                    this.buildSupportPage(false);
                    break;
                }
                case 4: {
                    this.buildAccessPage(false);
                    break;
                }
            }
            UiController.flushSink();
        }
    }

    public final void showNotify() {
        super.showNotify();
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Reads from the first account only, putting the value in values[0] and, when readOnly is
     * non-null, bit 1 of the binding's flags in readOnly[0].
     */
    private void loadSetting(AttributeKey attributeKey, Object[] values, boolean[] readOnly) {
        Bundle bundle = ClientCore.getStore().getAccounts();
        Account account = (Account)bundle.get(0);
        ServiceCache cache = account.getServiceContent(attributeKey.id);
        values[0] = this.pendingValues.get(attributeKey);
        if (values[0] == null) {
            // Rank -10001 is answered from the service state, true when it equals 1.
            if (attributeKey.rank == -10001) {
                values[0] = DateUtils.toBooleanObject(account.getServiceState(attributeKey.id) == 1);
            } else {
                values[0] = cache.lookup(attributeKey.index, attributeKey.rank);
            }
        }
        if (readOnly == null) return;
        // This lookup runs even when the value came from pendingValues, so read-only status comes
        // from the account's binding.
        SettingValue settingValue = account.serviceBinding.getValue(attributeKey);
        readOnly[0] = (settingValue.flags & 1) != 0;
    }

    /**
     * Turns an item's current value into its stored form and puts it in pendingValues only if it
     * differs from the first account's stored value; a match removes any earlier entry. Item 16
     * takes its own path and returns early.
     */
    private void storeSetting(short serviceId, int index, int attributeId, int itemId) {
        Bundle bundle = ClientCore.getStore().getAccounts();
        Account account = (Account)bundle.get(0);
        Object stored;
        if (attributeId == -10001) {
            stored = DateUtils.toBooleanObject(account.getServiceState((short)0) == 1);
        } else {
            // The stored value is always fetched from service 0, index 0.
            stored = account.getServiceContent((short)0).fetchValue(0, attributeId);
        }
        Object value = this.measureItemsBefore(itemId);
        if (itemId == 24) {
            // inverse of the weekend bit layout read in buildQuietTimePage
            short workdayMask = 0;
            // For example Saturday and Sunday checked gives 2 | 4 | 8 | 0x10 | 0x20 = 0x3E.
            boolean[] weekendDays = (boolean[])value;
            if (!weekendDays[0]) {
                workdayMask = 64;
            }
            if (!weekendDays[1]) {
                workdayMask |= 1;
            }
            for (int day = 2; day < weekendDays.length; day++) {
                if (!weekendDays[day]) {
                    // Day 2 (Monday) maps to bit 2 and day 6 (Friday) to 0x20.
                    workdayMask |= 1 << day - 1;
                }
            }
            value = new Short(workdayMask);
        } else if (itemId == 9) {
            // List index 4 (Debug) becomes level 5, which is also applied to LogBuffer at once,
            // before any save.
            int level = ((Integer)value).intValue() + 1;
            value = new Short((short)level);
            LogBuffer.instance.setMode((byte)level);
        } else {
            // Nights writes all four window times and both flags, relying on items 17, 20 and 21
            // being on the page.
            if (itemId == 16) {
                boolean nights = ((Boolean)value).booleanValue();
                Boolean weekends = (Boolean)this.measureItemsBefore(17);
                Date start = (Date)this.measureItemsBefore(20);
                Date end = (Date)this.measureItemsBefore(21);
                Object storedNightStart = account.getServiceContent((short)0).fetchValue(0, 4);
                if (storedNightStart != null && start != null) {
                    AttributeKey attributeKey = new AttributeKey((short)0, 0, 4);
                    if (!storedNightStart.equals(start)) {
                        this.pendingValues.put(attributeKey, start);
                    } else {
                        this.pendingValues.remove(attributeKey);
                    }
                }
                // The weekend start, rank 6, is set to the same start time as the night window.
                Object storedWeekendStart = account.getServiceContent((short)0).fetchValue(0, 6);
                if (storedWeekendStart != null && start != null) {
                    AttributeKey attributeKey = new AttributeKey((short)0, 0, 6);
                    if (!storedWeekendStart.equals(start)) {
                        this.pendingValues.put(attributeKey, start);
                    } else {
                        this.pendingValues.remove(attributeKey);
                    }
                }
                Object storedNightEnd = account.getServiceContent((short)0).fetchValue(0, 3);
                Date nightEnd;
                // With Nights on and equal times the end is pushed one minute later, so 22:00 to
                // 22:00 becomes 22:00 to 22:01.
                if (nights) {
                    if (start.equals(end)) {
                        nightEnd = new Date(end.getTime() + 60000L);
                    } else {
                        nightEnd = end;
                    }
                } else {
                    nightEnd = end;
                }
                if (storedNightEnd != null && nightEnd != null) {
                    AttributeKey attributeKey = new AttributeKey((short)0, 0, 3);
                    if (!storedNightEnd.equals(nightEnd)) {
                        this.pendingValues.put(attributeKey, nightEnd);
                    } else {
                        this.pendingValues.remove(attributeKey);
                    }
                }
                Date weekendEnd;
                // With Weekends on, the weekend end is the night end time plus one minute;
                // buildQuietTimePage reads a one-minute weekend window as weekends on.
                if (weekends.booleanValue()) {
                    weekendEnd = new Date(end.getTime() + 60000L);
                } else {
                    weekendEnd = end;
                }
                Object storedWeekendEnd = account.getServiceContent((short)0).fetchValue(0, 5);
                if (storedWeekendEnd != null && weekendEnd != null) {
                    AttributeKey attributeKey = new AttributeKey((short)0, 0, 5);
                    if (!storedWeekendEnd.equals(weekendEnd)) {
                        this.pendingValues.put(attributeKey, weekendEnd);
                    } else {
                        this.pendingValues.remove(attributeKey);
                    }
                }
                // Both flags, ranks 21 and 22, are put without comparison, and the method returns
                // before the common comparison below.
                AttributeKey nightsKey = new AttributeKey((short)0, 0, 21);
                Object nightsValue = this.measureItemsBefore(16);
                this.pendingValues.put(nightsKey, nightsValue);
                Object weekendsValue = this.measureItemsBefore(17);
                AttributeKey weekendsKey = new AttributeKey((short)0, 0, 22);
                this.pendingValues.put(weekendsKey, weekendsValue);
                return;
            }
            if (itemId == 18) {
                // The roaming box is inverted to match rank 2.
                value = DateUtils.toBooleanObject(!((Boolean)value).booleanValue());
            }
        }
        // A null stored or item value leaves pendingValues untouched.
        if (stored != null && value != null) {
            AttributeKey attributeKey = new AttributeKey((short)0, 0, attributeId);
            if (!stored.equals(value)) {
                this.pendingValues.put(attributeKey, value);
                return;
            }
            this.pendingValues.remove(attributeKey);
        }
    }

    /**
     * Returns an item's current value in the form storeSetting compares against, or null when the
     * id has no item of a handled kind.
     */
    private Object measureItemsBefore(int n) {
        BaseItem item = this.getItemById(n);
        if (item instanceof InputField) {
            InputField inputField = (InputField)item;
            switch (inputField.getKind()) {
                case -5: {
                    // Numeric fields parse to Integer, except item 14, which parses to Short; text
                    // that does not parse gives zero of that type, so abc in the timeout gives 0.
                    if ((inputField.getInputType() & 2) != 0) {
                        try {
                            if (n != 14) {
                                return Integer.valueOf(inputField.text);
                            }
                            try {
                                return new Short(Short.parseShort(inputField.text));
                            }
                            catch (NumberFormatException numberFormatException) {
                                return new Short((short)0);
                            }
                        }
                        catch (NumberFormatException numberFormatException) {
                            return new Integer(0);
                        }
                    }
                    return item.text;
                }
                // Kind -2 fields return a Date from getDateValue.
                case -2: {
                    return inputField.getDateValue();
                }
            }
            return inputField.text;
        }
        if (item instanceof CheckItem) {
            // Check boxes return the shared BoolValue constants.
            if (((CheckItem)item).checked) {
                return BoolValue.TRUE_VALUE;
            }
            return BoolValue.FALSE_VALUE;
        }
        if (item instanceof CheckableList) {
            // A checkable list returns its per-entry checked array, used for the weekend days.
            return ((CheckableList)item).getChecked();
        }
        if (!(item instanceof ChoiceItem)) return null;
        return new Integer(((ChoiceItem)item).getSelectedIndex());
    }

    /**
     * Only task type 32 is handled. On success the confirmed number becomes the saved one; on
     * failure the field goes back to the saved number, and the edited number stays in phoneNumber.
     */
    public final void onResult(Task task, Z7Result resultCode2) {
        Log.info(new StringBuffer().append("MSISDN validation taskFinished task=").append(task).append(" res=").append(resultCode2).toString());
        // Results of other task types are logged and otherwise ignored.
        if (task.getType() != 32) return;
        CommandScreen.clearDialogs();
        InputField inputField = (InputField)this.getItemById(0);
        if (Z7Result.isSuccess(resultCode2)) {
            inputField.setValue(this.phoneNumber);
            ClientCore.getInstance().setSetting(5, this.phoneNumber);
            return;
        }
        inputField.setValue((String)ClientCore.getInstance().getSetting(5));
        CommandScreen.showAlert("Device identity cannot be confirmed.");
    }
}
