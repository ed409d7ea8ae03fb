package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Thin wrapper over a Hashtable, so each call is synchronized and null keys or values are
 * rejected.
 */
public final class ItemMap {

    public Hashtable items;

    /**
     Create a new instance of this item map.
     */
    public ItemMap() {
        items = new Hashtable();
    }

    /**
     Create a new instance of this item map.
     @param size The size of the map.
     */
    public ItemMap(int size) {
        items = new Hashtable(size);
    }

    /**
     Retrieve an object with a particular key from the map.
     @param val The object key.
     @return The object.
     */
    public final Object get(Object val) {
        return items.get(val);
    }

    /**
     Put a record with a particular key into the map.
     @param val The record key.
     @param cb The record to insert.
     @return The record previously stored under the key, or null.
     */
    public final Object put(Object val, Object cb) {
        return items.put(val, cb);
    }

    /**
     Remove a record with a particular key from the map.
     @param val The record key.
     @return The removed record.
     */
    public final Object remove(Object val) {
        return items.remove(val);
    }

    /**
     Return a Bundle containing all of the items in this item map.
     @return A Bundle containing all of the items in this item map.
     */
    public final Bundle toList() {
        Bundle list = new ArrayItemList();
        // Elements come out in hash order, not insertion order.
        Enumeration eum = items.elements();
        while (eum.hasMoreElements()) {
            list.add(eum.nextElement());
        }
        return list;
    }
}
