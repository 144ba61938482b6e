/*
 * Static helpers for arrays: growing by one element, removing, joining, resizing, searching and
 * comparing. Object arrays are handled through reflection and keep the input's runtime component
 * type, so results can be cast back; int, long and byte arrays are handled directly. Calls that
 * change the length return a new array and leave the argument as it was. Object lookups use
 * reference identity (==), except contains(Object, Object[]), which uses equals.
 */
package melvavik.utils;

import java.lang.reflect.Array;
import java.util.Iterator;

public final class ArrayUtils
{
	public static final int INDEX_NOT_FOUND = -1;

	/**
	 * Bounds-checked read that returns null for a null array or an index outside 0..length-1, for
	 * example index 3 on a 3-element array.
	 */
	public static <T> T valid(T[] array, int index)
	{
		if (array == null)
			return null;

		if (index < 0 || array.length <= index)
			return null;
		return array[index];
	}

	/**
	 * Adds the specified element to the specified array.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] add(T[] array, final T element)
	{
		// The component type comes from the array if there is one, else from the element's runtime
		// class, else Object. With both null the result is a one-slot Object[] holding null.
		Class<?> type;

		if (array != null)
		{
			type = array.getClass().getComponentType();
		}
		else if (element != null)
		{
			type = element.getClass();
		}
		else
		{
			type = Object.class;
		}

		T[] newArray = copyArrayGrow(array, (Class<? extends T>) type);
		newArray[newArray.length - 1] = element;

		return newArray;
	}

	/**
	 * Adds the specified element to the specified array.
	 */
	public static int[] add(final int[] array, final int element)
	{

		// A null array counts as empty, so add(null, 5) gives {5} and add({1,2}, 5) gives {1,2,5}.
		int newSize = array == null ? 1 : array.length + 1;
		int[] newArray = new int[newSize];

		if (array != null)
		{
			for (int i = 0; i < array.length; i++)
				newArray[i] = array[i];
		}
		newArray[newSize - 1] = element;

		return newArray;
	}

	/**
	 * Merge two byte arrays
	 * 
	 * @param a
	 *            - first array
	 * @param b
	 *            - second array
	 * @param length
	 *            - number of bytes taken from the second array
	 * @return merged byte array
	 */
	public static byte[] merge(byte[] a, byte[] b, int length)
	{
		// Only a is copied whole, and length must lie in 0..b.length or arraycopy throws. For
		// example, merge({1,2}, {3,4,5}, 2) gives {1,2,3,4}.
		byte[] c = new byte[a.length + length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, length);
		return c;
	}

	/**
	 * Adds the specified element to the specified array.
	 */
	public static long[] add(final long[] array, final long element)
	{
		int newSize = array == null ? 1 : array.length + 1;
		long[] newArray = new long[newSize];

		if (array != null)
		{
			for (int i = 0; i < array.length; i++)
				newArray[i] = array[i];
		}
		newArray[newSize - 1] = element;

		return newArray;
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] copyArrayGrow(T[] array, Class<? extends T> type)
	{
		if (array != null)
		{
			int arrayLength = Array.getLength(array);
			// The array's own component type is used here; the type argument matters only for a
			// null array.
			T[] newArray = (T[]) Array.newInstance(array.getClass().getComponentType(), arrayLength + 1);
			System.arraycopy(array, 0, newArray, 0, arrayLength);
			return newArray;
		}
		return (T[]) Array.newInstance(type, 1);
	}

	public static <T> boolean contains(T[] array, final T objectToFind)
	{
		if (array == null)
			return false;

		for (int i = 0; i < array.length; i++)
		{
			// Compares with ==, so an equal but distinct object is not found.
			if (objectToFind == array[i])
				return true;
		}
		return false;
	}

	public static boolean contains(final int[] array, final int objectToFind)
	{
		if (array == null)
			return false;

		for (int i = 0; i < array.length; i++)
		{
			if (objectToFind == array[i])
				return true;
		}
		return false;
	}

	public static <T> int indexOf(T[] array, final T objectToFind, int startIndex)
	{
		// array must be non-null, and a startIndex outside 0..length-1 gives INDEX_NOT_FOUND
		// without scanning.
		if (startIndex < 0 || array.length <= startIndex)
			return INDEX_NOT_FOUND;

		for (int i = startIndex; i < array.length; i++)
		{
			if (objectToFind == array[i])
				return i;
		}
		return INDEX_NOT_FOUND;
	}

