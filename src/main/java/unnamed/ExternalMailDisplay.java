/*
 * Shows a new-mail alert on the phone's external display when a mail event arrives and the flip
 * state reads true. The handler cuts the account host at its first '@', loads an icon for the
 * account's locale and stores both on this instance. It then puts an alarm alert in front of the
 * shared external canvas, which is built with this instance. The static getters expose the stored
 * name, icon and font to code that holds an instance.
 */
package unnamed;

import com.motorola.iden.lcdui.ExternalDisplay;
import com.motorola.iden.lcdui.ExternalDisplayCanvas;
import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ExternalMailDisplay extends ScreenController {
   private static ExternalDisplay externalDisplay;
   private static ExternalDisplayCanvas externalCanvas;
   private Image mailIcon;
   private String senderName = null;
   private static Font alertFont = Font.getFont(64, 0, 8);

   static String getSenderName(ExternalMailDisplay display) {
      return display.senderName;
   }

   static Image getMailIcon(ExternalMailDisplay display) {
      return display.mailIcon;
   }

   static Font getAlertFont() {
      return alertFont;
   }

   public ExternalMailDisplay() {
      // Both fields are static, so each new instance replaces the display and canvas shared by
      // every instance.
      externalDisplay = ExternalDisplay.getDisplay(Z7Socrates.activeApp);
      externalCanvas = new ImageTextCanvas(this);
   }

   public final void onEvent(Object event) {
      if(externalDisplay.getFlipState() && event != null) {
         Account account = (Account)event;
         String sender = account.host;
         int atIndex;
         // 64 is '@'; for "user@host" the shown sender becomes "user", and a host without '@' is
         // kept whole.
         if((atIndex = sender.indexOf(64)) != -1) {
            sender = sender.substring(0, atIndex);
         }

         this.mailIcon = ImageUtil.loadAccountImage(account.locale);
         this.senderName = sender;
         Alert alert;
         (alert = new Alert("New Mail", "New mail", (Image)null, AlertType.ALARM)).setCommandListener(ClientCore2.getCoreInstance());
         externalDisplay.setCurrent(alert, externalCanvas);
         externalDisplay.requestDisplay();
      }

   }
}
