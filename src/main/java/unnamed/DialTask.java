package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/* Command listener */
//
// Text editor for an input field. On OK the entered text is stored back into the field and the previous screen is shown again.
//
public final class DialTask extends TextBox implements CommandListener {
   private Displayable previousScreen;
   private InputField owner;

   public DialTask(InputField inputField) {
      // The editor starts from the field's content and accepts up to 20000 characters.
      super(inputField.getLabel(), ((BaseItem) inputField).value, 20000, inputField.getInputType());
      owner = inputField;
      setCommandListener(this);
      addCommand(CommandScreen.cmdOk);

      Z7Socrates.getPlatform();
      // Captured before this box is shown, so OK returns to the screen that opened it.
      previousScreen = ScreenController.getCurrentDisplayable();

      setInitialInputMode("MIDP_LOWERCASE_LATIN");
   }

   public final void commandAction(Command command, Displayable d) {
      Log.info(isShown() + "EE Command:" + command.getLabel() + " D:" + d.getClass().getName());
      
      // Only OK is handled, because it is the only command added.
      if (command == CommandScreen.cmdOk) {
         owner.setValue(getString());
         // Full-screen mode is restored only when flag 6 is set and the previous screen is a
         // Canvas.
         if (PlatformInfo.flags[6] && previousScreen instanceof Canvas) {
            ((Canvas)previousScreen).setFullScreenMode(true);
         }
         Z7Socrates.setCurrent(previousScreen);
      }
   }
}
