/*
 * Runs the contact search screen: one shared instance is opened on a parent screen and moves
 * between four modes kept in a byte, which are search with recent contacts, search results, one
 * contact's details, and a chooser of addresses or numbers. commandAction branches on the current
 * mode. Searches go to the phone book task, whose results field buildView reads back when building
 * mode 1. The detail and chooser modes lead to a call, a mail composer, SMS number entry, or
 * recipients added to a parent composer. showContactDetails and showChooser save the mode they
 * leave in previousMode so Back or Cancel can rebuild it. The shared selectedContact and
 * selectedContacts must be reloaded from the result list before each action.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * One screen both lists contacts and listens to its own commands, item events and dialog commands.
 * Its behaviour narrows to recipient picking whenever the parent is a MessageComposer.
 */
public final class ContactManager extends ItemListScreen implements AttachmentSource, EventHandler, BoolValue, CommandListener {
    /**
     * Shared instance created on the first open and reused by every later open.
     */
    private static ContactManager instance = null;
    /**
     * Phone book task that runs searches and saves contacts; its target is pointed at this screen
     * in the constructor.
     */
    private StatusTask phoneBook;

    /**
     * Screen this one was opened for. When it is a MessageComposer, Cancel replaces Exit, the
     * result list uses list type 2, and no call, SMS or mail commands are added.
     */
    private CommandScreen parentCanvas;

    // 0 = search, 1 = search results, 2 = contact details, 3 = chooser
    private byte mode;
    /**
     * Mode to go back to on Back or Cancel. buildView also reads it: after mode 2 or 3 it reuses
     * the existing result list and restores savedScroll.
     */
    private byte previousMode;
    /**
     * Progress dialog shown while a search runs; Cancel on it reaches handleCommand.
     */
    private InfoDialog searchAlert;

    private CheckableList resultList;

    private InputField searchField;

    /**
     * Contacts behind the result list: recent contacts in mode 0 and phone book results in mode 1.
     * Positions match the list's focus and checked indices.
     */
    private Bundle results = new ArrayItemList();
    /**
     * Result-list focus remembered between item events; -1 means none is remembered.
     */
    private int savedFocus = -1;
    /**
     * Selected index saved on entering details or the chooser and written back by buildView on
     * return.
     */
    private int savedScroll = 0;
    /**
     * Command that opened the chooser; it decides what Ok does in mode 3.
     */
    private Command activeCommand;
    /**
     * Contact under the result-list focus, or null; set by loadSelectedContact.
     */
    private ContentExtractor selectedContact;
    /**
     * Contacts checked in the result list; empty when none are checked.
     */
    private ContentExtractor[] selectedContacts;

    /**
     * Displayable that was current before the SMS text box, shown again when the box closes.
     */
    private Displayable previousDisplay;
    private TextBox textBox;
    private String textBoxTitle;

    /**
     * Parallel label and check arrays for the result list, at most 20 entries long.
     */
    private boolean[] resultSelected;
    private String[] resultLabels;

    /**
     * Private so that instances come only through open.
     */
    private ContactManager(CommandScreen parent) {
        super(parent);
        this.phoneBook = (StatusTask) ClientCore.getInstance().getContactManager();
        this.phoneBook.target = this;
    }

    /**
     * Builds the instance once, then on every call rebinds it to the new parent and resets it to
     * mode 0. The old search field text carries over, because buildView copies the previous query
     * into the new field.
     */
    public static ContactManager open(CommandScreen parent) {
        if (instance == null) {
            instance = new ContactManager(parent);
        }

        instance.setDisplayable((Displayable) parent);
        instance.parentCanvas = parent;
        // setMode sets previousMode to 0, so buildView builds a new result list instead of reusing
        // the old one.
        instance.setMode((byte) 0);
        return instance;
    }

    /**
     * Only modes 0 and 1 are built here. For 2 or 3 this just stores the mode and clears the
     * screen, because those views are built by showContactDetails and showChooser.
     */
    public final void setMode(byte mode) {
        this.mode = mode;
        super.initialize();
        switch (mode) {
            case 0:
            case 1:
                this.previousMode = 0;
                this.buildView();
            // Fall-through to an empty default, so modes 2 and 3 skip buildView.
            default:
        }
    }

