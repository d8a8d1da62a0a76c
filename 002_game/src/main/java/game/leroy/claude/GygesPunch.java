/*
 * An action that punches a piece from one board cell to another. It holds the source in cells[0]
 * and the target in cells[1], with no lookup through the domain. Its notation is "Punch" followed
 * by both cell descriptions, and the game drawer highlights the target by its idx.
 */
package game.leroy.claude;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

/**
 * Punch a piece from one cell to another
 */
public class GygesPunch implements ActionInstance
    {
    final int[] cells;

    public static final int IDX = 1003;
    /**
     * Needs at least two cells. With fewer, fromCell or toCell throws.
     */
    public GygesPunch(final int... cells)
        {
        this.cells = cells;
        }

    @Override
    public int fromCell(final Domain resolver)
        {
        return cells[0];
        }

    @Override
    public int toCell(final Domain resolver)
        {
        return cells[1];
        }

    @Override
    public String notation(final Domain resolver)
        {
        return "Punch "+((Game)resolver).topology().cellToDescription(fromCell(resolver))+
            "-"+((Game)resolver).topology().cellToDescription(toCell(resolver));
        }

    @Override
    public ActionDisplayType displayType()
        {
        return ActionDisplayType.ADD;
        }

    @Override
    public int idx()
        {
        return IDX;
        }

    @Override
    public int priority()
        {
        return 0;
        }

    @Override
    public boolean isPass()
        {
        return false;
        }

    @Override
    public boolean isSwapSides()
        {
        return false;
        }

    @Override
    public <T extends Domain> boolean isKeyCell(final T resolver, final int cell)
        {
        // Every entry is checked, including any past the first two.
        for (final int c: cells) { if (c==cell) { return true; } }
        return false;
        }

    @Override
    public <T extends Domain> boolean isKeyCode(final T resolver, final int code)
        {
        return false;
        }

    @Override
    public <T extends Domain> int[] keyCells(final T resolver)
        {
        // Returns the stored array itself, so a caller that writes to it changes this action.
        return cells;
        }

    @Override
    public <T extends Domain> long relativeHash(final T resolver)
        {
        return -1;
        }

    @Override
    public ActionDisplayStyle displayStyle()
        {
        return ActionDisplayStyle.DEFAULT;
        }
    }
