package game.ae.acnos;

import aiai.core.utility.BitTwiddling;

public class AcnosUtils
{
	/** Rotates an 8-bit direction mask left by shift bits. */
	public static final int rot8(int value, int shift)
	{
		// Right-shifting an int by 8 gives 0 for an 8-bit value, so shift 0 returns the mask
		// unchanged.
		return ((value << shift) | (value >> (8 - shift))) & 0xFF;
	}
	
	public static final int flip(int value)
	{
		// After the bits are reversed, rotating by 3 keeps the result in the board's direction
		// order.
		return AcnosUtils.rot8(BitTwiddling.reverseByte(value), 3);
	}
}