    /**
     * Cancel on the search progress dialog drops the pending phone book work, then removes dialogs
     * of types 256 and 128. The progress dialog itself is type 256.
     */
    public final void handleCommand(Command command, InfoDialog dialog) {
        if (dialog == this.searchAlert && command == cmdCancel) {
            this.phoneBook.cancelPendingTasks();
            removeDialogsOfTypes(new int[]{256, 128});
        }

    }

    /**
     * Handles two sources: the SMS text box, and this screen in each of its modes.
     */
    public final void commandAction(Command c, Displayable d) {
        if (d == this.textBox) {
            boolean handled = true;

            // Send passes the typed text to a FolderOpTask started on its own thread.
            if (c == cmdSend) {
                String number = this.textBox.getString();
                FolderOpTask task = new FolderOpTask(this, number);
                DateUtils.startThread(task);
            } else if (c != cmdCancel) {
                handled = false;
            }

            // Send and Cancel both close the box and restore the saved display; other commands
            // leave it showing.
            if (handled) {
                Z7Socrates.setCurrent(this.previousDisplay);
                this.textBox = null;
            }
        } else {
            // Modes 2 and 3 are handled here; search and results modes are handled in the else
            // branch.
            if (this.mode != 0 && this.mode != 1) {
                WrappedTextItem item;
                BaseItem field;
                String[] addresses;
                if (this.mode == 2) {
                    // Going back marks previousMode as 2, so buildView keeps the old result list
                    // with its checks and restores savedScroll.
                    if (c == cmdBack) {
                        this.mode = this.previousMode;
                        this.previousMode = 2;
                        this.buildView();
                        super.scrollIntoView(6, true);
                    } else if (c == cmdMailTo) {
                        item = (WrappedTextItem) super.getSelectedItem();
                        field = item;
                        if (item.title.startsWith("Email address")) {
                            addresses = new String[]{field.value};
                            ContactUtil.addContact(this.selectedContact);
                            AccountList accountList;
                            if ((accountList = ClientCore.getStore()) != null && accountList.getAccounts().size() > 1) {
                                AccountPickerScreen accountPicker = new AccountPickerScreen(accountList);
                                accountPicker.menuLabels = addresses;
                                Z7Socrates.setCurrent(accountPicker);
                            } else {
                                MessageComposer composer = new MessageComposer(null, ClientCore.getDataStore().getActiveAccount().getDataStore().getMailDataStore());
                                composer.appendRecipients(addresses);
                                Z7Socrates.setCurrent(composer);
                            }
                        }
                    } else if (c == cmdCall) {
                        // The accepted titles are the labels showContactDetails gives phone rows,
                        // so focus on a name row does nothing.
                        item = (WrappedTextItem) super.getSelectedItem();
                        field = item;
                        String title = item.title;
                        if (title.equals("Phone") || title.equals("Fax") || title.equals("Mobile") || title.equals("Home") || title.equals("Work") || title.equals("Pager")) {
                            ContactUtil.addContact(this.selectedContact);
                            UiUtil.callPhone(field.value);
                        }
                    } else if (c == cmdSendSms) {
                        item = (WrappedTextItem) super.getSelectedItem();
                        field = item;
                        // SMS is offered only from rows labelled Mobile. The number, stripped to
                        // digits, becomes the text box title.
                        if (item.title.equals("Mobile")) {
                            this.showNumberEntry(ContactUtil.digitsOnly(field.value));
                        }
                    }
                } else if (this.mode == 3) {
                    // Item 0 is the CheckableList that showChooser placed.
                    if (c == cmdOk) {
                        CheckableList chooser = (CheckableList) super.getItemById(0);
                        if (this.activeCommand == cmdAddRecipients || this.activeCommand == cmdMailTo) {
                            addresses = chooser.getCheckedItems();
                            // With nothing checked, only the focused entry is used. For example,
                            // three addresses with none checked and focus on the second sends just
                            // the second.
                            if (addresses == null) {
                                addresses = new String[]{chooser.getFocusedItem()};
                            }

                            // The cast holds because the Add Recipients path returns before
                            // reaching the chooser unless the parent is a MessageComposer.
                            if (this.activeCommand == cmdAddRecipients) {
                                MessageComposer composer = (MessageComposer) this.parentCanvas;
                                composer.appendRecipients(addresses);
                                Z7Socrates.setCurrent(composer);
                            } else {
                                AccountList accountList;
                                if ((accountList = ClientCore.getStore()) != null && accountList.getAccounts().size() > 1) {
                                    AccountPickerScreen accountPicker = new AccountPickerScreen(accountList);
                                    accountPicker.menuLabels = addresses;
                                    // Unlike the single-address path in details mode, these
                                    // screens are given this screen through setDisplayable.
                                    accountPicker.setDisplayable(this);
                                    Z7Socrates.setCurrent(accountPicker);
                                } else {
                                    MessageComposer composer = new MessageComposer(null, ClientCore.getDataStore().getActiveAccount().getDataStore().getMailDataStore());
                                    composer.appendRecipients(addresses);
                                    composer.setDisplayable(this);
                                    Z7Socrates.setCurrent(composer);
                                }
                            }
                        } else {
                            String number;
                            if (this.activeCommand == cmdCall) {
                                // A selected entry takes priority over the focused one.
                                if ((number = chooser.getSelectedItem()) == null) {
                                    number = chooser.getFocusedItem();
                                }

                                UiUtil.callPhone(number);
                            } else if (this.activeCommand == cmdSendSms) {
                                if ((number = chooser.getSelectedItem()) == null) {
                                    number = chooser.getFocusedItem();
                                }

                                this.showNumberEntry(ContactUtil.digitsOnly(number));
                            }
                        }
                    } else if (c == cmdCancel) {
                        // Cancel returns to search or results mode. previousMode 3 makes buildView
                        // reuse the result list and restore the scroll position.
                        this.mode = this.previousMode;
                        this.previousMode = 3;
                        this.buildView();
                    }
                }
            } else {
                // The query is trimmed in place. An empty or null query refocuses the field and
                // shows a notice instead of searching.
                if (c == cmdSearch) {
                    this.previousMode = this.mode;
                    if (((BaseItem) this.searchField).value != null) {
                        ((BaseItem) this.searchField).value = ((BaseItem) this.searchField).value.trim();
                    }

                    if (((BaseItem) this.searchField).value == null || ((BaseItem) this.searchField).value.length() == 0) {
                        super.selectById(0);
                        showDialog(new InfoDialog("Please write a search query.", 512));
                        return;
                    }

                    // The dialog gets this screen as listener before the search starts, so a
                    // Cancel during the search reaches handleCommand.
                    this.searchAlert = new InfoDialog("Search all", 256);
                    this.searchAlert.setListener(this);

                    showDialog(this.searchAlert);

                    this.phoneBook.search(((BaseItem) this.searchField).value);
                    return;
                }

                if (c == cmdExit) {
                    showMessage(DateLabels.getExitMessage(), 1, null);
                    return;
                }

                // Inside a composer the left soft key's destination is shown. Otherwise the screen
                // resets to mode 0 and the tab container is shown.
                if (c == cmdCancel || c == cmdBack) {
                    if (this.parentCanvas instanceof MessageComposer) {
                        Z7Socrates.setCurrent(super.handleLeftSoftKey());
                        return;
                    }

                    this.previousMode = this.mode;
                    this.setMode((byte) 0);

                    Z7Socrates.setCurrent(super.tabContainer);
                    return;
                }

                // Both the focused contact and the checked contacts are loaded. The focused one is
                // used only when none are checked.
                if (c == cmdAddRecipients) {
                    this.loadSelectedContact();
                    this.loadSelectedContacts();
                    if (!(this.parentCanvas instanceof MessageComposer)) {
                        Log.info("ContactManager: The back destination is not a composer.");
                        return;
                    }

                    String[] emails;
                    // The chooser opens only when there are more addresses than contacts, meaning
                    // some contact has several. For example, two checked contacts with three
                    // addresses in total open a chooser with all three pre-checked; two contacts
                    // with one address each are added directly.
                    if ((emails = collectEmails(this.selectedContacts.length == 0 ? new ContentExtractor[]{this.selectedContact} : this.selectedContacts)).length > (this.selectedContacts.length == 0 ? 1 : this.selectedContacts.length)) {
                        this.showChooser(emails, d, c);
                        return;
                    }

                    if (emails.length != 0) {
                        ((MessageComposer) this.parentCanvas).appendRecipients(emails);
                        ContactUtil.addContacts(this.selectedContacts);
                        Z7Socrates.setCurrent(this.parentCanvas);
                        return;
                    }

                    // No address among the chosen contacts.
                    showAlert("No Email Address");
                    return;
                }

                if (c == cmdDetails) {
                    this.loadSelectedContact();
                    this.showContactDetails();
                    return;
                }

                // Field 4098 present marks a contact already stored in the phone, so no save is
                // attempted.
                if (c == cmdSaveToPhone) {
                    this.loadSelectedContact();
                    if (this.selectedContact.get(4098) != null) {
                        showDialog(new InfoDialog("Contact already in phone", 512));
                        return;
                    }

                    Z7Result status;
                    // Z7Result.NONE means saved and ALREADY_EXISTS means a duplicate; any other
                    // result is reported as a failure in a type 4096 dialog.
                    if ((status = this.phoneBook.dispatchRequest(this.selectedContact)) == Z7Result.NONE) {
                        showDialog(new InfoDialog("The contact has been saved to your phonebook!", 512));
                        return;
                    }

                    if (status == Z7Result.ALREADY_EXISTS) {
                        showDialog(new InfoDialog("Contact already in phone", 512));
                        return;
                    }

                    showDialog(new InfoDialog("Contact could not be saved to your phonebook.", 4096));
                    return;
                }

                String[] values;
                // No address shows a notice. Several addresses open the chooser with nothing
                // pre-checked. Exactly one goes straight to an account picker or a composer.
                if (c == cmdMailTo) {
                    this.loadSelectedContact();
                    this.loadSelectedContacts();
                    if ((values = collectEmails(this.selectedContacts.length == 0 ? new ContentExtractor[]{this.selectedContact} : this.selectedContacts)).length == 0) {
                        showNotice("No Email Address");
                        Log.info("No email for the contacts");
                        return;
                    }

                    if (values.length != 1) {
                        ContactUtil.addContacts(this.selectedContacts);
                        this.showChooser(values, d, c);
                        return;
                    }

                    ContactUtil.addContact(this.selectedContact);
                    AccountList accountList;
                    if ((accountList = ClientCore.getStore()) != null && accountList.getAccounts().size() > 1) {
                        AccountPickerScreen accountPicker = new AccountPickerScreen(accountList);
                        accountPicker.menuLabels = values;
                        Z7Socrates.setCurrent(accountPicker);
                        return;
                    }

                    MessageComposer composer = new MessageComposer(null, ClientCore.getDataStore().getActiveAccount().getDataStore().getMailDataStore());
                    composer.appendRecipients(values);
                    Z7Socrates.setCurrent(composer);
                    return;
                }

                // One number is dialled at once; several open the chooser in phone mode.
                if (c == cmdCall) {
                    this.loadSelectedContact();
                    if ((values = getPhoneNumbers(this.selectedContact, null)).length == 0) {
                        showNotice("No Phone Number");
                        Log.info("No phone for the contact");
                        return;
                    }

                    if (values.length == 1) {
                        ContactUtil.addContact(this.selectedContact);
                        UiUtil.callPhone(values[0]);
                        return;
                    }

                    this.showChooser(values, d, c);
                } else if (c == cmdSendSms) {
                    this.loadSelectedContact();
                    if ((values = getPhoneNumbers(this.selectedContact, "CELL")).length <= 1) {
                        this.showNumberEntry(values.length == 0 ? "" : ContactUtil.digitsOnly(values[0]));
                        return;
                    }

                    this.showChooser(values, d, c);
                }
            }
        }
    }

