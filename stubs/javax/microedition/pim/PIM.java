/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.PIM (MicroEmulator has no PIM API): the phone's
 * address book and calendar, kept in memory for the life of the VM. Lists opened again see what
 * was committed before.
 */
package javax.microedition.pim;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;

    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    private final MemoryList.Store contacts = new MemoryList.Store();
    private final MemoryList.Store events = new MemoryList.Store();

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM();
        }
        return instance;
    }

    /** Opens the default list of the type (CONTACT_LIST or EVENT_LIST) in the mode given. */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (mode < READ_ONLY || mode > READ_WRITE) {
            throw new IllegalArgumentException("bad mode " + mode);
        }
        switch (pimListType) {
            case CONTACT_LIST:
                return new MemoryList.Contacts(contacts, mode);
            case EVENT_LIST:
                return new MemoryList.Events(events, mode);
            default:
                throw new PIMException("list type " + pimListType + " is not supported");
        }
    }
}
