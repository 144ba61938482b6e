/*
 * Reads and writes fixed-width integers most-significant bit first over a growable BitSet. A
 * single cursor, _bitIndex, is shared by reads and writes. So a stream is either built with writes
 * and then taken out with array(), or parsed from the start of a byte buffer.
 */
package melvavik.utils;

import java.util.Arrays;
import java.util.BitSet;

public class BitStream
{
	private BitSet _bitSet;
	private int _bitIndex;
	
	public BitStream()
	{
		_bitSet = new BitSet();
	}

	public BitStream(byte[] data, int len)
	{
		_bitSet = BitUtils.fromByteArray(data, len);
	}

	public int read(int size)
	{
		int result = 0;
		for(int i=0; i<size; i++)
		{
			// Shifting before the OR puts the first bit read at the top, so reading 3 bits 1, 0, 1
			// gives 5.
			result <<=1;
			result |= get();
		}
		return result;
	}
	
	public void write(int value, int size)
	{
		for(int i=0; i<size; i++)
		{
			// Emits from bit size-1 down to bit 0; write(5, 3) sets 1, 0, 1.
			int bitPos = 1 << (size-1-i);
			boolean bitValue = (value & bitPos) != 0;
			set(bitValue);
		}
	}
	
	public int get()
	{
		return _bitSet.get(_bitIndex++) ? 1 : 0;
	}
	
	public void set(boolean value)
	{
		set(value ? 1 : 0);
	}

	
	public void set(int value)
	{
		if(value != 0)
			_bitSet.set(_bitIndex++);
		else
			_bitSet.clear(_bitIndex++);
	}

	public byte[] array()
	{
		// Trims to the bytes that hold bits up to the cursor, rounding up, so 10 bits give 2
		// bytes.
		return Arrays.copyOf(BitUtils.toByteArray(_bitSet), (_bitIndex + 7) / 8);
	}

	public int size()
	{
		return _bitSet.size();
	}
	
	public int position()
	{
		return _bitIndex;
	}

}
