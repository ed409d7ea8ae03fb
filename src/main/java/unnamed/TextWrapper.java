/*
 * Breaks a string or char array into lines that fit a pixel width under a given font, then lets
 * callers read them through a cursor. wrap calls nextLine until the source is used up or a NUL is
 * met, stores each line in lines, and ends with an empty string. nextLine breaks at spaces and
 * tabs, at CR, LF, CR LF and form feed, after wide characters and before '<'. lineIndex is the
 * read cursor moved by advance, back, readLine and previousLine, and hasNextLine and hasPrevLine
 * bound it. rewrapLast replaces the tail of lines with text that has more appended.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {
   private final Font font;
   private final String text;
   private final int offset;
   private char[] chars;
   private int position;
   /**
    * Holds every wrapped line in order; the last element is always the empty string added by wrap.
    */
   private Vector lines = null;
   int lineIndex = 0;
   private int mark = 0;
   /**
    * Only the next reset uses this: reset copies it into lineIndex and then clears it to 0.
    */
   int startLine = 0;
   /**
    * Set once nextLine meets a NUL character, so hasMore reports false even when characters
    * remain.
    */
   private boolean ended = false;

   public TextWrapper(String text, Font font) {
      this.lines = new Vector();
      this.text = text;
      this.chars = null;
      this.offset = 0;
      this.font = font;
      this.reset();
   }

   public TextWrapper(char[] chars, int count, Font font) {
      this.lines = new Vector();
      this.text = null;
      this.chars = chars;
      this.offset = 0;
      this.font = font;
      this.reset();
   }

   public final synchronized int getLineIndex() {
      return this.lineIndex;
   }

   public final synchronized void setLineIndex(int index) {
      this.lineIndex = index;
   }

   public final int getLineCount() {
      return this.lines != null?this.lines.size():0;
   }

   public final void reset() {
      this.position = 0;
      this.lineIndex = this.startLine;
      this.startLine = 0;
   }

   private synchronized boolean hasMore() {
      return !this.ended && this.position < this.length();
   }

   public final synchronized boolean hasNextLine() {
      return this.lines != null && this.lineIndex < this.lines.size();
   }

   public final synchronized boolean hasPrevLine() {
      return this.lines != null && this.lineIndex > 0;
   }

   private int length() {
      return this.chars != null?this.chars.length - this.offset:this.text.length();
   }

   private char charAt(int index) {
      return this.chars != null?this.chars[this.offset + index]:this.text.charAt(index);
   }

   public final synchronized void wrap(int maxWidth) {
      // A width no wider than one 'W' is rejected, so each line can hold at least one character.
      if(maxWidth <= this.font.charWidth('W')) {
         throw new IllegalArgumentException("Too small width for wrapper");
      } else {
         this.hasMore();

         while(this.hasMore()) {
            this.lines.addElement(this.nextLine(maxWidth, false));
         }

         // This terminator is why callers take getLineCount() - 1 as the number of text lines.
         this.lines.addElement("");
      }
   }

   public final synchronized void rewrapLast(int maxWidth, String appended) {
      // Drops the trailing empty line and the last line of text, then takes the line before it
      // without its last character. The result is wrapped again as a char array, which then takes
      // precedence over text.
      this.lines.removeElement(this.lines.lastElement());
      this.lines.removeElement(this.lines.lastElement());
      StringBuffer buffer;
      (buffer = new StringBuffer((String)this.lines.lastElement())).deleteCharAt(buffer.length() - 1);
      buffer.append(appended);
      // This line is removed because the wrap below produces it again from the buffer.
      this.lines.removeElement(this.lines.lastElement());
      TextWrapper wrapper;
      (wrapper = this).chars = buffer.toString().toCharArray();
      wrapper.position = 0;
      // Clearing ended and position lets hasMore be true again, so wrap appends after the kept
      // lines.
      wrapper.ended = false;
      wrapper.wrap(maxWidth);
   }

   public final synchronized void advance() {
      ++this.lineIndex;
   }

   public final synchronized void back() {
      --this.lineIndex;
   }

   public final synchronized String previousLine() {
      // Pre-decrement returns the line before the cursor and leaves the cursor on it.
      return (String)this.lines.elementAt(--this.lineIndex);
   }

   public final synchronized String readLineFlat() {
      return this.readLine(true);
   }

   public final synchronized String readLine(boolean flatten) {
      // Post-increment returns the line at the cursor and moves past it.
      String line = (String)this.lines.elementAt(this.lineIndex++);
      return flatten?line.replace('\n', ' '):line;
   }

   private synchronized String nextLine(int maxWidth, boolean flag) {
      StringBuffer line = new StringBuffer();
      StringBuffer word = new StringBuffer();

      // Stepping back one lets the pre-increment in the loop start scanning at the current
      // position.
      --this.position;

      while(++this.position < this.length()) {
         char ch;
         if((ch = this.charAt(this.position)) == 0) {
            this.ended = true;
            line.append(word);
            return line.toString();
         }

         if(this.position < this.length() - 1 && ch == 13 && this.charAt(this.position + 1) == 10) {
            // Skipping both characters leaves position on the first character after the pair.
            this.position += 2;
            line.append(word);
            line.append('\n');
            return line.toString();
         }

         if(ch == 13 || ch == 10 || ch == 12) {
            ++this.position;
            line.append(word);
            line.append('\n');
            return line.toString();
         }

         if(ch == 9 || ch == 32) {
            line.append(word).append(ch);
            word.setLength(0);
         } else {
            word.append(ch);
            // When the word overflows, the break falls before the word; for example, with word
            // "abc" ending at index 9, position goes back 2 to 7, where the next call starts.
            if(this.font.stringWidth(line.toString()) + this.font.stringWidth(word.toString()) > maxWidth) {
               if(line.length() > 0) {
                  this.position -= word.length() - 1;
                  return line.toString();
               }

               // A single word wider than maxWidth is cut before its last character, and the next
               // call starts again at that character.
               return word.deleteCharAt(word.length() - 1).toString();
            }

            // wide characters may be broken after any character
            if(ch >= 4352) {
               line.append(word);
               word.setLength(0);
            }
         }

         // allow a break right before a '<'
         if(this.position < this.length() - 1 && this.charAt(this.position + 1) == '<' && ch > ' ' && 60 != ch) {
            line.append(word).append(' ');
            word.setLength(0);
         }
      }

      if(this.font.stringWidth(line.toString()) + this.font.stringWidth(word.toString()) > maxWidth) {
         if(line.length() > 0) {
            this.position -= word.length() - 1;
            return line.toString();
         }

         --this.position;
         return word.deleteCharAt(word.length() - 1).toString();
      }

      line.append(word);
      return line.toString();
   }
}
