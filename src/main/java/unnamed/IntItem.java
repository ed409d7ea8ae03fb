package unnamed;

/**
 * Settings item of type 256 bound to one account; registers the limits and default values for that
 * account's settings.
 */
public final class IntItem extends Base {

    private Account account;

    /**
     Create a new instance of this settings item.
     @param id The ID of the account this settings item belongs to
     */
    public IntItem(int id) {
        // Looks up the account by ID in the client store and delegates to the account constructor.
        this(ClientCore.getStore().getAccount(id));
    }

    /**
     Create a new instance of this settings item.
     @param account The account this settings item belongs to
     */
    public IntItem(Account account) {
        this.account = account;
        // Each limit and value is keyed by namespace 256 and a numeric setting id; the last two
        // arguments of a limit are its minimum and maximum.
        addSetting(new SettingLimits((short) 256, 0, 2, new Integer(1), new Integer(50)));
        addSetting(new SettingLimits((short) 256, 0, 1, new Integer(1), new Integer(99)));
        // No minimum is given for setting 6, only a maximum of 1500.
        addSetting(new SettingLimits((short) 256, 0, 6, null, new Integer(1500)));
        addSetting(new SettingValue((short) 256, 0, 1, new Integer(7), (short) 64));
        addSetting(new SettingValue((short) 256, 0, 2, new Integer(10), (short) 64));
        addSetting(new SettingValue((short) 256, 0, 4, new Integer(0), (short) 64));
        // The default signature text is looked up for the account's locale, so the account must be
        // assigned before this line.
        addSetting(new SettingValue((short) 256, 0, 6, StringTable.getStringOrDefault("settings.mail.signature", this.account.locale, "--- Sent with System Acme - the new generation of mobile messaging"), (short) 64));
        addSetting(new SettingValue((short) 256, 0, 7, BoolValue.TRUE, (short) 64));
        addSetting(new SettingValue((short) 256, 0, 10, new Integer(-1), (short) 64));
        addSetting(new SettingValue((short) 256, 0, 11, BoolValue.FALSE, (short) 64));
        addSetting(new SettingValue((short) 256, 0, 15, BoolValue.FALSE, (short) 64));
        // This is the only default in namespace 0 rather than 256.
        addSetting(new SettingValue((short) 0, 0, 0, BoolValue.FALSE, (short) 64));
        // Settings 17 and 8 carry no stored default; loadValue answers them with fixed lists.
        addSetting(new SettingValue((short) 256, 0, 17, null, (short) 0));
        addSetting(new SettingValue((short) 256, 0, 8, null, (short) 0));
        addSetting(new SettingValue((short) 256, 0, -1, new Integer(6), (short) 64));
        addSetting(new SettingValue((short) 256, 0, -2, new Integer(100), (short) 64));
        addSetting(new SettingValue((short) 256, 0, -3, "", (short) 64));
    }

    public final short getTypeCode() {
        return 256;
    }

    /**
     Load the value of a particular setting. Settings 8 and 17 yield fixed
     lists, setting 18 is capped at 100; all other settings are loaded by the
     base class.
     @param setting The identifier of the setting to load.
     @param value Receives the value in element 0.
     @param limit Passed on to the base class.
     @return A constant indicating whether the operation was successful.
     */
    public final synchronized Z7Result fillAttributes(AttributeKey setting, Object[] value, short[] limit) {
        // Each check re-reads the key from the parameter, so a branch never sees a key changed by
        // an earlier branch.
        AttributeKey key = setting;
        if (key.id == 256 && key.rank == 8) {
            ArrayItemList s = new ArrayItemList();
            s.add("text/plain");
            value[0] = s;
            return Z7Result.NONE;
        }
        key = setting;
        if (key.id == 256 && key.rank == 17) {
            ArrayItemList s = new ArrayItemList();
            s.add("read-receipt");
            s.add("reply-to");
            value[0] = s;
            return Z7Result.NONE;
        }
        key = setting;
        if (key.id == 256 && key.rank == 18) {
            SettingValue item = (SettingValue) settings.get(key);
            if (item != null) {
                Integer _id = (Integer) item.value;
                // Stored values of 100 or more are reported as exactly 100; smaller values pass
                // through unchanged.
                value[0] = _id.intValue() >= 100 ? new Integer(100) : _id;
            } else {
                // With nothing stored for setting 18 the reported value is 100.
                value[0] = new Integer(100);
            }
            return Z7Result.NONE;
        }
        // Any key not matched above, including keys outside namespace 256, goes to the base class.
        return super.fillAttributes(key, value, limit);
    }

    /**
     Determine if a setting is special: every setting of this item's type
     except {@link SettingKeys#DISPLAY_NAME}, and {@link SettingKeys#EXCLUSIVE}.
     @param val The identifier of the item to evaluate.
     @return If the settings item is special.
     */
    protected final boolean isSpecial(AttributeKey val) {
        if (val != null) {
            AttributeKey _key = val;
            // && binds tighter than ||, so EXCLUSIVE counts as special whatever its namespace.
            if (_key.id == 256 && !SettingKeys.DISPLAY_NAME.equals(val) || SettingKeys.EXCLUSIVE.equals(val)) {
                return true;
            }
        }
        return false;
    }

    /**
     Apply a changed exclusivity, setting 1 or setting 3 to the account.
     @param before The first setting value.
     @param after The second setting value.
     */
    protected final void onAttributeChanged(AttributeKey before, AttributeKey after) {
        // Exclusivity passes both the old and new flag to the account.
        if (before instanceof SettingValue && SettingKeys.EXCLUSIVE.equals(before)) {
            account.setExclusive(((Boolean) ((SettingValue) before).value).booleanValue(), ((Boolean) ((SettingValue) after).value).booleanValue());
        } else if (before instanceof SettingValue && before.rank == 1) {
            int prev;
            // The account is refreshed only when setting 1 increases; equal or lower values do
            // nothing.
            if ((prev = ((Integer) ((SettingValue) before).value).intValue()) < (((Integer) ((SettingValue) after).value).intValue())) {
                account.refresh();
            }
        } else if (before instanceof SettingValue && before.rank == 3) {
            // The server name is taken from the first argument, not the second.
            account.serverName = (String) ((SettingValue) before).value;
        }
    }

    /**
     Save this item's settings through its account.
     */
    protected final void saveSettings() {
        account.saveSettings(this);
    }

    /**
     Return the account ID of the account this settings item belongs to.
     @return The account ID of the account this settings item belongs to
     */
    public final int getSettingId() {
        return account.accountId;
    }

    /**
     Check the validity of a settings item. Setting 1 is checked against its
     minimum and maximum values; all others are checked by the base class.
     @param item the item containing the value to validate
     @return a constant indicating whether or not the item is valid.
     */
    public final Z7Result checkLimits(SettingValue item) {
        if (item.rank == 1) {
            Object[] max = new Object[1];
            Object[] min = new Object[1];
            getLimits(item, min, max);
            try {
                // Despite its name, minlen holds the value under test.
                long minlen = Base.toLong(item.value);
                long maxlen = Base.toLong(max[0]);
                // A maximum of zero or less means no upper bound. For example, with limits 1..99,
                // 120 gives MAX_EXCEEDED and 0 gives MIN_EXCEEDED.
                if (maxlen > 0L && minlen > maxlen) {
                    return Z7Result.TOO_HIGH;
                } else if (minlen < Base.toLong(min[0])) {
                    return Z7Result.TOO_LOW;
                }
            } catch (IllegalArgumentException ex) {
            }
        }
        // Setting 1 values inside the range also reach the base class check.
        return super.checkLimits(item);
    }
}
