/*
 * Switches the device display between the app's current screen and a splash canvas as the phone
 * opens and closes. Mode 0 means open and 1 means closed. The constructor reads the form factor
 * and registers for its changes. setDisplayable shows a screen only while open, and account events
 * go to the splash canvas only while closed.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;
import com.sprintpcs.util.SystemEventListener;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class SplashFormFactorDisplay extends ScreenController implements SystemEventListener {
   private int mode;
   private Displayable flippedScreen;
   private SplashCanvas fallbackScreen = new SplashCanvas(this);

   public SplashFormFactorDisplay() {
      this.flippedScreen = this.fallbackScreen;
      com.sprintpcs.util.System.addSystemListener(this);
      if(com.sprintpcs.util.System.getSystemState("sprint.device.formfactor").equals("OPEN")) {
         this.mode = 0;
      } else {
         this.mode = 1;
         Display.getDisplay(Z7Socrates.activeApp).setCurrent(this.fallbackScreen);
      }
   }

   public final void setDisplayable(Displayable displayable) {
      super.displayable = displayable;
      if(this.mode == 0) {
         Display.getDisplay(Z7Socrates.activeApp).setCurrent(super.displayable);
      }

   }

   public final void onEvent(Object event) {
      if(this.mode == 1) {
         this.fallbackScreen.showContact((Account)event);
      }

   }

   public void systemEvent(String name, String value) {
      if(name.equals("sprint.device.formfactor")) {
         // The mode and the shown screen change together under this instance's lock.
         synchronized(this) {
            Display display = Display.getDisplay(Z7Socrates.activeApp);
            if(value.equals("OPEN")) {
               this.mode = 0;
               display.setCurrent(super.displayable);
            } else {
               this.mode = 1;
               display.setCurrent(this.flippedScreen);
               // Closing passes a null account to the splash canvas; a later event while closed
               // supplies a real one.
               this.fallbackScreen.showContact((Account)null);
            }
         }

      }
   }
}
