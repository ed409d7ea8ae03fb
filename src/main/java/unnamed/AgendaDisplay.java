package unnamed;

import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/* Renders a data list with 2 data lines */
public final class AgendaDisplay extends ItemListScreen implements Runnable {
   /**
    * Fonts and their heights are read once, when the class loads, so row items always see the same
    * values.
    */
   private static final Font titleFont;
   private static final Font bodyFont;

   // Represents data list
   private Cursor source;
   private static final int bodyFontHeight ;   // matches body font height
   private static final int titleFontHeight;   // matches title font height

   private Command fireCommand;
   private Command backCommand;

   private boolean animating;                   // controls whether the scrolling is active
   private boolean resetScroll;                 // signals an immediate scroll reset
   private boolean titleTooWide;                // true if the title text exceeds the item's width
   private boolean detailTooWide;               // true if the detail text exceeds the item's width
   
   /**
    * This is static, so all instances share one offset. run() adds 5 pixels every 300 ms and
    * resetScrollState() sets it back to 0.
    */
   public static int textScrollOffset;             // horizontal scroll offset of the selected row's text
   private Thread scrollThread;                 // Reference to the animating thread
   /**
    * -1 means no row has been measured yet, which forces updateScroll() to measure the next
    * selection.
    */
   private int lastIndex = -1;                  // index of the item whose text widths were last measured

   static {
      titleFont = CommandScreen.smallFont;
      bodyFont = CommandScreen.font;
      titleFontHeight = titleFont.getHeight();
      bodyFontHeight = bodyFont.getHeight();
   }

   public AgendaDisplay(Displayable displayable, Command backCommand) {
      super(displayable);
      this.backCommand = backCommand;
   }

   final Cursor getSource() {
      return source;
   }

   /** Reads the currently selected event item from the source list */
   public final Bookmark getCurrentItem() {
      if (source != null && source.list != null && !source.list.isEmpty()) {
         ArrayItemList list = source.list;
         // The selected index comes from getSelectedIndex(), the same value updateScroll() uses.
         int index = getSelectedIndex();
         return (Bookmark) list.elementAt(index);
      }
      // Also null after showMessage(), which clears the source.
      return null;
   }

   /* Command shown on the menu soft key */
   protected final Command getMenuCommand(int flags) {
      return CommandScreen.cmdDeleteSecondary;
   }

   /* Intercept game keys before passing to base class */
   public final boolean consumesKey(int keyCode) {
      boolean consumed = true;
      // LEFT and RIGHT are always consumed and step to the previous or next day. FIRE goes to the
      // base class when no fire command is set.
      switch (getGameAction(keyCode)) {
         case Canvas.FIRE:
            if (fireCommand != null) {
               commandListener.commandAction(fireCommand, this);
            } else {
               consumed = false;
            }
            break;
         case Canvas.RIGHT:
            commandListener.commandAction(CommandScreen.cmdNextDay, this);
            break;
         case Canvas.LEFT:
            commandListener.commandAction(CommandScreen.cmdPrevDay, this);
            break;
         default:
            consumed = super.consumesKey(keyCode);
            break;
      }
      return consumed;
   }

   public final void hideNotify() {
      super.hideNotify();
      // Stops the scroll thread while the screen is hidden. This call blocks until the thread has
      // exited.
      resetScrollState(true);
   }

   public final void showNotify() {
      updateScroll();
      super.showNotify();
   }

   public final void initialize() {
      resetScrollState(true);
      super.initialize();
   }

   protected final Command getBackCommand(int flags) {
      return backCommand;
   }

   public final void setFireCommand(Command command) {
      fireCommand = command;
   }

   public final void setSource(Cursor cursor) {
      // Clears the old rows and stops scrolling before the new cursor is installed.
      initialize();
      source = cursor;
      int cnt = 0;
      if (source != null && source.list != null) {
         cnt = source.list.size();
      }
      if (cnt > 0) {
         // Row i is bound to list position i, so row ids and list indices must stay in step.
         for (int i = 0; i < cnt; i++) {
            MessageRowItem item = new MessageRowItem(this, i);
            putItem(i, item);
         }
         // The selection comes from the cursor's position. With an empty list nothing is selected
         // and no scrolling starts.
         selectById(source.position);
         updateScroll();
      }
   }

   public final void showMessage(String message) {
      initialize();
      // A null source makes getCurrentItem() return null and makes updateScroll() reset instead of
      // scrolling.
      source = null;
      putItem(0, new WrappedTextItem(getContentWidth(), null, message, -1));
   }

