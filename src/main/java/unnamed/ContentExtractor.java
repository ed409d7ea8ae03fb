package unnamed;

public final class ContentExtractor extends ConfigBlock {

  public ContentExtractor() {
  }
  
  public ContentExtractor(Record record) {
    super(record);
  }

  /**
   * Extracts text content of a message object.
   * 
   * @param msgobj a {@link SyncRecord}
   * @return the first content value of {@code msgobj}, <code>"&lt;null&gt;"</code> if it has none,
   *         <code>null</code> for other data types
   */
  public static String extractText(SyncRecord msgobj) {
    // Only data type 101 carries text content; every other type yields null.
    if (msgobj.getDataType() == 101) {
      if (msgobj.containsKey(0)) {
        Holder reader = new Holder((Bundle) msgobj.get(0));
        // the bundle holds key/value pairs; return the value of the first pair
        if (0 < reader.bundle.size() >> 1) {
          return (String) (reader.bundle == null ? null : reader.bundle.get(1));
        }
      }
      return "<null>";
    }
    
    return null;
  }
}