    /**
     * Reads field 5 as (type, address) pairs and keeps addresses longer than 5 characters. A
     * bundle of size 4 gives count 2 and checks positions 1 and 3; an odd trailing element is
     * ignored.
     */
    private static String[] getEmailAddresses(Object contact) {
        Bundle emails;
        if ((emails = ((Bundle) ((Record) contact).get(5))) != null) {
            // entries are stored as (type, address) pairs
            int count = emails.size() / 2;
            Vector found = new Vector();

            for (int index = 0; index < count; ++index) {
                // Null and short entries are skipped, so the result can be shorter than the pair
                // count.
                if (emails.get((index << 1) + 1) != null && ((String) emails.get((index << 1) + 1)).length() > 5) {
                    found.addElement(emails.get((index << 1) + 1));
                }
            }

            String[] result = new String[found.size()];

            for (int index = 0; index < found.size(); ++index) {
                result[index] = (String) found.elementAt(index);
            }

            return result;
        } else {
            // A contact without field 5 yields an empty array, never null.
            return new String[0];
        }
    }

    /**
     * Reads field 4 as pairs: a Record whose field 0 is a bundle of type tags, then the number. A
     * non-empty type keeps only numbers whose tags contain it, so "CELL" selects mobiles. A null
     * or empty type keeps every non-empty number.
     */
    private static String[] getPhoneNumbers(Object contact, String type) {
        Bundle phones;
        if ((phones = ((Bundle) ((Record) contact).get(4))) != null) {
            // entries are stored as (type record, number) pairs
            int count = phones.size() / 2;
            Vector found = new Vector();
            int index;
            if (type != null && type.length() > 0) {
                for (index = 0; index < count; ++index) {
                    if (phones.get((index << 1) + 1) != null && ((String) phones.get((index << 1) + 1)).length() > 0 && ((Bundle) ((Record) phones.get(index << 1)).get(0)).contains(type)) {
                        found.addElement(phones.get((index << 1) + 1));
                    }
                }
            } else {
                for (index = 0; index < count; ++index) {
                    if (phones.get((index << 1) + 1) != null && ((String) phones.get((index << 1) + 1)).length() > 0) {
                        found.addElement(phones.get((index << 1) + 1));
                    }
                }
            }

            int size;
            if ((size = found.size()) != 0) {
                String[] result = new String[size];

                for (index = 0; index < size; ++index) {
                    result[index] = (String) found.elementAt(index);
                }

                return result;
            }
        }

        // No field 4, or no match, yields an empty array.
        return new String[0];
    }

