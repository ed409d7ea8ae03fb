/*
 * Receiver for a result, a result with a byte code, or an error, each keyed by a UniqueId.
 */
package unnamed;

public interface Callback {
   void onResult(UniqueId id, Object data);

   void onResultCode(UniqueId id, Object data, byte code);

   void onError(UniqueId id, Object data);
}
