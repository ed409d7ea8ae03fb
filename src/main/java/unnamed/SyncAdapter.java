package unnamed;

/**
 * Lookups in a service's sync map: the sync id of a local item and the map item of a sync id.
 */
public interface SyncAdapter {
    ResultCode2 lookup(BaseCommand item, int[] syncId);

    ResultCode2 fillSize(BaseCommand item, int[] syncId);

    ResultCode2 estimateSize(BaseCommand item, int[] syncId);

    ResultCode2 getItemState(BaseCommand item, int[] syncId);

    ChangeRecord getChangeRecord(int syncId);

    ChangeRecord findItem(BaseCommand item);
}
