/*
 * Receives a result and status for an identified item and range.
 */
package unnamed;

public interface StatusCallback {
   void onResult(Z7Result result, int status, MailIdentifier listener, int offset, int length);
}
