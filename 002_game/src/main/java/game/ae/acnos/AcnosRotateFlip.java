package game.ae.acnos;

/**
 * All the allowed rotations and flips by a player to adjust the orientation of
 * the piece he is placing.
 *
 */
public enum AcnosRotateFlip
{
	ROTATE_L("Left", false, 6),
	ROTATE_R("Right", false, 2),
	ROTATE_U("UTurn", false, 4),
	FLIP("Flip", true, 0),
	FLIP_L("Flip/Left", true, 6),
	FLIP_R("Flip/Right", true, 2),
	FLUP_U("Flip/UTurn", true, 4);
	
	final String name;
	final boolean isFlip;
	final int shift;
	
	/**
	 * Every orientation change except the identity; together with the original, all eight
	 * symmetries of a mask are covered.
	 */
	public static final AcnosRotateFlip R_PETURBATIONS [] =
			{ROTATE_L, ROTATE_R, ROTATE_U, FLIP, FLIP_L, FLIP_R, FLUP_U};
	
	AcnosRotateFlip(String name, boolean isFlip, int shift)
	{
		this.name = name;
		this.isFlip = isFlip;
		this.shift = shift;
	}
	
	/**
	 * Indexed by shift: 2 is R, 4 is U, 6 is L; 0 has no rotation name.
	 */
	static final String [] ROT_NAMES = new String [] 
			{"", "", "R", "", "U", "", "L", ""};
	/** Short display name */
	public String shortName(){return (isFlip ? "<>" : "") + 
				ROT_NAMES[shift];
	}
	
	public int peturb(final int dirns)
	{
		int result = dirns;
		
		// The flip is applied before the rotation.
		if (isFlip)
			result = AcnosUtils.flip(result);
		result = AcnosUtils.rot8(result, shift);
		return result;	
	}
}
