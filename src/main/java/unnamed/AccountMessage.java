/*
 * Holds an account message made of four ordered lists (attributes, properties, limit entries and
 * value links) plus one opaque value, and writes or reads them in a binary form. The set, put and
 * merge methods update a matching element in place or else append a new one. Each list therefore
 * keeps one element per match. Links are also indexed in tracked, and every path that adds a link
 * updates both structures together. serialize writes a format byte and then the four lists in a
 * fixed order, and deserialize rebuilds them from a stream in that same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AccountMessage {
    private Log helper;

    /**
     * Written as the first byte of the serialized form; deserialize accepts only 0 here.
     */
    private byte format;

    Bundle attributes;
    Bundle properties;
    Bundle entries;
    Bundle links;

    /**
     * Maps each link to itself so a later putLink, merge or findLink with a matching key reaches
     * the stored link without scanning the links list.
     */
    ItemMap tracked;

    /**
     * Opaque payload; the public constructors start it as Integer 0.
     */
    Object data;

    boolean isIndexable;

    public AccountMessage() {
        this(false, new Integer( 0 ));
    }

    public AccountMessage(final boolean isIndexable) {
        // The argument decides whether this message is indexable.
        this(isIndexable, new Integer( 0 ));
    }

    /**
     * Every constructor ends here; format starts at 0, the only value deserialize accepts, so a
     * fresh message round-trips.
     */
    private AccountMessage(final boolean isIndexable, final Object data) {
        this.helper = Log.getInstance();
        this.format = 0x0;
        this.isIndexable = isIndexable;
        this.data = data;

        this.attributes = new ArrayItemList();
        this.properties = new ArrayItemList();
        this.entries = new ArrayItemList();
        this.links = new ArrayItemList();
        this.tracked = new ItemMap();
    }

    public final void setValue(final Object value) {
        this.data = value;
    }

    public final Object getValue() {
        return this.data;
    }

    public final Bundle getAttributes() {
        return this.attributes;
    }

    public final int getPropertyCount() {
        return this.properties.size();
    }

    public final Attribute getProperty(final short id) {
        return (Attribute)this.properties.get(id);
    }

    public final void setProperty(final short id, final byte value) {
        boolean found = false;

        final Attribute attr = new Attribute(id, value);

        // Scans from last to first and stops at the first id match. Example: with property ids [3,
        // 7], setProperty(7, 1) updates the second element, while setProperty(9, 1) appends and
        // the count becomes 3.
        for (int i = this.properties.size(); i-- > 0 && !found; ) {
            final Attribute existing = (Attribute)this.properties.get(i);
            if (existing.getId() == attr.getId()) {
                existing.setValue(attr.getValue());
                found = true;
            }
        }

        if (!found) {
            this.properties.add(attr);
        }
    }

    public final int getEntryCount() {
        return this.entries.size();
    }

    public final SettingLimits getEntry(final short id) {
        return (SettingLimits)this.entries.get(id);
    }

    public final void putEntry(
        final AttributeKey key,
        final Object lowLimit,
        final Object highLimit
    ) {
        boolean found = false;

        final SettingLimits entry = new SettingLimits(
            key.id, key.index, key.rank, lowLimit, highLimit
        );

        // Matching is decided by SettingLimits.equals; only the limits of the existing entry are
        // overwritten, and its key fields stay as they were.
        for (int i = this.entries.size(); i-- > 0 && !found; ) {
            final SettingLimits existing = (SettingLimits)this.entries.get(i);
            if (existing.equals(entry)) {
                existing.lowLimit = entry.lowLimit;
                existing.highLimit = entry.highLimit;
                found = true;
            }
        }

        if (!found) {
            this.entries.add(entry);
        }
    }

    public final int getLinkCount() {
        return this.links.size();
    }

    public final SettingValue getLink(final short id) {
        return (SettingValue)this.links.get(id);
    }

    public final void putLink(
        final AttributeKey key,
        final Object value,
        final short flags
    ) {
        final SettingValue newLink = new SettingValue(
            key.id, key.index, key.rank, value, flags
        );

        SettingValue oldLink;
        // An update keeps the link at its list position, so serialize keeps the original order.
        if ((oldLink = (SettingValue)this.tracked.get(newLink)) != null) {
            oldLink.value = newLink.value;
            oldLink.flags = newLink.flags;
        } else {
            this.links.add(newLink);
            this.tracked.put(newLink, newLink);
        }
    }

    /**
     * Returns null when no stored link matches the key.
     */
    public final SettingValue findLink(final AttributeKey key) {
        return (SettingValue)this.tracked.get(key);
    }

    /**
     * msg is only read. Each of its lists is walked last to first; matches take msg's values, and
     * new elements are fresh copies, so later changes to msg's element objects do not reach them.
     */
    public final void merge(final AccountMessage msg) {
        Attribute attr;
        Attribute oldAttr;

        for (int i = msg.attributes.size(); i-- > 0; ) {
            attr = (Attribute)msg.attributes.get(i);

            boolean found = false;
            for (int j = this.attributes.size(); j-- > 0 && !found; ) {
                oldAttr = (Attribute)this.attributes.get(j);
                if (oldAttr.getId() == attr.getId()) {
                    oldAttr.setValue(attr.getValue());
                    found = true;
                }
            }

            if (!found) {
                this.attributes.add(new Attribute(attr.getId(), attr.getValue()));
            }
        }

        for (int i = msg.properties.size(); i-- > 0; ) {
            attr = (Attribute)msg.properties.get(i);

            boolean found = false;
            for (int j = this.properties.size(); j-- > 0 && !found; ) {
                oldAttr = (Attribute)this.properties.get(j);
                if (oldAttr.getId() == attr.getId()) {
                    oldAttr.setValue(attr.getValue());
                    found = true;
                }
            }

            if (!found) {
                this.properties.add(new Attribute(attr.getId(), attr.getValue()));
            }
        }

        SettingLimits entry;
        SettingLimits oldEntry;

        for (int i = msg.entries.size(); i-- > 0; ) {
            entry = (SettingLimits)msg.entries.get(i);

            boolean found = false;
            for (int j = this.entries.size(); j-- > 0 && !found; ) {
                oldEntry = (SettingLimits)this.entries.get(j);
                if (oldEntry.equals(entry)) {
                    oldEntry.lowLimit = entry.lowLimit;
                    oldEntry.highLimit = entry.highLimit;
                    found = true;
                }
            }

            if (!found) {
                this.entries.add(
                    new SettingLimits(
                        entry.id, entry.index, entry.rank, entry.lowLimit, entry.highLimit
                    )
                );
            }
        }

        SettingValue link;
        SettingValue oldLink;

        for (int i = msg.links.size(); i-- > 0; ) {
            link = (SettingValue)msg.links.get(i);

            // Same rule as putLink, but an unmatched link is copied before it goes into both links
            // and tracked.
            if ((oldLink = (SettingValue)this.tracked.get(link)) != null) {
                oldLink.value = link.value;
                oldLink.flags = link.flags;
            } else {
                final SettingValue subscriber = new SettingValue(
                    link.id, link.index, link.rank, link.value, link.flags
                );
                this.links.add( subscriber );
                this.tracked.put(subscriber, subscriber);
            }
        }
    }

    /**
     * Layout example: 2 attributes, 0 properties, 1 entry and 0 links give byte 0, short 2, two
     * attribute records, short 0, short 1, one limits record, short 0.
     */
    public final Z7Result serialize(final OutputStream os) {
        Z7Result code = Z7Result.NONE;

        final DataOutputStream output = new DataOutputStream(os);

        try {
            output.writeByte(this.format);

            short attributeCount = (short)this.attributes.size();
            // A count is written only while code still reports success; after an item write fails,
            // later counts and items are skipped, and the failing code is returned.
            if (Z7Result.isSuccess(code)) {
                output.writeShort(attributeCount);
            }
            for (int i = 0; i < attributeCount && Z7Result.isSuccess(code); i++) {
                // Items write to os directly; DataOutputStream adds no buffering, so their bytes
                // land right after the count written through output.
                code = ((Attribute)this.attributes.get(i)).writeTo(os);
            }

            short propertyCount = (short)this.properties.size();
            if (Z7Result.isSuccess(code)) {
                output.writeShort(propertyCount);
            }
            for (int i = 0; i < propertyCount && Z7Result.isSuccess(code); i++) {
                code = ((Attribute)this.properties.get(i)).writeTo(os);
            }

            short restrictionCount = (short)this.entries.size();
            if (Z7Result.isSuccess(code)) {
                output.writeShort(restrictionCount);
            }
            for (int i = 0; i < restrictionCount && Z7Result.isSuccess(code); i++) {
                code = ((SettingLimits)this.entries.get(i)).write(os);
            }

            short valueCount = (short)this.links.size();
            if (Z7Result.isSuccess(code)) {
                output.writeShort(valueCount);
            }
            for (int i = 0; i < valueCount && Z7Result.isSuccess(code); i++) {
                code = ((SettingValue)this.links.get(i)).writeTo(os);
            }

        } catch (final IOException e) {
            // An IOException from the byte or count writes turns into WRITE_FAILED.
            Log.warn("error serializing Z7AccountServiceMessage", e);
            code = Z7Result.WRITE_FAILED;
        }

        return code;
    }

    /**
     * The four lists are cleared before reading, so on failure the message holds only what was
     * read up to that point. tracked is reset too, so links from earlier content are not findable.
     */
    public final Z7Result deserialize(final InputStream is) {
        Z7Result code = Z7Result.NONE;

        DataInputStream input = new DataInputStream(is);

        attributes.clear();
        properties.clear();
        entries.clear();
        links.clear();
        this.tracked = new ItemMap();

        try {
            this.format = input.readByte();

            // Any other format leaves all lists empty and returns READ_FAILED.
            if (this.format == 0) {
                // A zero or negative count reads no items.
                short attributeCount = input.readShort();
                for (int i = 0; i < attributeCount && Z7Result.isSuccess(code); i++) {
                    Attribute attribute = new Attribute();
                    // A failed item is not added and ends its loop; the later counts are still
                    // read, but their loops do not run, so no more items are added.
                    if (Z7Result.isSuccess(code = attribute.readFrom(is))) {
                        this.attributes.add(attribute);
                    }
                }

                short propertyCount = input.readShort();
                for (int i = 0; i < propertyCount && Z7Result.isSuccess(code); i++) {
                    Attribute property = new Attribute();
                    if (Z7Result.isSuccess(code = property.readFrom(is))) {
                        this.properties.add(property);
                    }
                }

                short restrictionCount = input.readShort();
                for (int i = 0; i < restrictionCount && Z7Result.isSuccess(code); i++) {
                    SettingLimits entry = new SettingLimits();
                    if (Z7Result.isSuccess(code = entry.read(is))) {
                        this.entries.add(entry);
                    }
                }

                short valueCount = input.readShort();
                for (int i = 0; i < valueCount && Z7Result.isSuccess(code); i++) {
                    final SettingValue newLink = new SettingValue();
                    // Both links and tracked are filled so findLink works on the loaded content.
                    if (Z7Result.isSuccess(code = newLink.readFrom(is))) {
                        this.links.add(newLink);
                        this.tracked.put(newLink, newLink);
                    }
                }
            } else {
                code = Z7Result.READ_FAILED;
            }
        } catch (final IOException e) {
            // Any IOException, including end of stream, gives READ_FAILED and keeps what was read
            // so far.
            Log.warn("error deserializing Z7AccountServiceMessage", e);
            code = Z7Result.READ_FAILED;
        }

        return code;
    }

}
