package melvavik.utils;

import java.util.concurrent.ThreadLocalRandom;

public class Rnd
{
	/**
	 * A random value in 0..n-1; 0 when n is not positive.
	 */
	public static int get(int n)
	{
		return n <= 0 ? 0 : ThreadLocalRandom.current().nextInt(n);
	}
	
	/**
	 * A random value in min..max, both included; min when max is not above it.
	 */
	public static int get(int min, int max)
	{
		return max <= min ? min : min + ThreadLocalRandom.current().nextInt(max - min + 1);
	}
	
	/**
	 * True with the given chance in percent.
	 */
	public static boolean chance(int percent)
	{
		return ThreadLocalRandom.current().nextInt(100) < percent;
	}
}
