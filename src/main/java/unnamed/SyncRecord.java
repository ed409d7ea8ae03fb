/*
 * Holds the sync metadata for one item in a keyed record: parent folder, sync id, data type, local
 * and remote change counts, an optional starting change count, update type and flags, and the
 * item's data. Each setter boxes its value into a fixed wrapper type under a key from Z7Constants,
 * and each getter reads it back with a default of 0. validateAndDispatch checks that every present
 * key holds exactly that wrapper type, then hands any item data to a validator picked by data type
 * or record type. The boxed types the setters choose, such as Integer for the short data type, are
 * the ones validation accepts, so a setter and its check must change together.
 */
package unnamed;

/**
 * Record class for managing sync information regarding a single data item.
 */
public class SyncRecord extends Record{


    private static final Log log = Log.getInstance();
    
    
    /**
     * Leaves every key unset, so the getters return 0 and getItemData returns null until values
     * are put.
     */
    public SyncRecord() {
        // empty
    }
    
    /**
     * Neither the starting change count nor the update type, flags or item data is set here, so
     * those read back as 0 or null.
     */
    public SyncRecord(int parentFolderId, int syncId, short localChangeCount, short remoteChangeCount, short dataType){
        this.setParentFolderId(parentFolderId);
        this.setSyncId(syncId);
        this.setDataType(dataType);
        this.setLocalChangeCount(localChangeCount);
        this.setRemoteChangeCount(remoteChangeCount);
    }
    
    public SyncRecord(final Record record) {
        super(record);
    }
    
    public final void setSyncId(int syncId){
        // Stored as an Integer because validateAndDispatch fails any record whose sync id is
        // missing or of another type.
        this.put(Z7Constants.Z7_KEY_SYNC_ID, new Integer(syncId));
    }
    
    public final int getSyncId(){
        return this.getInt(Z7Constants.Z7_KEY_SYNC_ID, 0);
    }
    
    public final void setLocalChangeCount(short localChangeCount){
        // Must stay a Short: validateAndDispatch rejects any other type under this key.
        this.put(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT, new Short(localChangeCount));
    }
    
    public final short getLocalChangeCount(){
        return this.getShort(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT,(short)0);
    }
    
    public final void setRemoteChangeCount(short remoteChangeCount){
        this.put(Z7Constants.Z7_KEY_SYNC_REMOTE_CHANGE_COUNT, new Short(remoteChangeCount));
    }
    
    public final short getRemoteChangeCount(){
        return this.getShort(Z7Constants.Z7_KEY_SYNC_REMOTE_CHANGE_COUNT,(short)0);
    }
    
    public final void setLocalChangeCountStart(short localChangeCountStart){
        this.put(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START, new Short(localChangeCountStart));
    }
    
    public final short getLocalChangeCountStart(){
        return this.getShort(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START,(short)0);
    }
    
    /**
     * Needed because getLocalChangeCountStart returns 0 both when the key is unset and when 0 was
     * stored.
     */
    public final boolean hasLocalChangeCountStart(){
        return this.containsKey(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START);
    }
    
    /**
     * A stored start value wins even when it is 0. For example, start 3 with count 7 gives 3,
     * while no start with count 7 gives 7.
     */
    public final short getEffectiveChangeCount(){
        if(this.containsKey(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START)){
            return this.getShort(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START,(short)0);
        }
        return this.getShort(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT,(short)0);
    }
    
    public final void setUpdateType(int updateType){
        this.put(Z7Constants.Z7_KEY_SYNC_UPDATE_TYPE, new Integer(updateType));
    }
    
    public final int getUpdateType(){
        return this.getInt(Z7Constants.Z7_KEY_SYNC_UPDATE_TYPE, 0);
    }
    
    /**
     * A null argument is put as is; otherwise a new ItemData is built from the argument and flag
     * 1051705 is set on that new object, not on the argument.
     */
    public final void setItemData(ItemData itemData){
        if(itemData == null){
            this.put(Z7Constants.Z7_KEY_SYNC_ITEM_DATA, itemData);
        }
        else{
            ItemData temp = new ItemData(itemData);
            temp.setFlag(1051705);
            this.put(Z7Constants.Z7_KEY_SYNC_ITEM_DATA, temp);
        }
        
    }
    
    /**
     * A stored ItemData is returned as is, a plain Record is wrapped in a new ItemData on each
     * call, and any other type gives null.
     */
    public final ItemData getItemData(){
        final Object itemData = this.get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA);
        
