/*
 * Record whose name is the String stored under key 1055944; it can be built from an existing
 * Record.
 */
package unnamed;

public final class UserSettings extends Record
{
    public UserSettings()
    {
    }

    public UserSettings(Record bundle)
    {
        super(bundle);
    }

    public final String getName()
    {
        return (String)get(1055944);
    }
}
