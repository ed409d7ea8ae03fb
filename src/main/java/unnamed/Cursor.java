package unnamed;

public final class Cursor {
   public ArrayItemList list;
   public int position;

   public Cursor(ArrayItemList list, int position) {
      this.list = list;
      // Negative positions are clamped to 0.
      this.position = position >= 0 ? position : 0;
   }

   public final Bookmark getCurrent() {
      // Returns null when the list is null or the position is past its end.
      if (this.list != null && this.list.size() > this.position) {
         ArrayItemList items = this.list;
         int index = this.position;
         return (Bookmark)items.elementAt(index);
      } else {
         return null;
      }
   }

   public final int size() {
      return this.list != null ? this.list.size() : 0;
   }
}
