/*
 * Shows the barred-senders list and lets the user add, edit and delete addresses, pushing each
 * change to the preferences and to every account. The constructor loads the list from preferences,
 * and showBarredSenders rebuilds the list screen from barredList on every call. commandAction
 * serves both the list screen and the address text box, telling them apart by the displayable that
 * fired the command. When a change alters the list, refreshBarredList writes it to preferences and
 * queues it on each account's service cache.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class BarredSendersManager implements EventHandler, CommandListener {

    private Displayable parentDisplayable;
    private ItemListScreen listScreen;
    private CheckableList listView;
    /**
     * Set by a delete or add that alters barredList and recomputed by an edit; refreshBarredList
     * runs only while it is true.
     */
    private boolean listChanged = false;
    private TextBox addressTextBox;
    private Command newCommand = new Command("New",
            Command.SCREEN, 10);
    private Command editCommand = new Command("Edit",
            Command.SCREEN, 20);
    private Command deleteCommand = new Command("Delete",
            Command.SCREEN, 30);
    // holds the barred senders list
    private Bundle barredList;

    public BarredSendersManager(Displayable prevDsp) {
        parentDisplayable = prevDsp;
        // retrieve the barred senders list
        Object[] values = new Object[1];
        // The barred list is read once at construction; edits change a copy, committed to
        // Preferences by refreshBarredList.
        Preferences.getInstance().fillAttributes(
                new AttributeKey((short) 256, 0, 12),
                values, new short[1]);
        Bundle stored = (Bundle) values[0];
        barredList = stored.head(0, stored.size() - 1);
    }

    public final void showBarredSenders() {
        // 准备Barred Senders 列表窗口
        int itemLen = barredList.size();
        // Each call builds a fresh ItemListScreen and CheckableList from the current barredList,
        // with no entry checked, so list rows follow barredList order.
        String[] items = new String[itemLen];
        boolean[] checked = new boolean[itemLen];
        for (int i = 0; i < itemLen; i++) {
            items[i] = (String) barredList.get(i);
        }

        Z7Socrates.getPlatform();
        listScreen = new ItemListScreen(ScreenController.getCurrentDisplayable());
        listScreen.setTitle("Barred senders");
        listView = new CheckableList("Do not deliver email sent from",
                items, checked, listScreen.getWidth(),
                3);
        // An empty list offers only New and Back, and onEvent is not wired up, so Edit and Delete
        // never run against an empty list.
        if (!barredList.isEmpty()) {
            listView.setListener(this);
            listView.addCommand(editCommand);
            listView.addCommand(deleteCommand);
        }
        listScreen.putItem(1, listView);
        listScreen.addCommand(CommandScreen.cmdBack);
        listScreen.addCommand(newCommand);
        listScreen.setCommandListener(this);
        Z7Socrates.setCurrent(listScreen);
    }

    public final void commandAction(Command comm, Displayable screen) {
        if (screen == listScreen) {
            if (comm == CommandScreen.cmdBack) {// return to the previous screen
                Z7Socrates.setCurrent(parentDisplayable);
            } else {
                // Read before the branch: New ignores it, while Edit and Delete use it as the
                // index into barredList, since rows match barredList order.
                int selected = listView.getSelectedIndex();
                // The text box title is the command label, which the OK branch later compares with
                // the New label to tell an add from an edit; input is capped at 256 characters.
                if (comm == newCommand || comm == editCommand) {
                    // create a text edit box for entering a new address in
                    // the set of barred senders
                    addressTextBox = new TextBox(comm.getLabel(), null, 256,
                            TextField.ANY);
                    addressTextBox.addCommand(CommandScreen.cmdOk);
                    addressTextBox.addCommand(CommandScreen.cmdCancel);
                    addressTextBox.setCommandListener(this);
                    if (comm == editCommand) {
                        addressTextBox.setString((String) barredList
                                .get(selected));
                    }
                    Z7Socrates.setCurrent(addressTextBox);
                } else if (comm == deleteCommand) {
                    if (barredList.removeAt(selected) != null) {
                        listChanged = true;
                    }
                    // Deleting the last entry leaves selected one past the end, so it steps back:
                    // with 3 entries, deleting index 2 leaves size 2 and selects index 1; deleting
                    // the only entry gives -1.
                    if (selected == barredList.size()) {
                        --selected;
                    }
                    showBarredSenders();
                    listView.setSelectedIndex(selected);
                    listScreen.scrollIntoView(6, true);
                    if (listChanged) {
                        refreshBarredList(barredList);
                    }
                }
            }
        } else if (screen == addressTextBox) {
            if (comm == CommandScreen.cmdOk) {
                int selected = listView.getSelectedIndex();
                String newAddr = addressTextBox.getString();
                // An invalid address shows a message and a duplicate is ignored; both fall through
                // to redisplay the list screen unchanged.
                if (!DateUtils.isValidEmail(newAddr)) {
                    CommandScreen.showMessage("Check Email Address",
                            4096, null);
                } else if (barredList.contains(newAddr)) {
                    // address already in the set, do nothing
                } else {
                    if (addressTextBox.getTitle().equals(
                                    newCommand.getLabel())) {
                        barredList.add(newAddr);
                        listChanged = true;
                        selected = barredList.size() - 1;
                    } else {
                        // set returns the entry it replaced, so the list counts as changed only
                        // when the new text differs from the old.
                        listChanged = !barredList.set(selected, newAddr)
                                .equals(newAddr);
                    }
                    showBarredSenders();
                    listView.setSelectedIndex(selected);
                    listScreen.scrollIntoView(6, true);
                    if (listChanged) {
                        refreshBarredList(barredList);
                    }
                    // showBarredSenders has already made the rebuilt list current, so returning
                    // skips the switch back to the old listScreen below.
                    return;
                }
            }
            Z7Socrates.setCurrent(listScreen);
        }
    }

    public final void onEvent(ItemListScreen source, BaseItem target, int event) {
        // Event 8 on a non-empty list is handled as the Edit command for the selected entry.
        if (event == 8 && barredList.size() > 0) {
            commandAction(editCommand, source);
        }
    }

    public static void refreshBarredList(Bundle newList) {
        // 刷新所有的配置信息
        Vector mediators = new Vector();
        ServiceCache m = null;
        Bundle accounts = ClientCore.getDataStore().accounts.getAccountList();
        // Preferences are written and committed before any account is queued.
        Preferences.getInstance().fillAttributesDefault(Preferences.PROTECTED_FLAG, newList.head(0, newList.size() - 1), (short) 0);
        Preferences.getInstance().commitPendingSettings();
        for (int i = 0, size = accounts.size(); i < size; i++) {
            ServiceCache cache = ((Account) accounts.get(i))
                    .getServiceContent((short) 256);
            // Each account queues the new list; submitMediators is called inside the loop with the
            // growing vector, so earlier accounts are submitted again each time.
            // A copy is queued: the account's settings would otherwise hold this very list, and
            // the next edit of it would read as no change and never be sent.
            cache.queueValue(0, 12, newList.head(0, newList.size() - 1), false);
            mediators.addElement(m = cache);
            TaskScheduler.submitMediators(mediators, 100);
        }
    }
}
