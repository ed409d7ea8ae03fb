package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class TextWrapperTest {

    @Test
    public void longLineIsWrappedAtWordBoundsWithinTheWidth() {
        HeadlessDevice.start();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        String text = "the quick brown fox jumps over the lazy dog and runs far away";
        int width = font.stringWidth("the quick brown fox");
        TextWrapper wrapper = new TextWrapper(text, font);
        wrapper.wrap(width);

        StringBuffer joined = new StringBuffer();
        int lines = 0;
        while (wrapper.hasNextLine()) {
            String line = wrapper.readLineFlat();
            joined.append(line);
            if (line.length() == 0) {
                continue;
            }
            lines++;
            assertTrue(line, font.stringWidth(line.trim()) <= width);
            // a line ends where a word ends: at a space or at the end of the text
            assertTrue(line, line.endsWith(" ") || joined.length() == text.length());
        }
        assertEquals(text, joined.toString());
        assertTrue(lines > 2);
    }

    @Test
    public void textAppendedToAWrappedBodyIsWrappedAgain() {
        HeadlessDevice.start();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int width = font.stringWidth("Body text and more Read More") * 2;
        // as the message viewer builds it: the whole array, ending in the read-more marker
        TextWrapper wrapper = new TextWrapper("Body text\nRead More".toCharArray(), 0, font);
        wrapper.wrap(width);
        wrapper.rewrapLast(width, " and more\nRead More");
        wrapper.setLineIndex(0);

        StringBuffer joined = new StringBuffer();
        while (wrapper.hasNextLine()) {
            joined.append(wrapper.readLineFlat());
        }
        assertEquals("Body text and more Read More", joined.toString());
    }
}