        if(itemData == null){
            return null;
        }
        else if (itemData instanceof ItemData){
            return (ItemData)itemData;
        }
        else if (itemData instanceof Record){
            return new ItemData((Record)itemData);
        }
        else {
            return null;
        }
    }
    
    public final void setParentFolderId(int parentFolderId){
        this.put(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, new Integer(parentFolderId));
    }
    
    public final int getParentFolderId(){
    	return this.getInt(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID,0);
    }
    
    /**
     * Stored as an Integer although exposed as a short, and the getter narrows it back with a
     * cast; validation expects an Integer under this key.
     */
    public final void setDataType(short dataType){
        this.put(Z7Constants.Z7_KEY_SYNC_DATA_TYPE, new Integer(dataType));
    }
    
    public final short getDataType(){
        return (short)getInt(Z7Constants.Z7_KEY_SYNC_DATA_TYPE,0);
    }
    
    public final void setUpdateFlags(int flags){
        this.put(Z7Constants.Z7_KEY_SYNC_UPDATE_FLAGS, new Integer(flags));
    }
    
    public final int getUpdateFlags(){
    	return this.getInt(Z7Constants.Z7_KEY_SYNC_UPDATE_FLAGS,0);
    }
    
    /**
     * Sanity check on record and its contents.
     * 
     * @return whether the record and its item data are valid
     */
    public boolean validateAndDispatch(ShortHolder recordType) {
        
        // Checks run in order and stop at the first failure, logging it as fatal. Every key is
        // optional except the sync id, and an unset key passes its check.
        if (this.get(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID) != null && !(this.get(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID) instanceof Integer)) {
            Log.fatal("get(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID) is invalid type");
            return false;
        }
        
        // No null guard here: instanceof is false for null, so a missing sync id fails too.
        if (!(this.get(Z7Constants.Z7_KEY_SYNC_ID) instanceof Integer)) {
            Log.fatal("get(Z7Constants.Z7_KEY_SYNC_ID) is invalid type or null");
            return false;
        }
        
        if ((this.get(Z7Constants.Z7_KEY_SYNC_DATA_TYPE) != null) && !(this.get(Z7Constants.Z7_KEY_SYNC_DATA_TYPE) instanceof Integer)) {
            Log.fatal("get(Z7Constants.Z7_KEY_SYNC_DATA_TYPE) is invalid type");
            return false;
        }
        
        if ((this.get(Z7Constants.Z7_KEY_SYNC_UPDATE_FLAGS) != null) && !(this.get(Z7Constants.Z7_KEY_SYNC_UPDATE_FLAGS) instanceof Integer)) {
            Log.fatal("get(Z7Constants.Z7_KEY_SYNC_UPDATE_FLAGS) is invalid type");
            return false;
        }
        
        if ((this.get(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT) != null) && !(this.get(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT) instanceof Short)) {
            Log.fatal("get(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT) is invalid type");
            return false;
        }
        
        if ((this.get(Z7Constants.Z7_KEY_SYNC_REMOTE_CHANGE_COUNT) != null) && !(this.get(Z7Constants.Z7_KEY_SYNC_REMOTE_CHANGE_COUNT) instanceof Short)) {
            Log.fatal("get(Z7Constants.Z7_KEY_SYNC_REMOTE_CHANGE_COUNT) is invalid type");
            return false;
        }
        
        if ((this.get(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START) != null) && !(this.get(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START) instanceof Short)) {
            Log.fatal("get(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START) is invalid type");
            return false;
        }
        
        if ((this.get(Z7Constants.Z7_KEY_SYNC_UPDATE_TYPE) != null) && !(this.get(Z7Constants.Z7_KEY_SYNC_UPDATE_TYPE) instanceof Integer)) {
            Log.fatal("get(Z7Constants.Z7_KEY_SYNC_UPDATE_TYPE) is invalid type");
            return false;
        }
        
        if ((this.get(Z7Constants.Z7_KEY_SYNC_UPDATED_AFTER_ERRORS) != null) && !(this.get(Z7Constants.Z7_KEY_SYNC_UPDATED_AFTER_ERRORS) instanceof Boolean)) {
            Log.fatal("get(Z7Constants.Z7_KEY_SYNC_UPDATED_AFTER_ERRORS) is invalid type");
            return false;
        }
        
        if ((this.get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA) != null) && !(this.get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA) instanceof Record)) {
            Log.fatal("get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA) is invalid type");
            return false;
        }
        
        // Data type 1 always goes to the bookmark validator whatever recordType holds; otherwise
        // recordType picks the validator (256 mail message, 257 bookmark, 258 content extractor,
        // 281 group wrapper), and any other value fails even though every field passed.
        if (this.get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA) != null) {
            final ItemData itemData = new ItemData((Record)this.get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA));
            
            if (this.getInt(Z7Constants.Z7_KEY_SYNC_DATA_TYPE, 0) == 1) {
                return new Bookmark(itemData).validate();
            }

            switch (recordType.value) {
            case 256:
                MailMessage mailMessageRecord = new MailMessage(itemData);
                return mailMessageRecord.validate();
            case 257:
                return new Bookmark(itemData).validate();
            case 258:
                ContentExtractor extractor = new ContentExtractor(itemData);
                return extractor.validate();
            case 281:
                return new GroupWrapper(itemData).validate();
            default:
                return false;
            }
        }

        // With no item data, passing the type checks is enough.
        return true;
    }
}
