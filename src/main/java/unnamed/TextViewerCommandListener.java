/*
 * Handles commands for a text viewer, comparing the command against the shared CommandScreen
 * commands. The call command dials the viewer's phone box text. The go-URL command tries to open
 * the URL box text in a browser and then shows the viewer. The exit command only shows the viewer
 * again, and any other command is ignored.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class TextViewerCommandListener implements CommandListener {
   private final TextViewer viewer;

   TextViewerCommandListener(TextViewer viewer) {
      this.viewer = viewer;
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == CommandScreen.cmdCall) {
         UiUtil.callPhone(this.viewer.phoneBox.getString());
      } else {
         if(command == CommandScreen.cmdGoUrl) {
            String url = this.viewer.urlBox.getString();
            if(UiUtil.openBrowser(url, this.viewer)) {
               // extraHeight is set only when openBrowser returns true; the viewer is made current
               // in both cases.
               this.viewer.extraHeight = 103;
            }

            Z7Socrates.setCurrent(this.viewer);
         } else {
            if(command == CommandScreen.cmdExit) {
               Z7Socrates.setCurrent(this.viewer);
            }

         }
      }
   }
}
