package unnamed;

/**
 * Carries no message or cause.
 */
public final class SettingsException extends Exception
{
    public SettingsException()
    {
    }
}