    /**
     * Concatenates every contact's addresses in contact order, without removing duplicates. The
     * length of the result drives the chooser decisions in commandAction.
     */
    private String[] collectEmails(ContentExtractor[] contacts) {
        Vector found = new Vector();

        for (int index = 0; index < contacts.length; ++index) {
            String[] emails = getEmailAddresses(contacts[index]);

            for (int i = 0; i < emails.length; ++i) {
                found.addElement(emails[i]);
            }
        }

        String[] result = new String[found.size()];

        for (int index = 0; index < result.length; ++index) {
            result[index] = (String) found.elementAt(index);
        }

        return result;
    }

    /**
     * Replaces every item with a single CheckableList at id 0, offering only Ok and Cancel. Mail
     * commands get list type 2 titled "Choose Emails", phone commands type 3 titled "Choose
     * Phone", and others type 1 with an empty title. nextDisplay is used only for its width.
     */
    private void showChooser(String[] options, Displayable nextDisplay, Command command) {
        this.previousMode = this.mode;
        this.mode = 3;
        this.savedScroll = super.getSelectedIndex();
        super.initialize();
        super.clearCommands();
        int listType = 1;
        String title = "";
        this.activeCommand = command;
        if (command != cmdMailTo && command != cmdAddRecipients) {
            if (command == cmdCall || command == cmdSendSms) {
                listType = 3;
                title = "Choose Phone";
            }
        } else {
            listType = 2;
            title = "Choose Emails";
        }

        boolean[] checked = new boolean[options.length];
        // Add Recipients starts with every address checked, so Ok with no changes adds them all.
        if (command == cmdAddRecipients) {
            for (int index = options.length - 1; index >= 0; --index) {
                checked[index] = true;
            }
        }

        super.putItem(0, new CheckableList(title, options, checked, nextDisplay.getWidth(), listType));
        super.addCommand(cmdOk);
        super.addCommand(cmdCancel);
    }

