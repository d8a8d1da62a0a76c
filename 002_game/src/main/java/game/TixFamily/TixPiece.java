/*
 * Encodes a Tix-family piece as eight 2-bit edge codes in the low 16 bits of an int, with pair i
 * at bits 2i. Even positions are NW, NE, SE and SW, and odd positions are N, E, S and W, in the
 * order of the directions table. Rotation moves every pair by one position, and toPoints and
 * fromPoints convert between the packed code and an eight-entry array. The predicates read single
 * cardinal pairs to test activity, fit and corners. pieceType classifies a code by where its flat
 * pairs lie, and the describe methods, image keys and hashIdx are built on that classification.
 */
package game.TixFamily;

/**
 * Tix, Tixel and Regatta pieces
 * 
 * Stored as eight bit pairs: 00=flat 01=in 10=out 11=?
 * 
 * The sign of a cell value carries the owner, the absolute value the piece.
 *
 */
public final class TixPiece 
{	
	// Indices of pieces
	public static final int TIX = 0;
	public static final int TIXEL = 1;
	public static final int REGATTA = 2;
	
	// Values for each bit pair
	public static final int EDGE_FLAT = 0;	// Flat side outwards
	public static final int EDGE_IN   = 1;	// Inward pointing
	public static final int EDGE_OUT  = 2;	// Outward pointing
	
	
	/**
	 * Bit offset of each position, 2*i. A cardinal direction c in 0..3 maps to position 2c+1, so a
	 * cardinal outside 0..3 indexes past this array.
	 */
	private static final int[] DIRN_SHIFTS = new int[] {0,2,4,6,8,10,12,14};
	
	/**
	 * Both bits of the four even (diagonal) pairs and of the four odd (cardinal) pairs; pieceType
	 * tests these masks against a flat-pair map.
	 */
	private static final int DIAGONALS = (3 << DIRN_SHIFTS[0]) | (3 << DIRN_SHIFTS[2]) | (3 << DIRN_SHIFTS[4]) | (3 << DIRN_SHIFTS[6]);
	private static final int ORTHOGONALS = (3 << DIRN_SHIFTS[1]) | (3 << DIRN_SHIFTS[3]) | (3 << DIRN_SHIFTS[5]) | (3 << DIRN_SHIFTS[7]);
	/**
	 * The high bit of each cardinal pair, so a cardinal pair of EDGE_OUT, or of 3, makes isActive
	 * true.
	 */
	private static final int OUT_IN_CARDINAL_DIRNS = (EDGE_OUT << DIRN_SHIFTS[1]) | (EDGE_OUT << DIRN_SHIFTS[3]) | (EDGE_OUT << DIRN_SHIFTS[5]) | (EDGE_OUT << DIRN_SHIFTS[7]);
		        
    // Example pieces
	public static final int TIX_PIECE     = (EDGE_OUT  << DIRN_SHIFTS[0]) | (EDGE_FLAT << DIRN_SHIFTS[1]) | (EDGE_OUT  << DIRN_SHIFTS[2]) | (EDGE_FLAT << DIRN_SHIFTS[3]) | (EDGE_OUT  << DIRN_SHIFTS[4]) | (EDGE_FLAT << DIRN_SHIFTS[5]) | (EDGE_OUT  << DIRN_SHIFTS[6]) | (EDGE_FLAT << DIRN_SHIFTS[7]);
	/**
	 * TIX_PIECE2 is TIX_PIECE turned by one position, so the diagonals are flat and the cardinals
	 * point out; rotateLeft maps 0x2222 to this value, 0x8888.
	 */
	public static final int TIX_PIECE2    = (EDGE_FLAT << DIRN_SHIFTS[0]) | (EDGE_OUT  << DIRN_SHIFTS[1]) | (EDGE_FLAT << DIRN_SHIFTS[2]) | (EDGE_OUT  << DIRN_SHIFTS[3]) | (EDGE_FLAT << DIRN_SHIFTS[4]) | (EDGE_OUT  << DIRN_SHIFTS[5]) | (EDGE_FLAT << DIRN_SHIFTS[6]) | (EDGE_OUT  << DIRN_SHIFTS[7]);
	/**
	 * Every diagonal points out, N points in and the other cardinals are flat.
	 */
	public static final int TIXEL_PIECE  = (EDGE_OUT  << DIRN_SHIFTS[0]) | (EDGE_IN   << DIRN_SHIFTS[1]) | (EDGE_OUT  << DIRN_SHIFTS[2]) | (EDGE_FLAT << DIRN_SHIFTS[3]) | (EDGE_OUT  << DIRN_SHIFTS[4]) | (EDGE_FLAT << DIRN_SHIFTS[5]) | (EDGE_OUT  << DIRN_SHIFTS[6]) | (EDGE_FLAT << DIRN_SHIFTS[7]);

