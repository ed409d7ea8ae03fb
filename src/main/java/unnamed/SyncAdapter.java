package unnamed;

/**
 * Lookups in a service's sync map: the sync id of a local item and the map item of a sync id.
 */
public interface SyncAdapter {
    Z7Result lookup(BaseCommand item, int[] syncId);

    Z7Result fillSize(BaseCommand item, int[] syncId);

    Z7Result estimateSize(BaseCommand item, int[] syncId);

    Z7Result getItemState(BaseCommand item, int[] syncId);

    ChangeRecord getChangeRecord(int syncId);

    ChangeRecord findItem(BaseCommand item);
}