    /**
     * Rebuilds modes 0 and 1 from fixed item ids: 0 is the search field, 1 the message shown when
     * there are no results, 2 the too-many warning, and 3 the result list. Other modes add only
     * the title and commands.
     */
    private void buildView() {
        super.reset(false);
        super.clearCommands();
        System.gc();
        super.setTitle("Contacts");
        super.setKeyRepeatEnabled(true);
        String message = null;
        Log.info("Search view initializing with mode:" + this.mode);
        switch (this.mode) {
            case 0:
                String query = "";
                if (this.searchField != null) {
                    query = ((BaseItem) this.searchField).value;
                }

                // A new field is created each time but keeps the previous query text.
                this.searchField = new InputField(super.getContentWidth(), "Search Contacts", query, 2, 0, -5, true);
                ((BaseItem) this.searchField).addCommand(cmdSearch);
                super.putItem(0, this.searchField);
                ((BaseItem) this.searchField).setListener(this);
                // A null recent-contacts list is replaced by an empty one, so the size checks
                // below never see null.
                this.results = ClientCore.getStore().getRecentContacts();
                if (this.results == null) {
                    this.results = new ArrayItemList();
                }

                message = "Recent Contacts";
                if (!(this.parentCanvas instanceof MessageComposer)) {
                    super.addCommand(cmdExit);
                } else {
                    super.addCommand(cmdCancel);
                }
                break;
            case 1:
                // Phone book results replace the list only when present; otherwise the previous
                // contents stay.
                if (((ContactUtil) this.phoneBook).results != null) {
                    this.results = ((ContactUtil) this.phoneBook).results;
                }

                if (this.results.size() == 0) {
                    message = "No matching contacts were found.";
                } else {
                    Log.info("Showing results with " + this.results.size() + " contacts");
                    message = "Search Results";
                }

                if (!(this.parentCanvas instanceof MessageComposer)) {
                    super.addCommand(cmdBack);
                } else {
                    super.addCommand(cmdCancel);
                }
                break;
            default:
                break;
        }

        // The warning appears only in results mode with more than 20 matches, since only 20 are
        // listed.
        if (this.mode == 1 && this.results != null && this.results.size() > 20) {
            super.putItem(2, new WrappedTextItem(super.getContentWidth(), null, "Too many contacts are resulting. Narrow down your search", -1));
        }

        if (this.results != null && this.results.size() != 0) {
            // at most 20 contacts are listed
            int count = 20 < this.results.size() ? 20 : this.results.size();
            this.resultLabels = new String[count];
            this.resultSelected = new boolean[count];

            for (int index = 0; index < count; ++index) {
                ContentExtractor contact = (ContentExtractor) this.results.get(index);
                this.resultLabels[index] = ContactUtil.getDisplayName(contact);
            }

            // Coming back from details or the chooser, the old list keeps its checks and focus.
            // Only Add Recipients is toggled, according to whether anything is checked.
            if (0 != this.previousMode && 1 != this.previousMode && null != this.resultList) {
                if (this.resultList.getCheckedIndices().length > 0) {
                    this.resultList.addCommand(cmdAddRecipients);
                } else {
                    this.resultList.removeCommand(cmdAddRecipients);
                }
            } else {
                // Composers get list type 2; other parents get type 3.
                int listType = this.parentCanvas != null && this.parentCanvas instanceof MessageComposer ? 2 : 3;
                this.resultList = new IconChoiceList(this, message, this.resultLabels, this.resultSelected, super.getContentWidth(), listType);
                this.resultList.addCommand(cmdDetails);
                this.resultList.addCommand(cmdSaveToPhone);
                this.resultList.setListener(this);
                // Fresh search results focus the first entry; recent contacts start with no
                // selection.
                if (this.mode == 1 && this.results.size() != 0) {
                    this.resultList.reset(0);
                } else {
                    this.resultList.setSelectedIndex(-1);
                }
            }

            super.putItem(3, this.resultList);
            // The command set follows the contact under the focus.
            this.loadSelectedContact();
            this.updateCommands(this.selectedContact);
        } else {
            super.putItem(1, new WrappedTextItem(super.getContentWidth(), null, message, -1));

            // Clearing the list makes onEvent ignore item events while nothing is listed.
            this.resultList = null;
        }

        // Restores the index saved when details or the chooser opened.
        if (2 == this.previousMode || 3 == this.previousMode) {
            super.selectedIndex = this.savedScroll;
        }

        super.setCommandListener(this);
        ((Canvas) this.parentCanvas).repaint();
        System.gc();
    }

