/*
 * Holds one change entry (handle, index, owner, payload, mode, sequence, low-water value and flag
 * bits) plus a singly linked chain of later entries reached through pending. Setters OR a bit into
 * a private dirty mask when they change a field, and the flag queries read the last record of the
 * chain, found by getRoot. attachPending appends to that chain. complete and markComplete walk it
 * against a local sequence (lcc), after checking the first entry against a remote value (rcc), and
 * drop or fold in entries up to lcc. copy and sameAs cover every field except dirty and pending.
 */
package unnamed;

public final class ChangeRecord {

    private static final Log logger = Log.getInstance();

    private int handle;
    private int index;
    private BaseCommand owner;
    private short mode;
    private short sequence = 0;
    private short lowWater = 0;
    protected ChangeKey payload;
    /**
     * Bit set built up by markDirty from the DIRTY_* constants whenever a setter changes a field;
     * no method here clears it.
     */
    private byte dirty = 0;
    private short flags;
    /**
     * Next entry in the pending chain, or null at its end; getRoot follows these links to the last
     * entry.
     */
    private ChangeRecord pending;

    /**
     * One dirty bit per field group; they are combined by OR into dirty, so several changes can be
     * recorded at once.
     */
    private static final byte DIRTY_OWNER = 1;
    private static final byte DIRTY_DATA = 2;
    private static final byte DIRTY_HANDLE = 4;
    private static final byte DIRTY_SEQUENCE = 16;
    private static final byte DIRTY_LOWWATER = 32;
    private static final byte DIRTY_1MASK = 64;

    public ChangeRecord(int handle, int index, BaseCommand owner, ChangeKey payload, short mode) {
        this.handle = handle;
        this.index = index;
        this.owner = owner;
        this.payload = payload;
        this.mode = mode;
        this.sequence = 0;
        this.lowWater = 0;
        this.flags = 0;
        this.pending = null;
    }

    /**
     * Used only by copy. pending starts null, so a copy never shares the original's chain, and
     * dirty starts at 0.
     */
    private ChangeRecord(int handle, int index, BaseCommand owner, ChangeKey payload, short mode, short sequence, short lowWater, short flags) {
        this.handle = handle;
        this.index = index;
        this.owner = owner;
        this.payload = payload;
        this.mode = mode;
        this.sequence = sequence;
        this.lowWater = lowWater;
        this.flags = flags;
        this.pending = null;
    }

    /**
     * Shallow copy: the owner and payload references are shared with this record, while pending
     * and dirty are not carried over. The result is returned as Object, so callers cast it.
     */
    public final Object copy() {
        ChangeRecord copy = new ChangeRecord(this.handle,
                this.index, this.owner, this.payload, this.mode,
                this.sequence, this.lowWater, this.flags);
        return copy;
    }

    /**
     * Returns true for the same reference, including both null, and false when exactly one side is
     * null; otherwise it uses equals.
     */
    private static boolean equalsNullable(Object val1, Object val2) {
        if (val1 == val2) {
            return true;
        } else if (val1 != null && val2 != null) {
            return val1.equals(val2);
        } else {
            return false;
        }
    }

    /**
     * Compares every field except dirty and pending; owner and payload go through equalsNullable,
     * so two null owners count as equal. A null argument gives false.
     */
    public final boolean sameAs(ChangeRecord that) {
        if (that == null) {
            return false;
        } else if (this.handle != that.handle) {
            return false;
        } else if (this.index != that.index) {
            return false;
        } else if (!ChangeRecord.equalsNullable(this.owner, that.owner)) {
            return false;
        } else if (this.mode != that.mode) {
            return false;
        } else if (this.sequence != that.sequence) {
            return false;
        } else if (this.lowWater != that.lowWater) {
            return false;
        } else if (!ChangeRecord.equalsNullable(this.payload, that.payload)) {
            return false;
        } else if (this.flags != that.flags) {
            return false;
        } else {
            return true;
        }
    }

    public final int getHandle() {
        return this.handle;
    }

