/*
 * List item that shows an optional title and text wrapped to its width, with an optional left
 * icon, status LED and right icon. The constructor and setRightIcon each build a TextWrapper over
 * the title, a newline and the text. They wrap it to the width minus a 6-pixel margin and 16
 * pixels per counted icon, copy the flattened lines into lines, and derive height from the number
 * of text lines. paint draws the background, the icons and those lines, and paintFocus draws a
 * frame. The item is not focusable, and key 8 goes to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedTextItem extends BaseItem {
  // upper 16 bits carry a status indicator, lower 16 bits the icon
  private int leftIcon = -1;
  private int rightIcon = -1;
  public String title;
  private TextWrapper textWrapper;
  private String[] lines;

  public WrappedTextItem(int id, String title, String text, int leftIcon) {
    this(id, title, text, leftIcon, CommandScreen.smallFont);
  }

  public WrappedTextItem(int id, String title, String text, int leftIcon, Font font) {
    super(id);
    this.text = this.value = text;
    this.title = title;
    focusable = false;
    this.leftIcon = leftIcon;
    this.font = font;
    this.textWrapper = new TextWrapper(
            (this.title != null ? this.title + "\n" : "")
            + this.text, this.font);
    // Only the left icon narrows the text here; setRightIcon wraps again when a right icon is
    // added.
    this.textWrapper.wrap(width - 6 - (this.leftIcon != -1 ? 16 : 0));
    // wrap ends with an empty line, so lastLine is the number of text lines; for example, title
    // plus one short text line gives lines "Title", "text", "" and lastLine 2, so height is 6 plus
    // 2 font heights.
    int lastLine = this.textWrapper.getLineCount() - 1;
    this.lines = new String[lastLine + 1];
    int lineIndex = 0;

    while(this.textWrapper.hasNextLine()) {
      // readLineFlat turns the newline kept after the title into a space before storing the line.
      this.lines[lineIndex] = this.textWrapper.readLineFlat();
      ++lineIndex;
    }

    int textHeight;
    if(lastLine > 0) {
      textHeight = lastLine * this.font.getHeight();
    } else {
      // lastLine is 0 when no text lines were produced, such as a null title and empty text,
      // leaving a height of 6.
      textHeight = 0;
    }

    this.height = 6 + textHeight;
  }

  public final void setRightIcon(int icon) {
    this.rightIcon = icon;
    // The title is joined to the text with a newline, as in the constructor, and both icons
    // narrow the width.
    this.textWrapper = new TextWrapper((this.title != null?this.title + "\n":"") + this.text, this.font);
    // Unlike the constructor, this width also subtracts 16 when a right icon is set.
    this.textWrapper.wrap(width - 6 - (this.leftIcon != -1?16:0) - (this.rightIcon != -1?16:0));
    int lastLine = this.textWrapper.getLineCount() - 1;
    this.lines = new String[lastLine + 1];
    int lineIndex = 0;

    while(this.textWrapper.hasNextLine()) {
      this.lines[lineIndex] = this.textWrapper.readLineFlat();
      ++lineIndex;
    }

    this.height = lastLine > 0?lastLine * this.font.getHeight():0;
    this.height += 6;
  }

  public final void paint(Graphics graphics, int x, int y, int extent) {
      int textX = x + 0 + 6;
    if(this.leftIcon != -1) {
      // With a left icon the text starts 26 pixels to the right of x.
      textX = x + 0 + 16 + 6 + 4;
      byte indent = 0;
      // With a left icon, paint itself raises a height of 16 or less to 22, so the icon fits.
      if(this.height <= 16) {
        this.height = 22;
      }
    }

    graphics.setFont(this.font);
    graphics.setColor(15662846);
    graphics.fillRect(x + 0, y, this.getWidth(), this.getHeight());
    graphics.setColor(0);
    int iconX;
    if(this.leftIcon != -1) {
      iconX = x + 0 + 5;
      int iconY = y + 4;
      // A status LED is drawn only when the upper 16 bits hold a positive value.
      if(this.leftIcon >> 16 > 0) {
        UiUtil.drawStatusLed(graphics, this.leftIcon >> 16, iconX, iconY);
      }

      // The short cast keeps only the lower 16 bits, the icon.
      ImageUtil.drawIcon(graphics, (short)this.leftIcon, iconX, iconY);
    }

    if(this.rightIcon != -1) {
      // The right icon sits 8 plus 16 pixels in from the right edge.
      iconX = x + 0 + this.getWidth() - 8 - 16;
      ImageUtil.drawIcon(graphics, this.rightIcon, iconX, y + 4);
    }

    int lineY = y + 4;
    int lineHeight = this.font.getHeight();

    for(int lineIndex = 0; lineIndex < this.lines.length; ++lineIndex) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each line's top-left corner is at textX,
      // lineY.
      graphics.drawString(this.lines[lineIndex], textX, lineY, 20);
      lineY += lineHeight;
    }

  }

  public final void paintFocus(Graphics graphics, int y) {
    int previousColor = graphics.getColor();
    graphics.setColor(26265);
    // Both frames are inset 4 pixels from the item's edges, and the previous color is restored
    // after them.
    graphics.drawRect(0 + 4, y + 4 - 2, this.getWidth() - 8 + 1, this.getHeight() - 4 + 2);
    graphics.drawRoundRect(0 + 4 - 1, y + 4 - 3, this.getWidth() - 8 + 3, this.getHeight() - 4 + 4, 6, 6);
    graphics.setColor(previousColor);
  }

  public final boolean handleKey(int key) {
    // Key 8 is consumed only when a listener is set; otherwise BaseItem handles it.
    if(key == 8 && super.listener != null) {
      super.listener.onEvent(parent, this, key);
      return true;
    } else {
      return super.handleKey(key);
    }
  }
}