	/**
	 * Both Regatta shapes have NW and NE out and N in, and differ only in whether SE or SW is
	 * flat.
	 */
	public static final int REGATTA_PIECE_L = (EDGE_OUT  << DIRN_SHIFTS[0]) | (EDGE_IN   << DIRN_SHIFTS[1]) | (EDGE_OUT  << DIRN_SHIFTS[2]) | (EDGE_FLAT << DIRN_SHIFTS[3]) | (EDGE_FLAT << DIRN_SHIFTS[4]) | (EDGE_FLAT << DIRN_SHIFTS[5]) | (EDGE_OUT  << DIRN_SHIFTS[6]) | (EDGE_FLAT << DIRN_SHIFTS[7]);
	public static final int REGATTA_PIECE_R = (EDGE_OUT  << DIRN_SHIFTS[0]) | (EDGE_IN   << DIRN_SHIFTS[1]) | (EDGE_OUT  << DIRN_SHIFTS[2]) | (EDGE_FLAT << DIRN_SHIFTS[3]) | (EDGE_OUT  << DIRN_SHIFTS[4]) | (EDGE_FLAT << DIRN_SHIFTS[5]) | (EDGE_FLAT << DIRN_SHIFTS[6]) | (EDGE_FLAT << DIRN_SHIFTS[7]);

	/**
	 * ALL_IN sets the low bit of every pair (0x5555) and ALL_OUT sets the high bit (0xAAAA).
	 * pieceType uses them as bit masks, not as pieces.
	 */
	public static final int ALL_IN  = (EDGE_IN  << DIRN_SHIFTS[0]) | (EDGE_IN  << DIRN_SHIFTS[1]) | (EDGE_IN  << DIRN_SHIFTS[2]) | (EDGE_IN << DIRN_SHIFTS[3]) | (EDGE_IN << DIRN_SHIFTS[4]) | (EDGE_IN << DIRN_SHIFTS[5]) | (EDGE_IN << DIRN_SHIFTS[6]) | (EDGE_IN << DIRN_SHIFTS[7]);
	public static final int ALL_OUT = (EDGE_OUT << DIRN_SHIFTS[0]) | (EDGE_OUT << DIRN_SHIFTS[1]) | (EDGE_OUT << DIRN_SHIFTS[2]) | (EDGE_OUT << DIRN_SHIFTS[3]) | (EDGE_OUT << DIRN_SHIFTS[4]) | (EDGE_OUT << DIRN_SHIFTS[5]) | (EDGE_OUT << DIRN_SHIFTS[6]) | (EDGE_OUT << DIRN_SHIFTS[7]);

	/**
	 * 3^8, the number of base-3 codes over eight positions; hashIdx uses it as the stride between
	 * owners.
	 */
	public static final int MAX_HASH = 6561;

	/**
	 * Prevent instantiation of this final class.
	 */
	private TixPiece()  
	{
	}

	/**
	 * Rotate the piece one step left, keeping the sign of the value.
	 * @param cellValue	Piece value to rotate
	 * @return	Result
	 */
	public static final int rotateLeft(final int cellValue)
	{
		final int piece = Math.abs(cellValue);
		// Each pair moves down one position, and pair 0 wraps to pair 7 through the <<14; the mask
		// drops bits pushed past 16. A zero input returns zero, and a negative input returns a
		// negative result.
		final int rot = ((piece >> 2) | (piece << 14)) & 0xFFFF;
		return (cellValue > 0 ? rot : -rot);
	}
	
