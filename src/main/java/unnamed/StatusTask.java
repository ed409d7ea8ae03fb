/*
 * Reacts to a finished search by clearing the type 256 and 128 dialogs on NONE or PARTIAL_SUCCESS
 * and updating the mode of target; nothing happens while target is null.
 */
package unnamed;

public class StatusTask extends ContactUtil {
    public ContactManager target;

    final void onSearchCompleted(Z7Result result) {
        if (target != null) {
            boolean success = result.equals(Z7Result.NONE) || result.equals(Z7Result.PARTIAL_SUCCESS);
            if (success) {
                CommandScreen.removeDialogsOfTypes(new int[]{
                            256, 128
                        });
            }

            // Mode 0 only for PARTIAL_SUCCESS with no pending tokens, 1 otherwise. Mode is written
            // only on NONE or PARTIAL_SUCCESS, or when tokens remain, so any other result with no
            // tokens leaves it unchanged.
            int active = result.equals(Z7Result.PARTIAL_SUCCESS) && super.pendingTokens.isEmpty() == true
                    ? 0 : 1;
            if (result.equals(Z7Result.NONE) || result.equals(Z7Result.PARTIAL_SUCCESS) || super.pendingTokens.isEmpty() == false) {
                target.setMode((byte) active);
            }
        }
    }
}
