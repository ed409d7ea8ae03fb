package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Settings screen for the quick responses the composer offers: lists them and adds, edits and
 * deletes entries. The list is saved in client setting 14, where QuickResponses reads it.
 */
public final class QuickResponsesScreen implements EventHandler, CommandListener {

    private Displayable parentDisplayable;
    private ItemListScreen listScreen;
    private CheckableList listView;
    private TextBox responseTextBox;
    private Command newCommand = new Command("New", Command.SCREEN, 10);
    private Command editCommand = new Command("Edit", Command.SCREEN, 20);
    private Command deleteCommand = new Command("Delete", Command.SCREEN, 30);
    private Bundle responses = new ArrayItemList();

    public QuickResponsesScreen(Displayable prevDsp) {
        parentDisplayable = prevDsp;
        String[] current = QuickResponses.getResponses();
        for (int i = 0; i < current.length; i++) {
            responses.add(current[i]);
        }
    }

    public final void showDialog() {
        int itemLen = responses.size();
        String[] items = new String[itemLen];
        boolean[] checked = new boolean[itemLen];
        for (int i = 0; i < itemLen; i++) {
            items[i] = (String) responses.get(i);
        }
        Z7Socrates.getPlatform();
        listScreen = new ItemListScreen(parentDisplayable);
        listScreen.setTitle("Quick responses");
        listView = new CheckableList(null, items, checked, listScreen.getWidth(), 3);
        if (!responses.isEmpty()) {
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
            int selected = listView.getSelectedIndex();
            if (comm == CommandScreen.cmdBack) {
                Z7Socrates.setCurrent(parentDisplayable);
            } else if (comm == newCommand || comm == editCommand) {
                responseTextBox = new TextBox(comm.getLabel(), null, 256, TextField.ANY);
                responseTextBox.addCommand(CommandScreen.cmdOk);
                responseTextBox.addCommand(CommandScreen.cmdCancel);
                responseTextBox.setCommandListener(this);
                if (comm == editCommand) {
                    responseTextBox.setString((String) responses.get(selected));
                }
                Z7Socrates.setCurrent(responseTextBox);
            } else if (comm == deleteCommand) {
                responses.removeAt(selected);
                if (selected == responses.size()) {
                    --selected;
                }
                save();
                showDialog();
                listView.setSelectedIndex(selected);
            }
        } else if (screen == responseTextBox) {
            String text = responseTextBox.getString().trim();
            if (comm == CommandScreen.cmdOk && text.length() > 0) {
                int selected = listView.getSelectedIndex();
                if (responseTextBox.getTitle().equals(newCommand.getLabel())) {
                    responses.add(text);
                    selected = responses.size() - 1;
                } else {
                    responses.set(selected, text);
                }
                save();
                showDialog();
                listView.setSelectedIndex(selected);
                return;
            }
            Z7Socrates.setCurrent(listScreen);
        }
    }

    public final void onEvent(ItemListScreen source, BaseItem target, int event) {
        // Event 8 (fire) on a non-empty list opens the edit box for the selected response.
        if (event == 8 && responses.size() > 0) {
            commandAction(editCommand, listScreen);
        }
    }

    private void save() {
        ClientCore.getInstance().setSetting(14, responses);
    }
}
