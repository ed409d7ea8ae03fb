package unnamed;

import java.util.Vector;

public class ConfigBlock extends Record {

    private static final Log log = Log.getInstance();

    /**
     * Set while the item holds local changes that are not yet merged into its store.
     */
    private boolean modified;

    public ConfigBlock() {
        super();
    }

    public ConfigBlock(Record source) {
        super(source);
    }

    public final boolean isComplete() {
        ConfigBlock block = this;
        if((this.getInt(1051654, 0) & 1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void clearComplete() {
        ConfigBlock block = this;
        int flags = this.getInt(1051654, 0) & -2;
        ConfigBlock target = this;
        this.put(1051654, new Integer(flags));
    }

    public final void setModified(boolean modified) {
        this.modified = modified;
    }

    public final void setResponseEnd(boolean responseEnd) {
        this.put(1051671, DateUtils.toBooleanObject(responseEnd));
    }

    public final ArrayItemList getAttachments() {
        return (ArrayItemList)this.get(1051667);
    }

    public final void setAttachments(Bundle attachments) {
        this.put(1051667, attachments);
    }

    public final boolean hasAttachments() {
        Vector attachments;
        return (attachments = (ArrayItemList)this.get(1051667)) != null && !attachments.isEmpty();
    }

    public boolean validate() {
        if(this.get(1051654) != null && !(this.get(1051654) instanceof Integer)) {
            Log.fatal("get(Z7Constants.Z7_KEY_SYNC_DATA_FLAGS) is invalid type");
            return false;
        } else if(this.get(1051670) != null && !(this.get(1051670) instanceof Integer)) {
            Log.fatal("get(Z7Constants.Z7_KEY_SYNC_REQUEST_ID) is invalid type");
            return false;
        } else if(this.get(1051671) != null && !(this.get(1051671) instanceof Boolean)) {
            Log.fatal("get(Z7Constants.Z7_KEY_SYNC_IS_RESPONSE_END) is invalid type");
            return false;
        } else if(this.get(1051655) != null && !(this.get(1051655) instanceof Short)) {
            Log.fatal("get(Z7Constants.Z7_KEY_SYNC_UPDATE_PRIORITY) is invalid type");
            return false;
        } else if(this.get(1051667) != null && !(this.get(1051667) instanceof Bundle)) {
            Log.fatal("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST) is invalid type");
            return false;
        } else {
            Bundle attachments;
            if((attachments = (Bundle)this.get(1051667)) != null) {
                int count = attachments.size();

                for(int i = 0; i < count; ++i) {
                    if(!(attachments.get(i) instanceof Record)) {
                        Log.fatal("Z7SyncItemData attachmentList entry is invalid type or null");
                        return false;
                    }

                    SyncAttachment attachment;
                    if(!(attachment = new SyncAttachment((Record)attachments.get(i))).isValid()) {
                        return false;
                    }
                }
            }

            return true;
        }
    }
}
