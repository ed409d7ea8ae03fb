/*
 * Callback that receives a response type with its change record and an index.
 */
package unnamed;

public interface ResponseCallback {
   void onResponse(int type, ChangeRecord record, int index);
}
