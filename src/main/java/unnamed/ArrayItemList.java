package unnamed;

import java.util.Vector;

public final class ArrayItemList extends Vector implements Bundle
{
  public ArrayItemList()
  {
    super();
  }

  public ArrayItemList(int reservedCapacity)
  {
    super(reservedCapacity);
  }

  public final String toString()
  {
    // A comma follows every element, the last included. The elements "a" and 1 give ["a",1,]; an
    // empty list gives [].
    int size = elementCount;
    StringBuffer sb = new StringBuffer("[");
    for (int i=0; i<size; i++) {
      Object e = elementData[i];
      if (e instanceof String) {
        sb.append('"').append(e).append('"');
      } else {
        sb.append(e);
      }
      sb.append(',');
    }
    sb.append("]");
    return sb.toString();
  }

  // Adds the object in any case; returns whether it was already contained.
  public final boolean addUnique(Object obj) {
    boolean contained = contains(obj);
    addElement(obj);
    return contained;
  }

  public final boolean remove(Object object)
  {
    return removeElement(object);
  }

  public final Object get(int index)
  {
    return elementAt(index);
  }

  public final Object set(int index, Object object)
  {
    // The old element is read before replacement so it can be returned.
    Object prev = elementAt(index);
    setElementAt(object, index);
    return prev;
  }

  public final void insert(int index, Object object)
  {
    insertElementAt(object, index);
  }

  public final Object removeAt(int index)
  {
    Object prev = elementAt(index);
    removeElementAt(index);
    return prev;
  }

  // Copies the elements 0..to (inclusive); the start index is not used.
  public final Bundle head(int from, int to)
  {
    // Copies to + 1 elements; to = 2 copies indices 0, 1 and 2. Duplicates are kept because
    // addUnique appends in every case.
    ArrayItemList head = new ArrayItemList(to + 1);
    for (int i = 0; i <= to; i++) {
      Object obj = elementAt(i);
      head.addUnique(obj);
    }
    return head;
  }

  public final boolean add(Object obj)
  {
    addElement(obj);
    return true;
  }

  public final void clear()
  {
    removeAllElements();
  }

  // The cursor reads the list as it is when next() is called, so elements added later are seen.
  public final Enumerator enumerate()
  {
    return new Enumerator() {
      private int index = 0;

      public boolean hasNext() {
        return index < size();
      }

      public Object next() {
        return elementAt(index++);
      }

      public boolean isEmpty() {
        return ArrayItemList.this.isEmpty();
      }
    };
  }
}