    /**
     * The dirty bit is set only when the id actually changes; assigning the current value leaves
     * dirty untouched.
     */
    public final void setHandle(int virtualId) {
        if (virtualId != this.handle) {
            this.markDirty(DIRTY_HANDLE);
        }
        this.handle = virtualId;
    }

    public final int getIndex() {
        return this.index;
    }

    public final BaseCommand getOwner() {
        return this.owner;
    }

    /**
     * Sets the owner, marking it dirty, and passes it on to the pending
     * change record.
     *
     * @param value
     */
    public final void setOwner(BaseCommand value) {
        // && binds tighter than ||, so this marks dirty whenever the current owner is non-null, or
        // when a non-null value is not sameAs the current owner. Only null replacing null skips
        // the mark: current X and new X is still marked.
        if (value != null && !value.sameAs(this.owner) || this.owner != null) {
            this.markDirty(DIRTY_OWNER);
        }
        this.owner = value;
        // Recurses down the whole pending chain, so every later entry gets the same owner and sets
        // its own dirty bit.
        if (this.pending != null) {
            this.pending.setOwner(value);
        }
    }

    public final short getMode() {
        return this.mode;
    }

    /**
     * Pre-increment, so a sequence of 4 returns 5; short arithmetic wraps 32767 to -32768.
     */
    public final short nextSequence() {
        this.markDirty(DIRTY_SEQUENCE);
        return ++this.sequence;
    }

    public final short getSequence() {
        return this.sequence;
    }

    public final void setSequence(short seq) {
        if (seq != this.sequence) {
            this.markDirty(DIRTY_SEQUENCE);
        }
        this.sequence = seq;
    }

    public final short getLowWater() {
        return this.lowWater;
    }

    public final void setLowWater(short lowWater) {
        if (lowWater != this.lowWater) {
            this.markDirty(DIRTY_LOWWATER);
        }
        this.lowWater = lowWater;
    }

    public final short getFlags() {
        return this.flags;
    }

    /**
     * Marks dirty even when every bit in newflags is already set.
     */
    public final void addFlags(short newflags) {
        this.markDirty(DIRTY_1MASK);
        this.flags |= newflags;
    }

    /**
     * Clears the given bits: flags 0x15 with newflags 0x04 becomes 0x11. Dirty is marked in every
     * case.
     */
    public final void clearFlags(short newflags) {
        this.markDirty(DIRTY_1MASK);
        this.flags &= ~newflags;
    }

    public final ChangeKey getPayload() {
        return this.payload;
    }

    /**
     * Reads the payload of the last entry in the chain, or this record's own payload when nothing
     * is pending.
     */
    public final ChangeKey getRootPayload() {
        return this.getRoot().payload;
    }

    /**
     *
     * Sets the "data" member to the specified payload and marks it dirty.
     *
     * @param value
     */
    public final void setPayload(ChangeKey value) {
        // Same precedence as setOwner: dirty is marked whenever the current payload is non-null,
        // or when a non-null value is not sameAs it.
        if (value != null && !value.sameAs(this.payload) || this.payload != null) {
            this.markDirty(DIRTY_DATA);
        }
        this.payload = value;
    }

