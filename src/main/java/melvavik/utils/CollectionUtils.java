/*
 * Collection helpers: a random pick, a merge into a new ArrayList, an in-place sort through
 * SortedList, and a comparator-based lookup. All of them work through the collection's iteration
 * order.
 */
package melvavik.utils;

import melvavik.utils.collections.Comparator;
import melvavik.utils.collections.SortedList;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionUtils
{
	public static <T> T getRandomElement(Collection<T> collection)
	{
		// The loop walks to the i-th element in iteration order; if i is beyond the last element,
		// null is returned.
		int i = Rnd.get(0, collection.size() - 1);
		int j = 0;
		
		for(T t : collection)
		{
			if(j++ != i)
				continue;
			
			return t;
		}
		
		return null;
	}

	public static <T> Collection<T> merge(Collection<T> collection1, Collection<T> collection2)
	{
		Collection<T> newCollection = new ArrayList<T>();
		newCollection.addAll(collection1);
		newCollection.addAll(collection2);
		return newCollection;
	}
	
	public static <T> void sort(Collection<T> collection, Comparator<T> comparator)
	{
		// The sorted copy is built before clear empties the collection, and its elements are then
		// added back in SortedList's iteration order. The collection must support clear and add.
		SortedList<T> sl = new SortedList<T>(comparator, collection);
		collection.clear();
		for(T l : sl)
			collection.add(l);
	}
	
	/**
	 * Linear scan; returns the position of the first element the comparator rates
	 * equal, or -1.
	 */
	public static <T> int indexOf(Collection<T> collection, T key, Comparator<T> comparator)
	{
		int i = 0;
		for(T existItem : collection)
		{
			// Equality here means only that the comparator returns 0, not equals.
			if (comparator.compare(existItem, key) == 0)
			{
				return i;
			}
			i++;
		}

		return -1;

	}
}
