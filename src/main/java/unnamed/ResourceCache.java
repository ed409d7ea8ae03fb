package unnamed;

import java.util.Hashtable;

/**
 * Resources (icons) downloaded from the relay, by resource uid. They are kept in record store 10
 * (one record per resource), so they are downloaded again only when the relay has a newer one.
 */
public final class ResourceCache {

    private static final int STORE = 10;

    /** Resources by uid, loaded from the store on first use. */
    private static Hashtable resources;

    /** Record row of each resource, by uid. */
    private static Hashtable rows;

    private ResourceCache() {
    }

    private static void load() {
        if (resources != null) {
            return;
        }
        resources = new Hashtable();
        rows = new Hashtable();
        Codec store = Codec.open(STORE, 0);
        int[] ids = store.getIds();
        for (int i = 0; i < ids.length; i++) {
            try {
                Object o = store.load(ids[i]);
                if (o instanceof Resource && ((Resource) o).resourceUid != null) {
                    resources.put(((Resource) o).resourceUid, o);
                    rows.put(((Resource) o).resourceUid, new Integer(ids[i]));
                }
            } catch (Exception e) {
                Log.error("Resource " + ids[i] + " unreadable", e);
            }
        }
    }

    /**
     * Adds or replaces a resource and stores it.
     */
    public static synchronized void add(Resource resource) {
        load();
        resources.put(resource.resourceUid, resource);
        Integer row = (Integer) rows.get(resource.resourceUid);
        try {
            int saved = Codec.save(STORE, 0, row == null ? -1 : row.intValue(), resource);
            rows.put(resource.resourceUid, new Integer(saved));
        } catch (Exception e) {
            // Kept in memory only; it is downloaded again after a restart.
            Log.error("Resource " + resource.resourceUid + " not stored", e);
        }
    }

    /**
     * The resource with that uid, null when there is none.
     */
    public static synchronized Resource get(String resourceUid) {
        load();
        return resourceUid == null ? null : (Resource) resources.get(resourceUid);
    }
}