    /**
     * Lists the contact's fields as focusable rows. The first and last name come from field 1's
     * second entry, read by index 1 and 0. The nickname is field 3's second entry, then come the
     * emails of field 5 and the phones of field 4. Call, SMS and mail commands are attached only
     * when the parent is not a composer.
     */
    private void showContactDetails() {
        this.previousMode = this.mode;
        this.mode = 2;
        this.savedScroll = super.getSelectedIndex();
        super.initialize();
        super.clearCommands();
        clearDialogs();
        super.addCommand(cmdBack);
        int position = 0;
        int width = super.getContentWidth();
        Record contact = this.selectedContact;
        super.setTitle(ContactUtil.getDisplayName(this.selectedContact));
        WrappedTextItem item;
        Bundle bundle = ((Bundle) contact.get(1));
        Record name = null;
        if (bundle != null && bundle.size() > 1) {
            name = (Record) bundle.get(1);
        }

        if (name != null) {
            (item = new WrappedTextItem(width, "First Name", name.getString(1, ""), -1)).setFocusable(true);
            super.putItem(position++, item);
            (item = new WrappedTextItem(width, "Last Name", name.getString(0, ""), -1)).setFocusable(true);
            super.putItem(position++, item);
        }

        if ((bundle = ((Bundle) contact.get(3))) != null) {
            (item = new WrappedTextItem(width, "Nick Name", (String) bundle.get(1), -1)).setFocusable(true);
            super.putItem(position++, item);
        }

        if (contact.containsKey(5)) {
            String label = "Email address";
            bundle = ((Bundle) contact.get(5));

            // skip the type entry of each (type, address) pair
            for (int index = 0; index < bundle.size(); ++index) {
                // With the loop's own increment, indices 1, 3, 5 and so on are read; a bundle of
                // size 4 gives rows from positions 1 and 3.
                ++index;
                String email;
                if ((email = (String) bundle.get(index)) != null && email.trim().length() != 0) {
                    BaseItem emailItem;
                    (emailItem = new WrappedTextItem(width, label, email, -1)).setFocusable(true);
                    if (!(this.parentCanvas instanceof MessageComposer)) {
                        emailItem.addCommand(cmdMailTo);
                    }

                    super.putItem(position++, emailItem);
                }
            }
        }

        if (contact.containsKey(4)) {
            bundle = ((Bundle) contact.get(4));

            int index = 0;
            // Each pass consumes one pair: the type record, then the number.
            while (index < bundle.size()) {
                Bundle types = ((Bundle) ((Record) bundle.get(index++)).get(0));
                String number;
                if ((number = (String) bundle.get(index++)) != null && number.trim().length() != 0) {
                    // Tags are checked in the order FAX, CELL, HOME, WORK, PAGER, so tags CELL and
                    // WORK give "Mobile". These labels are the titles commandAction matches in
                    // details mode.
                    String label = "Phone";
                    if (types.contains("FAX")) {
                        label = "Fax";
                    } else if (types.contains("CELL")) {
                        label = "Mobile";
                    } else if (types.contains("HOME")) {
                        label = "Home";
                    } else if (types.contains("WORK")) {
                        label = "Work";
                    } else if (types.contains("PAGER")) {
                        label = "Pager";
                    }

                    BaseItem phoneItem;
                    (phoneItem = new WrappedTextItem(width, label, number, -1)).setFocusable(true);
                    if (!(this.parentCanvas instanceof MessageComposer)) {
                        if (types.contains("CELL")) {
                            phoneItem.addCommand(cmdSendSms);
                        }

                        phoneItem.addCommand(cmdCall);
                    }

                    super.putItem(position++, phoneItem);
                }
            }
        }
    }

