/*
 * Unchecked exception with no message or cause; callers need not declare it.
 */
package unnamed;

public final class SettingsException extends RuntimeException
{
    public SettingsException()
    {
    }
}
