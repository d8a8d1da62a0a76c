/*
 * Option action stating which undo steps to take: either of two moves, the build, or any mix of
 * them.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Option;

public class MnemosyneOptions extends Option {
	public static final int IDX = 1006;
	
	/**
	 * Indexed by the 3-bit mask built below, so its 8 entries cover every value from 0 to 7.
	 */
	private static final String[] text = new String[]{"Pass Undo", "Female", "Male", "Female, Male", 
			"Build", "Female, Build", "Male, Build", "Undo All"};
	
	public final boolean[] undoMove;
	public final boolean undoBuild;
	
	private MnemosyneOptions(long relhash, int index, boolean[] undoMove, boolean undoBuild) {
		super(relhash, index, text[index]);
		this.undoMove = undoMove;
		this.undoBuild = undoBuild;
	}
	
	public MnemosyneOptions(long relhash, boolean[] undoMove, boolean undoBuild) {
		// Bit 0 is undoMove[0], bit 1 is undoMove[1] and bit 2 is undoBuild. For example, first
		// move plus build gives 0x1|0x4 = 5, "Female, Build". undoMove needs at least two entries.
		this(relhash, (undoMove[0] ? 0x1 : 0) | (undoMove[1] ? 0x2 : 0) | (undoBuild ? 0x4 : 0), undoMove, undoBuild);
	}
	
	public boolean isUndo() { return undoMove[0] || undoMove[1] || undoBuild; }

	@Override public int idx() { return IDX; }
}