   /**
    * Resets all scroll-related state in this display.
    * This forces the cached text, scroll offset, and timers to stop.
    * 
    * @param forceImmediate if true, resets state immediately regardless of selection
    */
   private void resetScrollState(boolean forceImmediate) {
      // A non-forced reset only happens once the selection has moved away from the last measured
      // row.
      if (forceImmediate || (lastIndex >= 0 && lastIndex != getSelectedIndex())) {
         animating = false;
         titleTooWide = false;
         detailTooWide = false;
         // animating is already false, so run() leaves its loop. This waits up to about 1.3 s of
         // its sleeps for run() to clear scrollThread. It must not be called on the scroll thread
         // itself, which would then never clear it.
         while (scrollThread != null) {
            try {
               Thread.sleep(100L);
            } catch (InterruptedException ex) {
               Log.error("CalAgendaDisplay: unexpected interruption (1)");
            }
         }
         resetScroll = false;
         textScrollOffset = 0;
         lastIndex = -1;
      }
   }

   // Checks if current selected item's text overflows the width, and if so, animates scrolling
   private void updateScroll() {
      if (source == null || source.list == null || source.list.isEmpty()) {
         resetScrollState(true);
         return;
      }
      resetScrollState(false);
      int index = getSelectedIndex();
      // Repeated calls for the same row do nothing, so scrolling is not restarted.
      if (lastIndex != index) {
         Bookmark item = (Bookmark) source.list.elementAt(index);
         String title = item.getString(1055745, null);
         String detail = item.getString(1055748, null);
         
         int size = (getItemById(index)).getWidth();
         titleTooWide = title != null && bodyFont.stringWidth(title) > size;
         detailTooWide    = detail != null && bodyFont.stringWidth(detail) > size;
         lastIndex = index;
         if (titleTooWide|| detailTooWide) {
            animating = true;
            // A running thread is only told to restart from offset 0, so a second thread is never
            // started while one is alive.
            if (scrollThread == null || !scrollThread.isAlive()) {
               scrollThread = DateUtils.startThread(this);
            } else {
               resetScroll = true;
            }
         }
      }
   }

   public final void run() {
      textScrollOffset = 0;
      while (animating) {
         try {
            if (resetScroll) {
               textScrollOffset = 0;
               resetScroll = false;
            }
            // Each pass starting from offset 0 waits 1.3 s before the first step. For example, the
            // offset reaches 50 pixels about 4 s after a reset.
            if ((textScrollOffset) == 0) {
               // initial pause before scrolling
               Thread.sleep(1000L);
            }
            Thread.sleep(300L);
            repaint();
            textScrollOffset += 5;
         } catch (InterruptedException ex) {
            Log.error("CalAgendaDisplay: unexpected interruption (2)");
         }
      }
      // Cleared last, because resetScrollState() waits for this.
      scrollThread = null;
   }

   //  Formats event time for display
   public static void formatTimeRange(Bookmark event, TimeZone zone, StringBuffer buffer) {
      Date start = event.getDate(1055749);
      Date end = event.getDate(1055773);
      boolean allDay = event.getBoolean(1055757, false);
      // Events that span days show both dates, plus the times unless the event is all-day. A
      // single-day all-day event shows a fixed label instead of times.
      if (CalendarManager.isDifferentDay(start, end, zone)) {
         buffer.append(DateFormatter.getInstance().formatShortDate(start));
         if (!allDay) {
            buffer.append(" ");
            buffer.append(DateLabels.formatZonedDate(start, zone, true));
         }
         buffer.append(" - ");
         buffer.append(DateFormatter.getInstance().formatShortDate(end));
         if (!allDay) {
            buffer.append(" ");
            buffer.append(DateLabels.formatZonedDate(end, zone, false));
            return;
         }
      } else {
         if (allDay) {
            buffer.append("All day event");
            return;
         }
         buffer.append(DateLabels.formatZonedDate(start, zone, true));
         buffer.append(" - ");
         buffer.append(DateLabels.formatZonedDate(end, zone, false));
      }
   }

   //  Accessors for the row items
   static Cursor sourceOf(AgendaDisplay display)    {
      return display.source;
   }

   static void refreshScroll(AgendaDisplay display) {
      display.updateScroll();
   }

   static int getTitleFontHeight()             {
      return titleFontHeight;
   }

   static int getBodyFontHeight()              {
      return bodyFontHeight;
   }

   static Font getTitleFont()                  {
      return titleFont;
   }

   static Font getBodyFont()                   {
      return bodyFont;
   }

   static boolean isTitleTooWide(AgendaDisplay display)   {
      return display.titleTooWide;
   }

   static boolean isDetailTooWide(AgendaDisplay display)    {
      return display.detailTooWide;
   }
}
