package unnamed;

/**
 * Data store of the contacts service (content 258). The contacts themselves live in the phone's
 * address book; the sync map ties each one (by its address book uid, field 4098) to its sync id.
 * A contact's change key is a hash of its fields, so an unchanged contact is not sent again.
 */
public final class ContactStore extends SyncDataStore {

    /** Field of a contact that holds its address book uid. */
    private static final int UID = 4098;

    public ContactStore(SyncMapDataStore account) {
        super(account, 258);
    }

    private static PimContactManager addressBook() {
        return (PimContactManager) ClientCore.getInstance().getContactManager();
    }

    private static ChangeKey changeKeyOf(ContentExtractor contact) {
        return new LongChangeKey(contact.toString().hashCode());
    }

    /**
     * The sync map key of a contact; its storage key (the sync map id) is taken from the uid.
     */
    private static MailIdentifier idOf(String uid) {
        return new MailIdentifier(uid, uid.hashCode() & 0x7FFFFFFF, (short) 258);
    }

    private static String uidOf(BaseCommand item) {
        return item.getNativeIdString();
    }

    /**
     * Reports the phone's contacts to the contacts service: contacts it does not know yet as
     * adds, and, when all is true, the known ones whose fields changed as changes.
     */
    public final void sync(Enumerator contacts, boolean all) {
        BaseService service = getData().getServiceEntry(258);
        if (service == null) {
            Log.warn("No contacts service for " + getData().accountName);
            return;
        }
        ByteValue folder = new ByteValue(0);
        while (contacts.hasNext()) {
            ContentExtractor contact = (ContentExtractor) contacts.next();
            Object uid = contact.get(UID);
            if (uid == null) {
                continue;
            }
            MailIdentifier id = idOf(uid.toString());
            ChangeKey key = changeKeyOf(contact);
            ChangeRecord[] found = new ChangeRecord[1];
            getMapItemByNativeId(id, found);
            if (found[0] == null || (all && !key.sameAs(found[0].getPayload()))) {
                service.notifyChange(folder, id, key, null, contact, 4);
            }
        }
    }

    public final void apply(Enumerator contacts, boolean all) {
        sync(contacts, all);
    }

    public final void notifyResult(short type, Object o, Z7Result resultCode) {
        Log.info("[ContactStore.notifyResult] type " + type + " " + o + " " + resultCode);
    }

    /**
     * Drops the sync map and reports every contact of the address book again.
     */
    public final Z7Result fetchAll() {
        Z7Result result = clearAll();
        if (Z7Result.isSuccess(result)) {
            sync(addressBook().getAllContacts(), true);
        }
        return result;
    }

    public final boolean checkItem(BaseOperation operation, BaseCommand item, SyncRecord syncRecord, Z7Result resultCode) {
        if (Z7Result.isFlagged(resultCode)) {
            Log.warn("Contact " + uidOf(item) + " refused by the server: " + resultCode);
            return false;
        }
        return true;
    }

    /**
     * The server deleted a contact: it leaves the address book too.
     */
    public final Z7Result deleteItem(BaseOperation operation, BaseCommand item) {
        addressBook().removeContact(uidOf(item));
        return Z7Result.NONE;
    }

    /**
     * The server changed a contact: the address book entry is replaced by the new one.
     */
    public final Z7Result updateEntry(BaseOperation operation, BaseCommand item, ConfigBlock data, BaseCommand[] newItem, ChangeKey[] changeKey) {
        addressBook().removeContact(uidOf(item));
        return createMergedEntry(operation, data, newItem, changeKey);
    }

    /**
     * Reads a contact of the address book.
     */
    public final Z7Result createEntry(BaseOperation operation, BaseCommand item, ConfigBlock[] data) {
        data[0] = addressBook().lookupContact(uidOf(item));
        return data[0] == null ? Z7Result.NOT_FOUND : Z7Result.NONE;
    }

    /**
     * The server sent a new contact: it is written to the address book and its uid becomes the
     * item's native id.
     */
    public final Z7Result createMergedEntry(BaseOperation operation, ConfigBlock data, BaseCommand[] newItem, ChangeKey[] changeKey) {
        ContentExtractor contact = new ContentExtractor(data);
        contact.remove(UID);
        Z7Result result = addressBook().dispatchRequest(contact);
        if (!Z7Result.isSuccess(result)) {
            return result;
        }
        Object uid = contact.get(UID);
        if (uid == null) {
            return Z7Result.UNSUPPORTED;
        }
        newItem[0] = idOf(uid.toString());
        changeKey[0] = changeKeyOf(contact);
        return Z7Result.NONE;
    }

    Z7Result finishClear() {
        return Z7Result.NONE;
    }
}
