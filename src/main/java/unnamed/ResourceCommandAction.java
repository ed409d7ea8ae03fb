/*
 * On cmdYes, calls Debugger.forceSendAll, shows a Please Wait dialog with no commands and starts a
 * ShutdownTask thread; any other command clears the dialogs and the current display.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;

final class ResourceCommandAction implements AttachmentSource {

	public final void handleCommand(Command cmd, InfoDialog dialog) {
		if (cmd == CommandScreen.cmdYes) {
			Debugger.forceSendAll(null);
			InfoDialog c = new InfoDialog("Please Wait...",
					256, null);
			c.setCommands((Command) null, (Command) null);
			CommandScreen.showDialog(c);
			DateUtils.startThread(new ShutdownTask(this));

		} else {
			CommandScreen.clearDialogs();
			Z7Socrates.getPlatform().setDisplayable(null);
		}
	}
}
