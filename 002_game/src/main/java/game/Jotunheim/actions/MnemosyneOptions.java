/*
 * Option saying which of two moves and the build to undo, encoded as a three-bit index that also
 * picks the label from the text table.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Option;

public class MnemosyneOptions extends Option
{
    private static final String[] text = 
        { "Pass Undo", "Female", "Male", "Female, Male", "Build", "Female, Build",
                "Male, Build", "Undo All" };
    public final boolean[] undoMove;
    public final boolean undoBuild;
    
    public static final int IDX = 1006;
    
    private MnemosyneOptions(long relhash, int index, boolean[] undoMove, boolean undoBuild)
    {
        super(relhash, index, text[index]);
        this.undoMove = undoMove;
        this.undoBuild = undoBuild;
    }

    public MnemosyneOptions(long relhash, boolean[] undoMove, boolean undoBuild)
    {    
        // Move 0 adds 1, move 1 adds 2 and the build adds 4; undoing move 1 and the build gives 6,
        // "Male, Build", and all three give 7, "Undo All".
        this(relhash, (undoMove[0] ? 1 : 0) | (undoMove[1] ? 2 : 0) | (undoBuild ? 4 : 0), undoMove, undoBuild);
    }
    
    public boolean isUndo() 
    {
        return (undoMove[0] || undoMove[1] || undoBuild);
    }
    
    public int idx() { return IDX; }
}
