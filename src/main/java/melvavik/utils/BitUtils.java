/*
 * Converts between byte arrays and BitSets with bit 0 as the high bit of byte 0, so 0x80 sets bit
 * 0 and 0x01 sets bit 7.
 */
package melvavik.utils;

import java.util.BitSet;

public class BitUtils
{
	public static BitSet fromByteArray(byte[] array, int len)
	{
		BitSet bits = new BitSet();
		for(int i=0; i<len; i++)
			for(int j=0; j<8; j++)
				if(((array[i] >> (8-1-j)) & 1) == 1 )
					bits.set(i*8+j);
		return bits;
	}
	
	public static byte[] toByteArray(BitSet bits)
	{
		// Sizes as length()/8+1, so 8 used bits give 2 bytes, the second one zero.
		byte[] bytes = new byte[bits.length()/8+1];

		for (int i=0; i<bytes.length; i++)
			for(int j=0; j<8; j++)
				if (bits.get(i * 8+j)) 
					bytes[i] |= 1<<(8-1-j);
		return bytes;
	}

}
