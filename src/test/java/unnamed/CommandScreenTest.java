package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

public class CommandScreenTest {

    /** A screen that answers the dialogs it opens, as the client's screens do. */
    static final class AnsweringScreen extends CommandScreen implements AttachmentSource {
        Command answer;

        protected boolean handleKey(int keyCode) {
            return false;
        }

        protected void drawContent(Graphics g) {
        }

        public void handleCommand(Command command, InfoDialog dialog) {
            answer = command;
            CommandScreen.dismissDialog(dialog);
        }
    }

    @Test
    public void dialogIsTakenDownByItsCommandAndTheScreenBelowGetsTheCommand() throws Exception {
        HeadlessDevice.start();
        // the client's MIDlet without its start-up: it only gives the screens a display
        new Z7Socrates();
        AnsweringScreen screen = new AnsweringScreen();
        Display.getDisplay(Z7Socrates.activeApp).setCurrent(screen);
        for (int i = 0; i < 100 && ScreenController.getCurrentDisplayable() != screen; i++) {
            Thread.sleep(20);
        }
        int softKey = -6; // the soft key that fires a dialog's primary command

        // a notice closes itself
        InfoDialog notice = CommandScreen.showDialog("Saved", 512, null);
        assertSame(notice, CommandScreen.getTopDialog());
        screen.keyPressed(softKey);
        assertFalse(CommandScreen.hasDialogs());

        // a question goes to the screen that asked it
        CommandScreen.showDialog("Delete message?", 32, screen);
        assertTrue(CommandScreen.hasDialogs());
        screen.keyPressed(softKey);
        assertSame(CommandScreen.cmdYes, screen.answer);
        assertFalse(CommandScreen.hasDialogs());
    }
}
