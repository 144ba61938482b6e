package melvavik.utils.collections;

/**
 * Orders the elements of a SortedList: negative, zero or positive as the first is less than,
 * equal to or greater than the second.
 */
public interface Comparator<T> extends java.util.Comparator<T>
{
}
