/*
 * Keeps elements in comparator order as add inserts them, placing an element after any it compares
 * equal to.
 */
package melvavik.utils.collections;

import java.util.Collection;
import java.util.LinkedList;

@SuppressWarnings("unchecked")
public class SortedList<E> extends LinkedList<E> {

  private static final long serialVersionUID = -957910697010748724L;
  private Comparator<E> comparator;


  public SortedList(Comparator<E> comparator) {
    this.comparator = comparator;
  }

  public SortedList(Comparator<E> comparator, Collection<? extends E> c) {
    this.comparator = comparator;
    // Routes through the sorting add, so input order doesn't matter.
    for (E e : c) {
      this.add(e);
    }
  }
  /*
	 * (non-Javadoc)
	 *
	 * @see java.util.LinkedList#add(int, java.lang.Object)
	 */
  public void add(int index, E element) {
    super.add(index, element);
  }

  /*
	 * (non-Javadoc)
	 *
	 * @see java.util.LinkedList#add(java.lang.Object)
	 */
  public boolean add(E element) {
    boolean inserted = false;
    int i = 0;
    // Stops at the first element ranking above the new one; with 1,3,3,5, adding 3 stops at index
    // 3, giving 1,3,3,3,5. No larger element means appending.
    while (!inserted && i < this.size() ) {
      inserted = comparator.compare(element, this.get(i)) < 0;
      if (!inserted) i++;
    }
    super.add(i, element);
    return true;
  }

  /*
	 * (non-Javadoc)
	 *
	 * @see java.util.LinkedList#addLast(java.lang.Object)
	 */
  public void addLast(E e) {
    add(this.size(), e);
  }
}
