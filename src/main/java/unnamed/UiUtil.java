/*
 * Static drawing and platform helpers: scroll and progress bars, a status block, string
 * truncation, minute of day, sync slot assignment, and phone and browser requests. One lazily
 * created instance serves as the dialog listener when help is opened, so confirming the browser's
 * exit prompt shuts the client down through handleCommand.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Date;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil implements AttachmentSource {
   private static UiUtil instance;

   /**
    * Thumb height is proportional to the visible share, at least 7 pixels, and its offset spans
    * the rest of the track. Example: height 200 with 11 of 30 entries visible at position 5 gives
    * a thumb of 73 and an offset of 127*5/19 = 33. When everything fits, the thumb fills the
    * track.
    */
   public static void drawScrollBar(Graphics g, int total, int visible, int position, int top, int height) {
      int thumbHeight = height;
      int thumbOffset = 0;
      if(total > visible) {
         if((thumbHeight = height * visible / total) < 7) {
            thumbHeight = 7;
         }

         thumbOffset = (height - thumbHeight) * position / (total - visible);
      }

      int x = g.getClipWidth() - 6;
      g.setColor(10066431);
      g.drawLine(x, top, x, height + top);
      g.setColor(1144746);
      int arc;
      // Corner rounding is half the thumb height, capped at 5.
      if((arc = thumbHeight / 2) >= 5) {
         arc = 5;
      }

      g.fillRoundRect(x + 1, top + thumbOffset, 5, thumbHeight, 5, arc);
   }

   /**
    * Draws a horizontal bar 6 pixels tall on the bottom edge, with its width scaled by visible
    * over total and its offset by position over total.
    */
   public static void drawProgressBar(Graphics g, int total, int visible, int position, int top, int width, int bottom) {
      int barWidth = width;
      int offset = 0;
      if(total > visible) {
         barWidth = barWidth * visible / total;
         offset = width * position / total;
      }

      g.setColor(10066431);
      g.drawLine(0, bottom - 6 - 1, width, bottom - 6 - 1);
      g.setColor(1144746);
      g.fillRoundRect(offset + 0, bottom - 6, barWidth, 6, 6, 6);
   }

   public static int identity(int value) {
      return value;
   }

   /**
    * Gives the account the lowest of sync slots 1 to 3 not used by any account in the bundle;
    * syncMode 0 counts as no slot.
    */
   public static void assignSlot(Bundle accounts, Account account) {
      byte usedSlots = 0;
      int count = 0;

      Account other;
      for(byte index = 0; index < accounts.size(); ++index) {
         if((other = (Account)accounts.get(index)) != null && other.syncMode != 0) {
            // Slot n sets bit n-1. Example: others on slots 1 and 3 give 0b101, and the loop below
            // picks 2. With all three slots taken, the account keeps its current value.
            usedSlots |= 1 << other.syncMode - 1;
         }
      }

      // first of the slots 1..3 not taken by another account
      for(byte slot = 1; slot <= 3; slot = (byte)(slot + 1)) {
         if((usedSlots & 1) == 0) {
            account.syncMode = slot;
            return;
         }

         usedSlots >>= 1;
      }

   }

   public static void drawStatusLed(Graphics g, int state, int x, int y) {
      int left = 0;
      int top = 0;
      int color;
      switch(state) {
      case 1:
         color = 16729156;
         break;
      case 2:
         color = 4521796;
         break;
      case 3:
         color = 6711039;
         break;
      default:
         color = 11180305;
      }

      // Restores the caller's color after drawing the block.
      int previousColor = g.getColor();
      g.setColor(color);
      g.fillRect(x + 1, y + 2, 14, 10);
      g.setColor(previousColor);
   }

   public static Image getBrandTitleImage() {
      return ImageUtil.loadImage("brand", "_title.png", false);
   }

   public static void openHelp(String document) {
      String url = MessageFormatter.formatTemplate("http://preview.novamail.example/help/help.cgi?document={0}&brand={1}&locale={2}&client={3}&device={4}&content={5}", new String[]{document, "def_seven", PlatformInfo.locales, PlatformInfo.platformModel, PlatformInfo.platform});
      // Created once and reused as the listener for the browser-exit prompt.
      if(instance == null) {
         instance = new UiUtil();
      }

      openBrowser(url, instance);
   }

   public final void handleCommand(Command command, InfoDialog dialog) {
      // Confirming the prompt shuts the client down; any other answer just closes the dialog.
      if(command == dialog.primaryCommand) {
         ClientCore.shutdown(false);
      } else {
         CommandScreen.dismissDialog(dialog);
      }

   }

   public static void callPhone(String number) {
      // Hides the soft keys and repaints right away, so the screen is redrawn without them before
      // the dial request. They are restored after the request whether or not it failed.
      CommandScreen.softKeysHidden = true;
      Z7Socrates.getPlatform();
      Displayable current;
      if((current = ScreenController.getCurrentDisplayable()) instanceof CommandScreen) {
         Canvas canvas;
         (canvas = (Canvas)current).repaint();
         canvas.serviceRepaints();
      }

      try {
         // Only the digits of the number go into the tel: request.
         Z7Socrates.activeApp.platformRequest("tel:" + ContactUtil.digitsOnly(number));
      } catch (ConnectionNotFoundException e) {
         CommandScreen.softKeysHidden = false;
         CommandScreen.showDialog((new StringBuffer("Can't connect to")).append(number).toString(), 4096, (AttachmentSource)null);
      }

      Z7Socrates.activeApp.resumeRequest();
      CommandScreen.softKeysHidden = false;
      if(current instanceof CommandScreen) {
         ((CommandScreen)current).repaint();
      }

   }

   public static boolean openBrowser(String url, AttachmentSource listener) {
      try {
         boolean mustExit;
         // platformRequest returns true when the app must exit before the browser opens. The user
         // is then asked, the listener acts on the answer, and the flag is returned.
         if(mustExit = Z7Socrates.activeApp.platformRequest(url)) {
            CommandScreen.showDialog("Application needs to be closed to open browser, proceed?", 32, listener);
         }

         return mustExit;
      } catch (ConnectionNotFoundException e) {
         CommandScreen.showDialog(new StringBuffer("Can't connect to ").append(url).toString(), 4096, (AttachmentSource)null);
         return false;
      }
   }

   /**
    * Keeps at most half of maxWidth characters, and never more than the length minus two. It then
    * removes characters from the end of that prefix until the prefix plus "..." is narrower than
    * maxWidth. Example: "abcdefghij" wider than 20 keeps 8 and tries "abcdefgh...", then
    * "abcdefg...", and so on. If no prefix fits, or the text has two characters or fewer, the
    * result is the first character plus "..".
    */
   public static String truncate(String text, int maxWidth, Font font) {
      String trimmed = text.trim();
      if(font.stringWidth(trimmed) > maxWidth && maxWidth > 0) {
         int keep;
         if((keep = maxWidth / 2) > trimmed.length() - 2) {
            keep = trimmed.length() - 2;
         }

         if(keep > 0) {
            StringBuffer buffer = new StringBuffer(trimmed.substring(0, keep));
            buffer.append("...");

            for(int i = keep - 1; i >= 0; --i) {
               String candidate = buffer.toString();
               if(font.stringWidth(candidate) < maxWidth) {
                  return candidate;
               }

               buffer.deleteCharAt(i);
            }
         }

         return (new StringBuffer(String.valueOf(trimmed.charAt(0)))).append("..").toString();
      } else {
         return trimmed;
      }
   }

   /**
    * Reduces minutes since the epoch to the minute within a UTC day. Example: 1441 minutes gives
    * 1, and -1 minute gives 1439.
    */
   public static int minutesOfDay(Date date) {
      long time = date.getTime();
      int minutes;
      int result;
      if((minutes = (int)(time / 60L / 1000L)) >= 1440) {
         result = minutes % 1440;
      } else if(minutes < 0) {
         result = minutes % 1440 + 1440;
      } else {
         result = minutes;
      }

      return result;
   }

}
