package unnamed;

/**
 * Calendar settings (service 257) of one account: how many days back (setting 1, today counts as
 * day 1) and forward (setting -2) the calendar is synced, the sync window kind (setting 2) and the
 * reminders (setting -1 on/off, setting -3 the ways to remind: 8 visual, 16 beep, 32 vibrate).
 */
public final class CalendarSettings extends Base {

    /** Sync window kind set when the calendar service is activated. */
    public static final Integer DEFAULT = new Integer(0);

    private Account account;

    /**
     * @param id the ID of the account these settings belong to
     */
    public CalendarSettings(int id) {
        this(ClientCore.getStore().getAccount(id));
    }

    public CalendarSettings(Account account) {
        this.account = account;
        addSetting(new SettingLimits((short) 257, 0, 1, new Integer(1), new Integer(31)));
        addSetting(new SettingLimits((short) 257, 0, -2, new Integer(1), new Integer(365)));
        addSetting(new SettingValue((short) 257, 0, 1, new Integer(1), (short) 64));
        addSetting(new SettingValue((short) 257, 0, 2, DEFAULT, (short) 64));
        addSetting(new SettingValue((short) 257, 0, -1, BoolValue.TRUE, (short) 64));
        addSetting(new SettingValue((short) 257, 0, -2, new Integer(14), (short) 64));
        addSetting(new SettingValue((short) 257, 0, -3, new Integer(8 | 16), (short) 64));
    }

    public final short getTypeCode() {
        return 257;
    }

    /**
     * A wider window back or forward needs the older or later events, so the account syncs again.
     */
    protected final void onAttributeChanged(AttributeKey setting, AttributeKey previous) {
        if (setting instanceof SettingValue && previous instanceof SettingValue
                && (setting.rank == 1 || setting.rank == -2)) {
            Object now = ((SettingValue) setting).value;
            Object before = ((SettingValue) previous).value;
            if (now instanceof Integer && before instanceof Integer
                    && ((Integer) now).intValue() > ((Integer) before).intValue()) {
                account.startSync(false);
            }
        }
    }

    protected final void saveSettings() {
        account.saveSettings(this);
    }

    public final int getSettingId() {
        return account.accountId;
    }
}
