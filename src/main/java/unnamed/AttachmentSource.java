package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Receives a command together with the dialog it came from.
 */
public interface AttachmentSource {
    void handleCommand(Command command, InfoDialog dialog);
}