    /**
     * Maps the list focus to a contact. Focus -1 or a non-contact entry leaves selectedContact
     * null.
     */
    private void loadSelectedContact() {
        int index = this.resultList.getFocusIndex();
        if (index > -1 && this.results.get(index) instanceof ContentExtractor) {
            this.selectedContact = (ContentExtractor) this.results.get(index);
        } else {
            this.selectedContact = null;
        }
    }

    /**
     * Each checked list index maps to the result at the same position; with none checked the array
     * is empty.
     */
    private void loadSelectedContacts() {
        int[] checked = this.resultList.getCheckedIndices();
        this.selectedContacts = new ContentExtractor[checked.length];

        for (int index = 0; index < this.selectedContacts.length; ++index) {
            this.selectedContacts[index] = (ContentExtractor) this.results.get(checked[index]);
        }

    }

    /**
     * Reacts to item events by code. Code 6 from the search field, with results present, moves
     * focus to the first result. Code 8 on the list toggles Add Recipients inside a composer and
     * otherwise opens the focused contact's details. Events on an emptied result list are ignored.
     */
    public final void onEvent(ItemListScreen itemList, BaseItem item, int i) {
        if (this.resultList == null) return;

        if (item == this.searchField && i == 6 && this.results.size() > 0) {
            this.savedFocus = 0;
            this.resultList.reset(0);
        } else if (item == this.resultList) {
            if (this.mode == 0) {
                if (i == 1) {
                    // In mode 0, code 1 with focus moved from a remembered position records the
                    // new focus. Otherwise it adds Cancel or Exit and forgets the position.
                    if (this.resultList.getFocusIndex() != this.savedFocus && this.savedFocus != -1) {
                        this.savedFocus = this.resultList.getFocusIndex();
                    } else {
                        if (this.parentCanvas instanceof MessageComposer) {
                            itemList.addCommand(cmdCancel);
                        } else {
                            itemList.addCommand(cmdExit);
                        }

                        this.savedFocus = -1;
                    }
                } else if (i == 6) {
                    this.savedFocus = this.resultList.getFocusIndex();
                } else if (i == 8) {
                    if (this.parentCanvas instanceof MessageComposer) {
                        if (this.resultList.getCheckedIndices().length > 0) {
                            itemList.addCommand(cmdAddRecipients);
                            return;
                        }
                        itemList.removeCommand(cmdAddRecipients);
                        return;
                    }
                    this.loadSelectedContact();
                    this.showContactDetails();
                    return;
                }
            } else if (this.mode == 1 && i == 8) {
                if (this.parentCanvas instanceof MessageComposer) {
                    if (this.resultList.getCheckedIndices().length > 0) {
                        itemList.addCommand(cmdAddRecipients);
                        return;
                    }
                    itemList.removeCommand(cmdAddRecipients);
                    return;
                }
                this.loadSelectedContact();
                this.showContactDetails();
                return;
            }
        }

        // Events that did not return above reload the focused contact. Codes 1 and 6 also refresh
        // the commands for it.
        if (this.resultList != null) {
            this.loadSelectedContact();
            if (i == 1 || i == 6) {
                this.updateCommands(this.selectedContact);
            }
        }
    }

