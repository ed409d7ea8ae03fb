package unnamed;

import java.util.NoSuchElementException;

/**
 * Splits string into tokens by char delimiters.
 * Consecutive delimiters yield empty tokens.
 */
public final class DelimitedTokenizer {

    /**
     * Current string position
     */
    private int position;

    /**
     * Exclusive end of the current token: the next delimiter index, or the source length when none
     * remains.
     */
    private int end;

    /**
     * Delimiters list as byte codes
     */
    private byte[] delimiters;

    /**
     * Source string for tokens calculation
     */
    private String source;

    /**
     * Constructs initial tokenizer state from the given string to split up.
     *
     * @param source    source string.
     * @param delims    characters used to divide the source string into tokens.
     */
    public DelimitedTokenizer(String source, String delims) {
        // Delimiters are compared as bytes, so only single-byte characters in the platform charset
        // are matched as given.
        delimiters = delims.getBytes();
        this.source = source;
        this.position = 0;
        // A source with no delimiter becomes one token covering the whole string; an empty source
        // yields one empty token.
        this.end = indexOfAnyDelimiter(source, delimiters, position);
        if(end == -1)
            end = source.length();
    }

    /**
     * Returns the first position of any delimiter in given ASCII string
     *
     * @param str           Input ASCII String.
     * @param delim         Array of ASCII delimiters.
     * @param startIndex    Start index for string search.
     * @return              Position of delimiter if found, otherwise -1.
     */
    private static int indexOfAnyDelimiter(String str, byte[] delim, int startIndex){
        int delimPos = -1;

        // Scans the whole string once per delimiter and keeps the smallest hit; for "a;b,c" with
        // ";," the result is 1.
        for (int i = 0; i < delim.length; i++) {
            int newPos;
            if((newPos = str.indexOf(delim[i], startIndex)) != -1) 
				if(delimPos == -1 || newPos < delimPos) 
					delimPos = newPos;
        }
        return delimPos;
    }

    /**
     * Returns true if there are more tokens available in the source string.
     *
     * @return true if has next token exist.
     */
    public final boolean hasMoreTokens() {
        // Position equal to end still counts, so a trailing delimiter gives a final empty token:
        // "a," yields "a" and "".
        return end != -1 && position <= end;
    }

    /**
     * Returns the next token from this tokenizer string
     *
     * @return next token.
     * @exception java.util.NoSuchElementException if no more tokens are available.
     */
    public final String nextToken() {
        if (!hasMoreTokens())
            throw new NoSuchElementException();

        String token = source.substring(position, end);
        // Skips the single delimiter at end; two adjacent delimiters therefore produce an empty
        // token between them.
        position = end + 1;
        end = indexOfAnyDelimiter(source, delimiters, position);
        // After the last token position is length + 1, which exceeds end and ends iteration.
        if(end == -1)
            end = source.length();

        return token;
    }

}
