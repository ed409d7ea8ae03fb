/*
 * Runnable that, when run, reports the screen's account to the core instance's onItemChanged with
 * false.
 */
package unnamed;

final class ActionRunner implements Runnable {
   private final AccountSetupScreen screen;

   ActionRunner(AccountSetupScreen screen) {
      this.screen = screen;
   }

   public final void run() {
      ClientCore2.getCoreInstance().onItemChanged(this.screen.account, false);
   }
}