	/**
	 * The inverse of rotateLeft: each pair moves up one position, pair 7 wraps to pair 0 through
	 * the >>14, and the sign is kept.
	 */
	public static final int rotateRight(final int cellValue)
	{
		final int piece = Math.abs(cellValue);
		final int rot = ((piece << 2) | (piece >> 14)) & 0xFFFF;
		return (cellValue > 0 ? rot : -rot);
	}
		
	/**
	 * Lists the two Tix codes, which repeat every second rotation, then eight successive
	 * rotateLeft steps of the Tixel shape and of each Regatta shape. The array size of 26 must
	 * equal 2 plus 8 for each rotated shape.
	 */
	public static final int[] legalPieceConfigurations()
	{
		final int [] pieces = new int[26];
		
		int idx = 0;
		pieces[idx++] = TIX_PIECE;
		pieces[idx++] = rotateLeft(TIX_PIECE);
		int piece = TIXEL_PIECE;
		
		for(int i = 0; i < 8; ++i)
		{
			pieces[idx++] = piece;
			piece = rotateLeft(piece);
		}
		piece = REGATTA_PIECE_L;
		for(int i = 0; i < 8; ++i)
		{
			pieces[idx++] = piece;
			piece = rotateLeft(piece);
		}
		piece = REGATTA_PIECE_R;
		for(int i = 0; i < 8; ++i)
		{
			pieces[idx++] = piece;
			piece = rotateLeft(piece);
		}	
		return pieces;	
	}
	
	/**
	 * Returns eight values in 0..3, where entry i comes from bits 2i and 2i+1. It expects an
	 * unsigned code, because a negative int would yield two's-complement bits.
	 */
	public static int[] toPoints(final int piece)
	{
		final int[] points = new int[8];
		
		for(int i = 0; i < 8; ++i)
		{
			points[i] = (piece >> (i * 2)) & 0x03;
		}
		return points;
	}
	
	/**
	 * The inverse of toPoints. It reads exactly eight entries, and each must be in 0..3, because
	 * values are ORed in without a mask and larger ones spill into the neighbouring pair.
	 */
	public static int fromPoints(final int[] points)
	{
		int piece = 0;
		for(int i = 0; i < 8; ++i)
		{
			piece |= points[i] << (i * 2);
		}
		return piece;
	}

	/**
	 * True when any of N, E, S or W has its high bit set. For example, TIX_PIECE, with flat
	 * cardinals, is inactive, while TIX_PIECE2, with cardinals out, is active.
	 */
	public static boolean isActive(final int cellValue)
	{	
		final int piece = Math.abs(cellValue);
		if((piece & OUT_IN_CARDINAL_DIRNS) != 0)
		{
			return true;
		}
		return false;
	}
		
