package unnamed;

import java.util.Enumeration;

public final class ItemFactory extends AbstractItemFactory
{
    private UniqueId style = null;

    public ItemFactory(PacketMultiplexer multiplexer, byte flags, UniqueId style)
    {
        super(multiplexer, flags);
                this.style = style;
    }

    public ItemFactory(PacketMultiplexer multiplexer)
    {
        super(multiplexer, (byte) 0);
    }

    public final Item getDefaultItem(short id)
    {
        BoundDataStore entry = null;

        // Always looks up and stores under id 11 whatever id is passed, so every caller shares one
        // default entry.
        if ((entry = (BoundDataStore) handlers.get(new Short((short)11))) == null)
        {
            entry = new BoundDataStore((short)11, this.transport, this.port, this.style);
            this.handlers.put(new Short((short)11), entry);
        }

        return (BoundDataStore)entry;
    }

    public final Item getItem(short id, byte flags, UniqueId style)
    {
        BoundDataStore entry = null;

        // Builds and caches an entry only on the first request for an id; later calls return that
        // entry, ignoring the passed flags and style.
        if ((entry = (BoundDataStore) handlers.get(new Short(id))) == null) {
            entry = new BoundDataStore(id, this.transport, flags, style);
            this.handlers.put(new Short(id), entry);
        }

        return (BoundDataStore)entry;
    }

    public final void applyStyle(UniqueId source)
    {
        this.style.copyFrom(source);

        Object element = null;

        // Merges the style into every cached value that is itself an ItemFactory, recursively.
        Enumeration elements = this.handlers.items.elements();
        while (elements.hasMoreElements()) {
            if ((element = elements.nextElement()) instanceof ItemFactory) {
                ((ItemFactory)element).applyStyle(source);
            }
        }
    }
}
