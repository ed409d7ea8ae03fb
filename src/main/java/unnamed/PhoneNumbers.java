package unnamed;

import java.util.Vector;

/**
 * Finds the links in a wrapped text: e-mail addresses (type 1), phone numbers (type 3), web
 * addresses (type 4) and the "Read More" marker at the end of a partly loaded body (type 8). Each
 * link is a span {type, start, end} in character offsets of the wrapped lines read flat, one
 * after another, which is how TextViewer counts the characters it draws.
 */
public final class PhoneNumbers {

    /** The marker a partly loaded message body ends with. */
    private static final String READ_MORE = "Read More";

    /** Fewer digits than this are not taken for a phone number. */
    private static final int MIN_DIGITS = 7;

    private static final int MAX_DIGITS = 15;

    private String text = "";

    private final Vector spans = new Vector();

    /**
     * Reads all lines of the wrapper, without moving its line cursor, and finds the links in
     * them.
     */
    public final void collect(TextWrapper lines) {
        StringBuffer sb = new StringBuffer();
        synchronized (lines) {
            int keep = lines.getLineIndex();
            lines.setLineIndex(0);
            while (lines.hasNextLine()) {
                sb.append(lines.readLineFlat());
            }
            lines.setLineIndex(keep);
        }
        text = sb.toString();
        spans.removeAllElements();
        scan();
    }

    public final int count() {
        return spans.size();
    }

    /**
     * Returns the link at the given index as {type, start, end}; links are in text order.
     */
    public final int[] getSpan(int index) {
        return (int[]) spans.elementAt(index);
    }

    /**
     * Returns the text of a link.
     */
    public final String extract(int[] span) {
        return text.substring(span[1], span[2]);
    }

    private void scan() {
        int end = text.length();
        // The marker is only a link at the very end of the text.
        if (text.trim().endsWith(READ_MORE)) {
            end = text.lastIndexOf(READ_MORE);
        }
        int i = 0;
        while (i < end) {
            if (isDelimiter(text.charAt(i))) {
                i++;
                continue;
            }
            int wordEnd = i;
            while (wordEnd < end && !isDelimiter(text.charAt(wordEnd))) {
                wordEnd++;
            }
            int next = wordEnd;
            if (!addWord(i, wordEnd)) {
                next = addPhone(i, end);
                if (next <= i) {
                    next = wordEnd;
                }
            }
            i = next;
        }
        if (end < text.length()) {
            spans.addElement(new int[] { 8, end, end + READ_MORE.length() });
        }
    }

    /**
     * Takes the word as an e-mail or web address; the punctuation that ends a sentence is left
     * out of the link.
     */
    private boolean addWord(int start, int end) {
        while (end > start && ".,;:!?".indexOf(text.charAt(end - 1)) >= 0) {
            end--;
        }
        String word = text.substring(start, end).toLowerCase();
        int type = 0;
        if (word.startsWith("http://") || word.startsWith("https://")
            || (word.startsWith("www.") && word.length() > 4)) {
            type = 4;
        } else if (isAddress(word)) {
            type = 1;
        }
        if (type == 0) {
            return false;
        }
        spans.addElement(new int[] { type, start, end });
        return true;
    }

    private static boolean isAddress(String word) {
        if (word.startsWith("mailto:")) {
            word = word.substring(7);
        }
        int at = word.indexOf('@');
        if (at <= 0 || at != word.lastIndexOf('@')) {
            return false;
        }
        int dot = word.lastIndexOf('.');
        return dot > at + 1 && dot < word.length() - 1;
    }

    /**
     * Takes a run of digits, with an optional '+' in front and single spaces, '-', '.', '/' or
     * brackets between them, as a phone number when it has 7 to 15 digits. Returns where the
     * scan goes on, or the start when there is no number there.
     */
    private int addPhone(int start, int end) {
        char first = text.charAt(start);
        if (!(first == '+' || first == '(' || isDigit(first))) {
            return start;
        }
        // A number glued to letters before it, as in "abc123", is not taken.
        if (start > 0 && isLetter(text.charAt(start - 1))) {
            return start;
        }
        int digits = 0;
        int last = -1;
        int i = start;
        while (i < end) {
            char c = text.charAt(i);
            if (isDigit(c)) {
                digits++;
                last = i;
            } else if (c == '+' ? i != start : "-./() ".indexOf(c) < 0) {
                break;
            } else if (i + 1 < end && "-./ ".indexOf(c) >= 0 && "-./ ".indexOf(text.charAt(i + 1)) >= 0) {
                break;
            }
            i++;
        }
        if (last < 0) {
            return start;
        }
        int stop = last + 1;
        // a closing bracket right after the last digit belongs to the number
        if (stop < end && text.charAt(stop) == ')' && text.substring(start, stop).indexOf('(') >= 0) {
            stop++;
        }
        if (stop < text.length() && isLetter(text.charAt(stop))) {
            return start;
        }
        if (digits < MIN_DIGITS || digits > MAX_DIGITS) {
            return stop;
        }
        spans.addElement(new int[] { 3, start, stop });
        return stop;
    }

    private static boolean isDelimiter(char c) {
        return c <= ' ' || "<>\"'[]{}".indexOf(c) >= 0;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '@' || c == '_';
    }
}
