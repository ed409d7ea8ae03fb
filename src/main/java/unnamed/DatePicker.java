package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class DatePicker
{
   // Focus states: day grid, month/year bar, outside the picker
   private static final int FOCUS_AREA_SELECTED_DAY = 0;
   private static final int FOCUS_AREA_MONTH_TOOLBAR = 1;
   private static final int FOCUS_AREA_OOA_SELECTED_DAY = 2;

   private TabScreen screen;
   private int focusState;
   private int row, column;
   private boolean[][] validCells;
   private int month, year, day, firstOffset;
   private Record listener;
   private CommandListener commandListener;
   private Command selectCommand;
   private int today, todayMonth, todayYear;
   private Command[] menuCommands;
   private static final int cellHeight;
   private static final int cellWidth;
   private static final int gridMinWidth;
   private static final int gridMinHeight;
   private static String[] DAY_NAMES;

   public DatePicker(TabScreen screen, Command[] menuCommands, Command selectCommand, CommandListener commandListener)
   {
      // -1 is no focus state, so the following setFocusMode call always applies and isActive
      // reports false until then.
      this.focusState = -1;
      this.screen = screen;
      this.menuCommands = menuCommands;
      this.selectCommand = selectCommand;
      this.commandListener = commandListener;
      setFocusMode(2);
      Calendar cal = Calendar.getInstance(DateUtils.defaultZone());
      this.month = cal.get(Calendar.MONTH);
      this.year = cal.get(Calendar.YEAR);
      this.day = cal.get(Calendar.DATE);
      this.validCells = new boolean[6][7];
   }

   public final Date getDate()
   {
      clampDay();

      Calendar cal = Calendar.getInstance(DateUtils.defaultZone());
      return DateUtils.dateFromCalendar(cal, this.month, this.day, this.year);
   }

   public final void setDate(Date date)
   {
      Calendar cal = Calendar.getInstance(DateUtils.defaultZone());
      if (date != null) {
         cal.setTime(date);
      }

      this.month = cal.get(Calendar.MONTH);
      this.year = cal.get(Calendar.YEAR);
      this.day = cal.get(Calendar.DATE);

      // The grid and focused cell must be rebuilt from the new date before repainting, or the old
      // month's cells would be drawn.
      layoutMonth();
      ((Canvas) screen).repaint();
   }

   // focusArea 0 and 3 select the first day, 1 keeps the column in the first row that has a day,
   // any other value keeps the current cell
   public final void nextMonth(int focusArea)
   {
      if (this.month == Calendar.DECEMBER) {
         this.month = Calendar.JANUARY;
         this.year++;
      } else {
         this.month++;
      }
      switch (focusArea)
      {
         case 0:
         case 3:
            this.day = 1;
            break;
         default:
            clampDay();
            break;
      }

      // The grid must be rebuilt before case 1 below reads validCells for the new month.
      layoutMonth();

      switch (focusArea)
      {
         case 1:
            // Takes the first row whose cell in the kept column holds a day, so focus lands on a
            // real date after the month changes.
            for (int i = 0; i < 6; i++) {
               if (this.validCells[i][this.column]) {
                  this.row = i;
                  clampDay();
                  ((Canvas) screen).repaint();
                  return;
               }
            }
            break;
      }
      ((Canvas) screen).repaint();
   }

   // focusArea 0 selects the last day, 3 the first day, 1 keeps the column in the last row that has a day,
   // any other value keeps the current cell
   public final void previousMonth(int focusArea)
   {
      if (this.month == Calendar.JANUARY) {
         this.month = Calendar.DECEMBER;
         this.year--;
      } else {
         this.month--;
      }
      switch (focusArea)
      {
         case 0:
            this.day = DateUtils.daysInMonth(this.month, this.year);
            break;
         case 3:
            this.day = 1;
            break;
         default:
            clampDay();
            break;
      }

      layoutMonth();

      switch (focusArea)
      {
         case 1:
            // Searches from the bottom row up so the kept column lands on the last week that holds
            // a day in that column.
            for (int i = 5; i >= 0; i--) {
               if (this.validCells[i][this.column]) {
                  this.row = i;
                  clampDay();
                  ((Canvas) screen).repaint();
                  return;
               }
            }
            break;
      }
      ((Canvas) screen).repaint();
   }

   private final int dayAt(int row, int column)
   {
      // Inverse of selectDay: the cell index 7*row+column minus firstOffset, counted from 1. Cells
      // before the 1st give zero or less, cells past the month's end give more than its length.
      return 7 * row + column + 1 - this.firstOffset;
   }

   private final void clampDay()
   {
      // Takes the day from the focused cell, then caps it at the month's length so a cell past the
      // end falls back to the last day. Cells before the 1st are not raised.
      this.day = dayAt(this.row, this.column);
      int max = DateUtils.daysInMonth(this.month, this.year);
      if (this.day > max) {
         this.day = max;
      }
   }

   private static int getFirstDayOfWeek()
   {
      Object[] attrs = new Object[1];
      Preferences.getInstance().fillAttributes(new AttributeKey((short) 0, 0, -3), attrs, new short[1]);

      // Falls back to -1 when no preference is stored, which shifts firstOffset and the day-name
      // order by that value.
      return attrs[0] != null ? ((Integer) attrs[0]).intValue() : -1;
   }

   private void layoutMonth()
   {
      Calendar cal = Calendar.getInstance(DateUtils.defaultZone());
      this.today = cal.get(Calendar.DATE);
      this.todayMonth = cal.get(Calendar.MONTH);
      this.todayYear = cal.get(Calendar.YEAR);
      cal.set(Calendar.MONTH, this.month);
      cal.set(Calendar.YEAR, this.year);
      cal.set(Calendar.DATE, 1);

      // Offset of day 1 from the grid's first column, kept in 0..6 by adding 7 before the modulo.
      // Example: the 1st falls on DAY_OF_WEEK 4 and the week starts on 1, so the offset is 3 and
      // day 1 sits in row 0, column 3.
      this.firstOffset = (cal.get(Calendar.DAY_OF_WEEK) - getFirstDayOfWeek() + 7) % 7;
      selectDay(this.day);

      int row = 5, column = 6;
      int daysInMonth = DateUtils.daysInMonth(this.month, this.year);
      int lastIndex = this.firstOffset + daysInMonth - 1;
      // Walks all 42 cells of the 6x7 grid from the last back to the first, marking only indices
      // from firstOffset to firstOffset+daysInMonth-1 as holding a day.
      for (int i = 41; i >= 0; i--)
      {
         this.validCells[row][column] = i >= this.firstOffset && i <= lastIndex;

         column--;
         if (column < 0) {
            column = 6;
            row--;
         }
      }
   }

   private void selectDay(int day)
   {
      this.day = day;

      // Zero-based grid index of the day. Example: day 10 with firstOffset 3 gives index 12, so
      // row 1, column 5.
      int selectedIndex = this.day + this.firstOffset - 1;
      this.row = selectedIndex / 7;
      this.column = selectedIndex % 7;
   }

   public final void setListener(Record l)
   {
      this.listener = l;
   }

   public final void paint(Graphics g, int panelWidth, int panelHeight)
   {
      // Determine column width, row height
      int cw = cellWidth;
      int ch = cellHeight;

      if (gridMinWidth < panelWidth) {
         int extra = (panelWidth - gridMinWidth) / 7;
         // Spreads spare width over the seven columns, rounded down to an even number so the cell
         // centre stays on a whole pixel.
         cw += extra - (extra % 2);
      }
      int halfCellWidth = cw >> 1;

      int x = (panelWidth - cw * 7) >> 1;
      int y = 0;

      // Clear display
      g.setColor(0xeefefe);
      g.fillRect(0, 0, panelWidth, panelHeight);
      int monthY = 0;

      // Display month/year
      int barHeight = 16;
      // Centres the month label in a 16-pixel bar when the font is shorter than the bar; otherwise
      // the bar is one cell high.
      int monthYPadding = (barHeight - cellHeight) >> 1;
      int monthH = 0;
      if (monthYPadding > 0)
      {
         monthY = 1 + monthYPadding;
         y = barHeight + 1;
      }
      else
      {
         monthY = 1;
         y = 1 + cellHeight;
      }

      if (this.focusState == FOCUS_AREA_MONTH_TOOLBAR)
      {
         g.setColor(0xffff00);
         g.fillRect(0, 0, panelWidth, 1 + y);
      }
      y++;

      g.setColor(0x101010);
      g.setFont(CommandScreen.font);
      g.drawString(DateLabels.formatMonthAndYear(this.month, this.year), panelWidth >> 1, monthY, Graphics.TOP|Graphics.HCENTER);

      // Determine day name label height
      int lh = 0;
      if (gridMinHeight < panelHeight - y)
      {
         int extra = (panelHeight - y - gridMinHeight) / 7;
         // Spare height per row, kept even so the label can be pushed down by exactly half of it.
         lh = extra - (extra % 2);
         ch += lh;
      }

      // Display day label
      g.setColor(0xcdc9c9);
      g.fillRect(0, y, panelWidth, ch);
      g.setFont(CommandScreen.smallFont);
      int i = x;
      // Starts the header at the configured first weekday; DAY_NAMES begins with Sunday, matching
      // Calendar's DAY_OF_WEEK of 1.
      int j = ((getFirstDayOfWeek() - 1) % 7 + 7) % 7;

      g.setColor(0x000000);
      for (int k = 0; k < 7; k++)
      {
         g.drawString(DAY_NAMES[(k + j) % 7], i + halfCellWidth, y + (lh >> 1), Graphics.TOP|Graphics.HCENTER);
         i += cw;
      }

      // Display dates
      int currentDay = 1;
      for (int row = 0; row < 6; row++)
      {
         int xi = x;
         y += ch;
         for (int column = 0; column < 7; column++)
         {
            if (this.validCells[row][column])
            {
               // Is date today's date?
               if ((this.todayMonth == this.month) && (this.todayYear == this.year) && (this.today == dayAt(row, column)))
               {
                  g.setColor(0xffff00);
                  g.fillRect(xi + 1, y + 1, cw - 1, ch - 1);
               }

               // Is date focused?
               if ((this.focusState == FOCUS_AREA_SELECTED_DAY) && (row == this.row) && (column == this.column))
               {
                  g.setColor(0x006699);
                  g.drawRect(xi, y, cw, ch);
               }

               int encodedDate = DateUtils.encodeDate(currentDay, this.month, this.year);
               // Dates the listener reports as disabled are drawn in the focus colour instead of
               // black.
               g.setColor((this.listener.containsKey(encodedDate) ? 0x000000 : 0x006699));
               g.drawString(String.valueOf(currentDay), xi + halfCellWidth, y + (lh >> 1), Graphics.TOP|Graphics.HCENTER);
               g.setFont(CommandScreen.smallFont);
               currentDay++;
            }
            xi += cw;
         }
      }
   }

   private void setFocusMode(int mode)
   {
      if (mode != this.focusState)
      {
         // Menu commands are shown only while a day has focus, so they are added or removed only
         // when entering or leaving that state.
         if ((this.menuCommands != null) && ((mode == FOCUS_AREA_SELECTED_DAY) || (this.focusState == FOCUS_AREA_SELECTED_DAY)))
         {
            for (int i = this.menuCommands.length - 1; i >= 0; i--)
            {
               Command c = this.menuCommands[i];
               if (mode == FOCUS_AREA_SELECTED_DAY) {
                  ((CommandScreen) this.screen).addCommand(c);
               } else {
                  ((CommandScreen) this.screen).removeCommand(c);
               }
            }
         }

         this.focusState = mode;
      }
   }

   public final boolean handleKey(int keyCode)
   {
      switch (((CommandScreen) this.screen).getGameAction(keyCode))
      {
         case 1:
            return moveUp(true);
         case 5:
            switch (this.focusState)
            {
               case FOCUS_AREA_SELECTED_DAY:
                  int nextColumn = this.column + 1;
                  if (nextColumn < 7)
                  {
                     if (this.validCells[this.row][nextColumn])
                     {
                        this.column = nextColumn;
                        ((Canvas) this.screen).repaint();
                        return true;
                     }
                  }
                  else
                  {
                     // Reused to hold the next row: from the last column focus wraps to the first
                     // column of the next week.
                     nextColumn = this.row + 1;
                     if ((nextColumn < 6) && this.validCells[nextColumn][0])
                     {
                        this.column = 0;
                        moveDown();
                        return true;
                     }
                  }

                  nextMonth(0);
                  return true;
               case FOCUS_AREA_MONTH_TOOLBAR:
                  nextMonth(3);
                  return true;
               case FOCUS_AREA_OOA_SELECTED_DAY:
                  return false;
               default:
                  return true;
            }
         case 2:
            switch (this.focusState)
            {
               case FOCUS_AREA_SELECTED_DAY:
                  int prevColumn = this.column - 1;
                  if (prevColumn >= 0)
                  {
                     if (this.validCells[this.row][prevColumn])
                     {
                        this.column = prevColumn;
                        ((Canvas) this.screen).repaint();
                        return true;
                     }
                  }
                  else if (this.row > 0)
                  {
                     this.column = 6;
                     moveUp(false);
                     return true;
                  }

                  previousMonth(0);
                  return true;
               case FOCUS_AREA_MONTH_TOOLBAR:
                  previousMonth(3);
                  return true;
               case FOCUS_AREA_OOA_SELECTED_DAY:
                  return false;
               default:
                  return true;
            }
         case 6:
            moveDown();
            return true;
         case 8:
            if ((this.commandListener != null) && (this.selectCommand != null))
            {
               // Leaving the picker and selecting again refocuses the day grid and resets to the
               // current date before the command fires.
               if (this.focusState == FOCUS_AREA_OOA_SELECTED_DAY)
               {
                  setFocusMode(FOCUS_AREA_SELECTED_DAY);
                  setDate(null);
               }

               this.commandListener.commandAction(this.selectCommand, this.screen);
               return true;
            }
      }
      return false;
   }

   private boolean moveUp(boolean toolbar)
   {
      switch (this.focusState)
      {
         case FOCUS_AREA_SELECTED_DAY:
            int prevRow = this.row - 1;
            if ((prevRow >= 0) && (this.validCells[prevRow][this.column]))
            {
               this.row = prevRow;
            }
            else if (prevRow == 0)
            {
               selectDay(1);
            }
            else
            {
               setFocusMode(FOCUS_AREA_MONTH_TOOLBAR);
            }
            break;
         case FOCUS_AREA_MONTH_TOOLBAR:
            if (toolbar) {
               setFocusMode(FOCUS_AREA_OOA_SELECTED_DAY);
               // Pressing up on the toolbar moves focus out of the picker and returns false so the
               // caller can handle the key.
               return false;
            }
            break;
      }

      ((Canvas) this.screen).repaint();
      return true;
   }

   private void moveDown()
   {
      switch (this.focusState)
      {
         case FOCUS_AREA_SELECTED_DAY:
            int nextRow = this.row + 1;
            if (nextRow < 6)
            {
               if (this.validCells[nextRow][this.column])
               {
                  this.row = nextRow;
                  ((Canvas) this.screen).repaint();
               }
               else if ((this.column != 0) && (this.validCells[nextRow][0]))
               {
                  selectDay(DateUtils.daysInMonth(this.month, this.year));

                  ((Canvas) this.screen).repaint();
               }
            }
            break;
         case FOCUS_AREA_MONTH_TOOLBAR:
         case FOCUS_AREA_OOA_SELECTED_DAY:
            setFocusMode(FOCUS_AREA_SELECTED_DAY);
            ((Canvas) this.screen).repaint();
      }
   }

   public final boolean isActive()
   {
      return (this.focusState != -1) && (this.focusState != FOCUS_AREA_OOA_SELECTED_DAY);
   }

   static {
       cellHeight = CommandScreen.smallFont.getHeight();
       cellWidth = CommandScreen.smallFont.stringWidth("WW");
       gridMinWidth = 7 * cellWidth;
       gridMinHeight = 7 * cellHeight;
       DatePicker.DAY_NAMES = new String[] { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
   }
}