    /**
     * Adds or removes Call, SMS and Mail To on both the list and the screen, by whether the
     * contact has any number, a CELL number, or a usable address. It does nothing for a null
     * contact or inside a composer.
     */
    private void updateCommands(ContentExtractor contact) {
        if (contact != null && !(this.parentCanvas instanceof MessageComposer) && this.resultList != null) {
            if (getPhoneNumbers(contact, null).length > 0) {
                this.resultList.addCommand(cmdCall);
                super.addCommand(cmdCall);
            } else {
                this.resultList.removeCommand(cmdCall);
                super.removeCommand(cmdCall);
            }

            if (getPhoneNumbers(contact, "CELL").length > 0) {
                this.resultList.addCommand(cmdSendSms);
                super.addCommand(cmdSendSms);
            } else {
                this.resultList.removeCommand(cmdSendSms);
                super.removeCommand(cmdSendSms);
            }

            if (getEmailAddresses(contact).length > 0) {
                this.resultList.addCommand(cmdMailTo);
                super.addCommand(cmdMailTo);
            } else {
                this.resultList.removeCommand(cmdMailTo);
                super.removeCommand(cmdMailTo);
            }
        }
    }

    /**
     * Opens a system TextBox titled with the number, with empty content, a 65535-character limit,
     * and constraint 0, which is TextField.ANY. The current display is saved first so Send or
     * Cancel can return to it.
     */
    private void showNumberEntry(String title) {
        int maxSize = 65535;
        this.textBox = new TextBox(title, "", maxSize, 0);
        this.textBox.addCommand(cmdSend);
        this.textBox.addCommand(cmdCancel);
        this.textBox.setCommandListener(this);
        this.textBoxTitle = title;
        Z7Socrates.getPlatform();
        this.previousDisplay = Display.getDisplay(Z7Socrates.activeApp).getCurrent();
        Z7Socrates.setCurrent(this.textBox);
    }

    /**
     * Package-level static accessors for the text box title, the result list and the current mode.
     */
    static String getTextBoxTitle(ContactManager ctx) {
        return ctx.textBoxTitle;
    }

    static Bundle getResults(ContactManager ctx) {
        return ctx.results;
    }

    static byte getMode(ContactManager ctx) {
        return ctx.mode;
    }
}