	/**
	 * cardinalDirn 0..3 selects N, E, S or W. Only the high bit of that pair is tested, so a pair
	 * of 3 also counts as out.
	 */
	public static boolean isOut(final int cellValue, int cardinalDirn)
	{	
		final int piece = Math.abs(cellValue);
		int dirn = (cardinalDirn << 1) + 1;	// Cardinal directions sit at the odd positions
		if((piece & (EDGE_OUT << DIRN_SHIFTS[dirn])) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Compares the two facing cardinal pairs: if either one is EDGE_IN they fit, and otherwise
	 * both must be flat. For example, OUT against FLAT fails, IN against OUT fits and FLAT against
	 * FLAT fits.
	 */
	public static boolean isFit(final int cellValue1, int cardinalDirn1, final int cellValue2, int cardinalDirn2)
	{
		final int piece1 = Math.abs(cellValue1);
		final int piece2 = Math.abs(cellValue2);
		final int dirn1 = (cardinalDirn1 << 1) + 1;
		final int dirn2 = (cardinalDirn2 << 1) + 1;
		
		final int bits1 = (piece1 >> DIRN_SHIFTS[dirn1]) & 3;
		final int bits2 = (piece2 >> DIRN_SHIFTS[dirn2]) & 3;
		
		if((bits1 != EDGE_IN) && (bits2 != EDGE_IN))
			return (bits1 == EDGE_FLAT) && (bits2 == EDGE_FLAT);	// Without an inward side, only two flat sides fit
		
		return true;	// One or other of the pieces has an inward side
	}
	
	/**
	 * True unless the given cardinal pair is EDGE_OUT, so flat, in and 3 all pass; isCorner always
	 * returns the opposite result for the same arguments.
	 */
	public static boolean isEdgeFit(final int cellValue1, int cardinalDirn1)
	{
		final int piece1 = Math.abs(cellValue1);
		final int dirn1 = (cardinalDirn1 << 1) + 1;
		
		final int bits1 = (piece1 >> DIRN_SHIFTS[dirn1]) & 3;
			
		if(bits1 != EDGE_OUT)
			return true;
		
		return false;
	}
	
	public static boolean isCorner(final int cellValue1, int cardinalDirn1)
	{
		final int piece1 = Math.abs(cellValue1);
		final int dirn1 = (cardinalDirn1 << 1) + 1;
		
		final int bits1 = (piece1 >> DIRN_SHIFTS[dirn1]) & 3;
			
		if(bits1 == EDGE_OUT)	// If cardinal dirn touches a corner of tile
			return true;
		
		return false;
	}
	
	/**
	 * The two Tix codes are matched exactly. Any other code is Regatta if it has at least one flat
	 * diagonal and at least one flat cardinal, and Tixel otherwise.
	 */
	public static int pieceType(int cellValue)
	{
		final int piece = Math.abs(cellValue);
		if((piece == TIX_PIECE) || (piece == TIX_PIECE2))
		{
			return TIX;
		}
		
		// Copies each set bit to both bits of its pair, so a non-flat pair becomes 3 and a flat
		// pair stays 0; the XOR then leaves 3 only at flat pairs. For example, REGATTA_PIECE_L has
		// E and SE flat and so hits both masks, while TIXEL_PIECE has no flat diagonal.
		int test = piece | ((piece & ALL_IN) << 1) | ((piece & ALL_OUT) >> 1);
		test = test ^ 0xFFFF;

		if(((test & DIAGONALS) != 0) && ((test & ORTHOGONALS) != 0))
		{
			return REGATTA;
		}
		return TIXEL;
	}
		
	/**
	 * Names for positions 0..7. Entries 8 and 9 are reached when a search runs past the end
	 * without a match, which gives ? or ?? instead of an index error.
	 */
	static final String[] directions = {"NW","N","NE","E","SE","S","SW","W","?","??"};
	
	/**
	 * 0 gives EMPTY. A Tix piece gives XX when active and X otherwise, a Tixel gives the name of
	 * its first inward position, and a Regatta gives a flat position, an apostrophe and the inward
	 * position.
	 */
	public static String describe(int cellValue)
	{
		if(cellValue == 0)
		{
			return "EMPTY";
		}
		
		final int piece = Math.abs(cellValue);
		switch(pieceType(piece))
		{
		case TIX:
			return isActive(piece) ? "XX" : "X";
		case TIXEL:
			{
				final int[] points = TixPiece.toPoints(piece);
				for(int pos = 0; pos < points.length; ++pos)
				{
					if(points[pos] == EDGE_IN)
					{
						return directions[pos];
					}
				}
				return "??";
			}
		case REGATTA:
			{
				final int[] points = TixPiece.toPoints(piece);
				int pos = 0;
				for(; pos < points.length; ++pos)
				{
					if(points[pos] == EDGE_IN)
					{
						break;
					}
				}
				// The scan starts on the parity opposite to the inward position (an odd pos starts
				// at 0, an even pos at 1) and steps by two to the first flat pair. For example,
				// REGATTA_PIECE_L has in at N (1), checks 0, 2 and 4, and stops at SE, giving
				// SE'N; REGATTA_PIECE_R stops at SW, giving SW'N.
				int flatPos = (pos + 1) & 1;
				for(; flatPos < points.length; flatPos += 2)
				{
					if(points[flatPos] == EDGE_FLAT)
						break;
				}
				
				return directions[flatPos]+'\''+directions[pos];
			}
		}
		return "??";
	}

	/**
	 * Return a unique ID friendly identifier for the piece type.
	 * @param cellValue
	 * @return
	 */
	public static String describeUnique(int cellValue)
	{
		// Follows the same scheme as describe, except that Tix gives _A or _I and the sign is
		// stripped before the zero test. TixSkin.key appends this text, so orientations that
		// produce equal text share one image key.
		final int piece = Math.abs(cellValue);
		if(piece == 0)
		{
			return "EMPTY";
		}
		
		switch(pieceType(piece))
		{
		case TIX:
			return isActive(piece) ? "_A" : "_I";
		case TIXEL:
			{
				final int[] points = TixPiece.toPoints(piece);
				for(int pos = 0; pos < points.length; ++pos)
				{
					if(points[pos] == EDGE_IN)
					{
						return directions[pos];
					}
				}
				return "??";
			}
		case REGATTA:
			{
				final int[] points = TixPiece.toPoints(piece);
				int pos = 0;
				for(; pos < points.length; ++pos)
				{
					if(points[pos] == EDGE_IN)
					{
						break;
					}
				}
				int flatPos = (pos + 1) & 1;
				for(; flatPos < points.length; flatPos += 2)
				{
					if(points[flatPos] == EDGE_FLAT)
						break;
				}
				
				return directions[flatPos]+"'"+directions[pos];
			}
		}
		return "??";
	}

	/**
	 * Builds the owner letter from the sign (negative gives B, anything else W), then activity,
	 * type with direction names, the hex code and one letter per position 0..7. For example,
	 * TIX_PIECE gives [W Inactive TIX 2222 OFOFOFOF].
	 */
	public static String fullDescription(int pieceValue)
	{
		if(pieceValue == 0)
		{
			return "EMPTY";
		}
		
		final int piece = Math.abs(pieceValue);
		final StringBuilder sb = new StringBuilder();
		
		sb.append((pieceValue < 0) ? "[B " : "[W ");
		sb.append(isActive(piece) ? "Active " : "Inactive ");
		
		switch(pieceType(piece))
		{
		case TIX:
			sb.append("TIX");
			break;
		case TIXEL:
			{
				sb.append("TIXEL");
				final int[] points = TixPiece.toPoints(piece);
				int pos = 0;
				for(; pos < points.length; ++pos)
				{
					if(points[pos] == EDGE_IN)
					{
						break;
					}
				}
				// The direction name follows TIXEL with no space, as in TIXELN; with no inward
				// pair, pos ends at 8 and ? is printed.
				sb.append(directions[pos]);
			}
			break;
		case REGATTA:
			{
				sb.append("REGATTA");
				final int[] points = TixPiece.toPoints(piece);
				int pos = 0;
				for(; pos < points.length; ++pos)
				{
					if(points[pos] == EDGE_IN)
					{
						break;
					}
				}
				int flatPos = (pos + 1) & 1;
				for(; flatPos < points.length; flatPos += 2)
				{
					if(points[flatPos] == EDGE_FLAT)
						break;
				}
				
				sb.append(directions[flatPos]).append('\'').append(directions[pos]);
			}
			break;
		}
		
		sb.append(" ");
		sb.append(Integer.toHexString(piece));
		sb.append(" ");
		final int[] points = TixPiece.toPoints(piece);
		for(int i = 0; i < 8; ++i)
		{
			switch(points[i])
			{
			case EDGE_FLAT:
				sb.append('F');
				break;
			case EDGE_IN:
				sb.append('I');
				break;
			case EDGE_OUT:
				sb.append('O');
				break;
			case 3:
				sb.append('?');
				break;
			}
		}
		sb.append("]");
		return sb.toString();
	}
	
	
	/**
	 * Reads positions 0..7 as base-3 digits with position 0 most significant, then adds (owner -
	 * 1) * 6561. For example, TIX_PIECE has digits 2,0,2,0,2,0,2,0, which gives 4374 + 486 + 54 +
	 * 6 = 4920 for owner 1 and 11481 for owner 2.
	 */
	public static int hashIdx(int owner, int pieceValue)
	{
		final int piece = Math.abs(pieceValue);
		int result = 0;
		final int[] points = TixPiece.toPoints(piece);
		for(int i = 0; i < 8; ++i)
		{
			result *= 3;
			result += points[i];
		}
		result += (owner - 1) * MAX_HASH;
		return result;
	}
}
