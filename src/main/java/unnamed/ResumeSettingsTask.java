/*
 * TimerTask that, when run, logs and calls resumeSending on the SettingsMediator given at
 * construction, so sending can restart from a timer.
 */
package unnamed;

import java.util.TimerTask;

final class ResumeSettingsTask extends TimerTask
{
    private final SettingsMediator settingsRequest;

    ResumeSettingsTask(SettingsMediator settingsRequest)
    {
        this.settingsRequest = settingsRequest;
    }

    public final void run()
    {
        Log.info("Resuming settings sending NOW");
        settingsRequest.resumeSending();
    }
}
