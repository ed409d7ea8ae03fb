/*
 * Handles the answer to a confirmation dialog. On cmdYes it calls Debugger.forceSendAll on the
 * core instance, shows a Please Wait dialog and starts a DelayedSyncStart on its own thread. Any
 * other command calls ClientCore.shutdownInternal with the alarm setting.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class WaitCommandListener implements AttachmentSource {
    WaitCommandListener(ClientCore2 clientCore2) {
    }

    public final void handleCommand(final Command command, final InfoDialog infoDialog) {

        if (command == CommandScreen.cmdYes) {
            Debugger.forceSendAll(ClientCore2.getCoreInstance());
            final InfoDialog waitDialog = new InfoDialog("Please Wait...",
                    256, null);
            // Passing null for both commands leaves the wait dialog with no buttons to press.
            waitDialog.setCommands((Command) null, (Command) null);
            CommandScreen.showDialog(waitDialog);
            final DelayedSyncStart delayedSyncStart = new DelayedSyncStart(this);
            DateUtils.startThread(delayedSyncStart);
        } else
            ClientCore.shutdownInternal(ClientCore2.isAlarmEnabled(), false);
    }
}