    /**
     * This and the other hasBit queries test the flags of getRoot, not this record's own flags, so
     * with a pending chain they report the last entry.
     */
    public final boolean hasBit1() {
        if ((this.getRoot().flags & 1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasBit4() {
        if ((this.getRoot().flags & 4) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasBit16() {
        if ((this.getRoot().flags & 16) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasBit4OrBit16() {
        if (this.hasBit4() || this.hasBit16()) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasBit32() {
        if ((this.getRoot().flags & 32) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasPending() {
        if (this.pending != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * If the item already has a list of pending change records,
     * attach the new change to the end of the list. If the item doesn't have
     * a list of pending changes, add the new change to the item's list of
     * pending changes.
     */
    public final Z7Result attachPending(ChangeRecord newTail) {
        // Links newTail after the current last entry. Anything newTail already links to stays
        // attached, and the result is NONE in every case.
        ChangeRecord tail = this.getRoot();
        tail.pending = newTail;
        return Z7Result.NONE;
    }

    /**
     *
     * Returns the last record of the pending chain.
     */
    public final ChangeRecord getRoot() {
        ChangeRecord record;
        // The loop has an empty body and only advances; with no chain it returns this.
        for (record = this; record.pending != null; record = record.pending) {
        }
        return record;
    }

    /**
     *
     * Handler for this.complete(v) and this.markComplete(v).
     */
    private Z7Result completeChanges(short lcc, short rcc, boolean markOnly) {
        // Example for this→A(seq 1)→B(seq 2)→C(seq 5) with lcc 3: A is unlinked while walking, the
        // loop stops at C, complete copies B's payload, flags and handle into this and relinks
        // this→C, and markComplete just leaves this→C. With lcc 6, complete takes C's fields and
        // ends the chain, while markComplete ends the chain and returns IGNORED.
        ChangeRecord oldchange = this;
        ChangeRecord newchange = this.pending;

        if (newchange == null) {
            Log.debug("pendingChangeComplete - no pending items to flag as complete, ignoring completion request");
            return Z7Result.IGNORED;
        }

        // Only the first pending entry is checked against lcc and rcc; if it is already newer than
        // either, nothing is touched.
        if (newchange.sequence > lcc || newchange.lowWater > rcc) {
            StringBuffer message = new StringBuffer();
            message.append("Warning, pendingChangeComplete - (lcc: ");
            message.append(newchange.sequence);
            message.append(", rcc: ");
            message.append(newchange.lowWater);
            message.append(") is older than first list entry (lcc: %ld, rcc: %ld)");
            message.append(" so nothing to complete, ignoring completion request");
            Log.error(message.toString());
            return Z7Result.IGNORED;
        }

        // cursor holds the sequence of the last entry walked that was at or below lcc.
        short cursor = newchange.sequence;
        boolean found = false;
        while (!found) {
            // stop at the end of the chain or at the first record newer than lcc
            if (newchange == null || (cursor <= lcc && newchange.sequence > lcc)) {
                // Full completion folds the last entry at or below lcc (oldchange) into this
                // record through the setters, so dirty bits are set. this then points at the first
                // newer entry, and the folded entry is cut loose.
                if (!markOnly) {
                    ChangeRecord newrecord = this;
                    ChangeRecord oldrecord = oldchange;
                    newrecord.setPayload(oldrecord.payload);
                    // Flags are reset first so that addFlags leaves exactly oldrecord's bits and
                    // also marks them dirty.
                    newrecord.flags = 0;
                    newrecord.addFlags(oldrecord.flags);
                    newrecord.setHandle(oldrecord.handle);
                    ChangeRecord templist = newrecord.pending;
                    ChangeRecord detached = oldrecord != newrecord.pending ? oldrecord : null;

                    newrecord.pending = oldrecord.pending;

                    if (templist != null) {
                        templist.pending = null;
                    }

                    if (detached != null) {
                        detached.pending = null;
                    }

                    return Z7Result.NONE;
                }
                found = true;
            }

            // Each entry already passed is unlinked, so entries at or below lcc drop out of the
            // chain one by one as the walk moves on.
            if (oldchange != this) {
                oldchange.pending = null;
                oldchange = null;
            }

            this.pending = newchange;

            // markComplete returns NONE only when an entry newer than lcc remains after this; if
            // the whole chain was consumed it falls through to IGNORED.
            if (found) {
                if (newchange != null) {
                    return Z7Result.NONE;
                }
                break;
            }

            oldchange = newchange;
            cursor = newchange.sequence;
            newchange = newchange.pending;
        }
        return Z7Result.IGNORED;
    }

    public final Z7Result complete(short lcc, short rcc) {
        return this.completeChanges(lcc, rcc, false);
    }

    public final Z7Result markComplete(short lcc, short rcc) {
        return this.completeChanges(lcc, rcc, true);
    }

    /**
     * Drops the whole chain from this record; entries further down keep their own links to each
     * other.
     */
    public final Z7Result detach() {
        this.pending = null;
        return Z7Result.NONE;
    }

    private void markDirty(byte mask) {
        this.dirty |= mask;
    }
}
