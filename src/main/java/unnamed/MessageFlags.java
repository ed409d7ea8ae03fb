/*
 * Holds six message flags, five booleans and an importance level that starts at 5, and gives them
 * value-based equals, hashCode and toString.
 */
package unnamed;

/**
 * Message flags
 */
public final class MessageFlags {

    private boolean unread = false;
    private boolean replied = false;
    private boolean repliedAll = false;
    private boolean forwarded = false;
    private short importance = 5;
    private boolean readReceiptRequest = false;

    public MessageFlags() {
    }

    /**
     * Adds a distinct weight for each set boolean to importance, so flag sets that are equal under
     * equals always hash alike; e.g. unread and replied at importance 5 give 1 + 13 + 5 = 19.
     * Different flag sets can still share a hash.
     */
    public final int hashCode() {
        return (unread ? 1 : 0) +
                (replied ? 13 : 0) +
                (repliedAll ? 31 : 0) +
                (forwarded ? 43 : 0) +
                importance +
                (readReceiptRequest ? 89 : 0);
    }

    /**
     * Compares all six fields; null or any other type gives false.
     */
    public final boolean equals(Object obj) {
        if (!(obj instanceof MessageFlags)) {
            return false;
        }
        MessageFlags o = (MessageFlags) obj;
        if (unread == o.unread &&
                replied == o.replied &&
                repliedAll == o.repliedAll &&
                forwarded == o.forwarded &&
                importance == o.importance &&
                readReceiptRequest == o.readReceiptRequest) {
            return true;
        }
        return false;
    }

    /**
     * With the defaults this gives Flags: UNREAD[0] REPLIED[0] REPLIEDALL[0] FORWARDED[0]
     * IMPORTANCE[5] READRECEIPTREQUEST[0].
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("Flags: ");

        buffer.append("UNREAD[");
        buffer.append(unread ? "1]" : "0]");

        buffer.append(" REPLIED[");
        buffer.append(replied ? "1]" : "0]");

        buffer.append(" REPLIEDALL[");
        buffer.append(repliedAll ? "1]" : "0]");

        buffer.append(" FORWARDED[");
        buffer.append(forwarded ? "1]" : "0]");

        buffer.append(" IMPORTANCE[");
        buffer.append(importance);
        buffer.append("]");

        buffer.append(" READRECEIPTREQUEST[");
        buffer.append(readReceiptRequest ? "1]" : "0]");

        return buffer.toString();
    }
}
