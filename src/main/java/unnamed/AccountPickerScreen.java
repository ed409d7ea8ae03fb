/*
 * Shows each account of the given AccountList as one row with its name, a locale icon and a status
 * icon on the right. Picking a row, through the mail-to command or item event 8, makes that
 * account the active one and opens a MessageComposer on its mail store. Back returns to the screen
 * that was current when this one was built.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AccountPickerScreen extends ItemListScreen
    implements EventHandler, CommandListener
{
    private AccountList parentStore;
    String menuLabels[];

    public AccountPickerScreen(AccountList store)
    {
        // The displayable current at construction becomes the owner that handleLeftSoftKey
        // returns, both for Back and as the composer's return target.
        super(ScreenController.getCurrentDisplayable());
        Z7Socrates.getPlatform();
        parentStore = store;
        addCommand(CommandScreen.cmdMailTo);
        addCommand(CommandScreen.cmdBack);
        setCommandListener(this);
        buildList();
    }

    private synchronized void buildList()
    {
        setTitleIcon(UiUtil.getBrandTitleImage());
        setSubtitle("Select");
        // initialize clears any earlier rows and resets selection and scroll to zero.
        initialize();
        Bundle accounts = parentStore.getAll();
        // Each row is stored under its index in the bundle, and openSelectedContact hands the
        // selected position to setActiveIndex, so row order must follow account order.
        for(int i = 0; i < accounts.size(); i++)
        {
            Account account = (Account)accounts.get(i);
            WrappedTextItem item = new WrappedTextItem(getContentWidth(), null, account.accountName, StringTable.getIconId(account.locale));
            item.setRightIcon(ImageUtil.statusIconIndex(account.accountStatus, account.endpointState, account.getServiceStates()));
            item.setListener(this);
            putItem(i, item);
        }

        UiController.flushSink();
    }

    public final void commandAction(Command cmd, Displayable d)
    {
        if(cmd == CommandScreen.cmdBack)
            Z7Socrates.setCurrent(handleLeftSoftKey());
        else
        if(cmd == CommandScreen.cmdMailTo)
            openSelectedContact();
        UiController.flushSink();
    }

    public final void onEvent(ItemListScreen list, BaseItem item, int event)
    {
        switch(event)
        {
        case 8:
            openSelectedContact();
            break;
        }
    }

    private void openSelectedContact()
    {
        // The active account index is taken from getSelectedIndex, and the composer is built for
        // that account.
        ClientCore.getDataStore().setActiveIndex(super.getSelectedIndex());
        MessageComposer c = new MessageComposer(null, ClientCore.getDataStore().getActiveAccount().getDataStore().getMailDataStore());
        // The composer returns to this screen's owner, not to the picker itself.
        c.setDisplayable(handleLeftSoftKey());
        c.appendRecipients(menuLabels);
        Z7Socrates.setCurrent(c);
    }
}