	public static int indexOf(int[] array, final int objectToFind)
	{
		if (array == null)
			return INDEX_NOT_FOUND;

		for (int i = 0; i < array.length; i++)
		{
			if (objectToFind == array[i])
				return i;
		}
		return INDEX_NOT_FOUND;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] remove(final T[] array, T objectToRemove)
	{
		if (array == null)
			return null;

		int i = indexOf(array, objectToRemove, 0);

		if (i != INDEX_NOT_FOUND)
		{
			int arrayLength = array.length;
			Class type = array.getClass().getComponentType();
			// Copies the part before i, then shifts the part after i down by one. Only the first
			// reference-equal match is removed, so removing b from {a,b,c} gives {a,c}.
			T[] newArray = (T[]) Array.newInstance(type, arrayLength - 1);
			System.arraycopy(array, 0, newArray, 0, i);
			// When the last element was removed nothing follows it, so the second copy is skipped.
			if (i < arrayLength - 1)
				System.arraycopy(array, i + 1, newArray, i, arrayLength - i - 1);
			return newArray;
		}
		else
			return array;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] join(T[][] array)
	{
		if (array == null)
			return null;

		int size = 0;

		for (T[] a : array)
		{
			size += a.length;
		}
		int k = 0;
		// The result type comes from the first row, so array needs at least one row and no row may
		// be null.
		T[] newList = (T[]) Array.newInstance(array[0].getClass().getComponentType(), size);
		for (T[] a : array)
		{
			for (int i = 0; i < a.length; i++, k++)
			{
				newList[k] = a[i];
			}
		}

		return newList;
	}

	public static int[] join(int[][] array)
	{
		if (array == null)
			return null;

		int size = 0;

		for (int[] a : array)
		{
			size += a.length;
		}
		int k = 0;
		// Rows are copied in order, so {{1,2},{3}} gives {1,2,3}.
		int[] newList = new int[size];
		for (int[] a : array)
		{
			for (int i = 0; i < a.length; i++, k++)
			{
				newList[k] = a[i];
			}
		}

		return newList;
	}

	public static boolean contains(Object o, Object[] array)
	{
		for (int i = 0; i < array.length; i++)
		{
			// Calls equals on each element, so the array must not hold null; a null o simply
			// matches nothing.
			if (array[i].equals(o))
				return true;
		}

		return false;
	}

	public static String toString(Object[] array)
	{
		String result = "";
		// Joins with commas and no spaces, so {1,2,3} gives "1,2,3".
		for (int i = 0; i < array.length; i++)
		{
			if (!result.isEmpty())
				result += ",";
			result += array[i].toString();
		}
		return result;
	}

	public static int[] packToInt(Iterable<Integer> array)
	{
		// Each add allocates and copies a new array, and a null element throws on intValue.
		int[] list = new int[0];
		Iterator<Integer> i = array.iterator();
		while (i.hasNext())
			list = add(list, i.next().intValue());

		return list;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] resize(T[] array, int newLength)
	{
		// Only grows the array. A newLength at or below the current length returns the same array,
		// and new slots stay null.
		if (newLength > array.length)
		{
			T[] narr = (T[]) Array.newInstance(array.getClass().getComponentType(), newLength);

			for (int i = 0; i < array.length; i++)
				narr[i] = array[i];
			return narr;
		}
		else
			return array;
	}

	public static int[] resize(int[] array, int newLength)
	{
		// Same rule as the object version, with new slots set to 0.
		if (newLength > array.length)
		{
			int[] narr = new int[newLength];

			for (int i = 0; i < array.length; i++)
				narr[i] = array[i];
			return narr;
		}
		else
			return array;
	}

	public static <T> T getRandomElement(T[] array)
	{
		// An empty array gives null before any index is drawn.
		if (array.length == 0)
			return null;

		return array[Rnd.get(array.length)];

	}

	public static boolean compare(byte[] a, byte[] b)
	{
		// Both arrays must be non-null. Arrays of different length differ at once; otherwise the
		// bytes are compared in order.
		if (a.length != b.length)
			return false;

		for (int i = 0; i < a.length; i++)
		{
			if (a[i] != b[i])
				return false;
		}

		return true;
	}
}
